package stubs.scheduler;

import java.util.List;

/**
 * What the job tests read and change in the server stand-in's Schedule, as
 * another user of the RIS would.
 */
public class ScheduleAccess {

	public static long today() {
		return Schedule.midnight(System.currentTimeMillis());
	}

	/** yyyyMMdd of the day this many days after the given one */
	public static String date(long day, int days) {
		return Schedule.formatDateTime(Schedule.addDays(day, days)).substring(0, 8);
	}

	/** moves a scheduled order on the server, giving it a new version */
	public static void move(SchedulerServer server, String id, long start) {
		Schedule.Order o = server.getSchedule().getOrder(id);
		server.getSchedule().schedule(o, o.m_exam, o.m_device, start, start + o.m_end - o.m_start);
	}

	/** @return the start on the server; -1 when waiting, -2 when gone */
	public static long start(SchedulerServer server, String id) {
		Schedule.Order o = server.getSchedule().getOrder(id);
		return o == null ? -2 : o.isScheduled() ? o.m_start : -1;
	}

	public static long end(SchedulerServer server, String id) {
		return server.getSchedule().getOrder(id).m_end;
	}

	public static int blocks(SchedulerServer server, String device, String note) {
		int n = 0;
		List<Schedule.Order> orders = server.getSchedule().getTaken(device, 0, Long.MAX_VALUE, null);
		for (Schedule.Order o : orders)
			if (o.m_block && note.equals(o.m_fields.get("0ZNO")))
				n++;
		return n;
	}
}
