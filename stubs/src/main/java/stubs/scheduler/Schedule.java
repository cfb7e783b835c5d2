package stubs.scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RIS scheduling database behind the scheduler pages: the
 * facilities, devices, procedures, exams, reasons, formats, worklists and
 * orders of a data file, the orders kept in memory and changed by schedule,
 * unschedule and create-block requests (see SchedulerServer).
 */
public class Schedule {

	public static final String NULL = "___NULL___";

	static final String ORDERED = "-80";

	static final String SCHEDULED = "-40";

	/** columns of an orders reply; the patient's travel with the order */
	static final String[] ORDER_COLUMNS = { "0ZID", "0ZST", "0ZSS", "0ZSE", "0ZVE", "0ZNO", "0ZDP", "0EDI",
			"0EPI", "0ZBL", "0ZAN", "0ZTI", "0ZPI", "0UPI", "0NAM", "0BDT", "0SEX", "0SSN" };

	/** one order or block; fields holds the wire columns that don't change */
	static class Order {
		String m_id;
		String m_status;
		long m_start;
		long m_end;
		long m_version;
		String m_exam;
		String m_device;
		boolean m_block;
		Map<String, String> m_fields = new HashMap<String, String>();

		boolean isScheduled() {
			return !ORDERED.equals(m_status);
		}

		String getName() {
			return m_block ? "block " + m_fields.get("0ZNO") : m_fields.get("0NAM").replace('^', ' ') + " (" + m_id + ")";
		}
	}

	private final Map<String, List<String[]>> m_tables = new HashMap<String, List<String[]>>();

	private final Map<String, List<String>> m_raw = new HashMap<String, List<String>>();

	private final Map<String, List<String>> m_lists = new LinkedHashMap<String, List<String>>();

	private final Map<String, Order> m_orders = new LinkedHashMap<String, Order>();

	private long m_clock;

	private int m_blocks;

	public Schedule(File data) throws IOException, ParseException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8));
		try {
			String section = null;
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith(";"))
					continue;
				if (line.startsWith("[")) {
					section = line.substring(1, line.indexOf(']'));
				} else if (section.equals("Reasons") || section.equals("Formats")) {
					raw(section).add(line);
				} else if (line.trim().length() > 0) {
					table(section).add(line.split("\t"));
				}
			}
		} finally {
			in.close();
		}
		long today = midnight(System.currentTimeMillis());
		m_clock = System.currentTimeMillis() / 1000 * 1000;
		for (String[] row : rows("Lists"))
			m_lists.put(row[0], Arrays.asList(row[1].split(",")));
		List<String> columns = Arrays.asList(table("Orders").get(0));
		for (String[] row : rows("Orders")) {
			Order o = new Order();
			for (int i = 0; i < row.length; i++)
				o.m_fields.put(columns.get(i), row[i]);
			o.m_id = o.m_fields.get("0ZID");
			o.m_status = o.m_fields.get("0ZST");
			o.m_exam = o.m_fields.get("0ZDP");
			o.m_device = o.m_fields.get("0EDI");
			o.m_block = o.m_fields.get("0ZBL").startsWith("y");
			if (o.isScheduled()) {
				long day = addDays(today, Integer.parseInt(o.m_fields.get("day")));
				o.m_start = day + minutes(o.m_fields.get("0ZSS")) * 60000L;
				o.m_end = day + minutes(o.m_fields.get("0ZSE")) * 60000L;
			}
			o.m_version = m_clock - 86400000L;
			m_orders.put(o.m_id, o);
		}
	}

	private List<String[]> table(String name) {
		if (!m_tables.containsKey(name))
			m_tables.put(name, new ArrayList<String[]>());
		return m_tables.get(name);
	}

	private List<String> raw(String name) {
		if (!m_raw.containsKey(name))
			m_raw.put(name, new ArrayList<String>());
		return m_raw.get(name);
	}

	private List<String[]> rows(String name) {
		List<String[]> t = table(name);
		return t.subList(1, t.size());
	}

	/** the loaded table of a section, columns first, as reply lines */
	synchronized List<String> getTable(String section) {
		List<String> lines = new ArrayList<String>();
		for (String[] row : table(section))
			lines.add(join(row));
		return lines;
	}

	synchronized List<String> getRaw(String section) {
		return raw(section);
	}

	synchronized List<String> getListNames() {
		return new ArrayList<String>(m_lists.keySet());
	}

	synchronized Order getOrder(String id) {
		return m_orders.get(id);
	}

	/** the device of an exam (devprocID), null if there is no such exam */
	synchronized String getDevice(String exam) {
		for (String[] row : rows("Exams")) {
			if (row[0].equals(exam))
				return row[1];
		}
		return null;
	}

	synchronized String getDeviceName(String device) {
		for (String[] row : rows("Devices")) {
			if (row[0].equals(device))
				return row[1];
		}
		return device;
	}

	/**
	 * @return the reply rows: the scheduled orders starting in [from, to) and
	 *         every waiting order, of the devices of the list
	 */
	synchronized List<String> getOrderRows(long from, long to, String list) {
		List<String> devices = m_lists.get(list);
		List<String> rows = new ArrayList<String>();
		for (Order o : m_orders.values()) {
			if (devices == null || !(devices.contains("*") || devices.contains(o.m_device)))
				continue;
			if (!o.isScheduled() || (o.m_start >= from && o.m_start < to))
				rows.add(row(o));
		}
		return rows;
	}

	private String row(Order o) {
		String[] values = new String[ORDER_COLUMNS.length];
		for (int i = 0; i < values.length; i++) {
			String c = ORDER_COLUMNS[i];
			String v = o.m_fields.get(c);
			if (c.equals("0ZID"))
				v = o.m_id;
			else if (c.equals("0ZST"))
				v = o.m_status;
			else if (c.equals("0ZSS"))
				v = o.isScheduled() ? formatDateTime(o.m_start) : "_";
			else if (c.equals("0ZSE"))
				v = o.isScheduled() ? formatDateTime(o.m_end) : "_";
			else if (c.equals("0ZVE"))
				v = formatDateTime(o.m_version);
			else if (c.equals("0ZDP"))
				v = o.m_exam;
			else if (c.equals("0EDI"))
				v = o.m_device;
			values[i] = v == null || v.length() == 0 ? NULL : v;
		}
		return join(values);
	}

	/** the orders and blocks on the device overlapping [start, end), but the one given */
	synchronized List<Order> getTaken(String device, long start, long end, Order but) {
		List<Order> taken = new ArrayList<Order>();
		for (Order o : m_orders.values()) {
			if (o != but && o.isScheduled() && o.m_device.equals(device) && o.m_start < end && o.m_end > start)
				taken.add(o);
		}
		return taken;
	}

	synchronized void schedule(Order o, String exam, String device, long start, long end) {
		if (!o.isScheduled())
			o.m_status = SCHEDULED;
		o.m_exam = exam;
		o.m_device = device;
		o.m_start = start;
		o.m_end = end;
		o.m_version = tick();
	}

	/** takes the order back to the waiting orders, or deletes the block */
	synchronized void unschedule(Order o) {
		if (o.m_block) {
			m_orders.remove(o.m_id);
		} else {
			o.m_status = ORDERED;
			o.m_exam = NULL;
			o.m_version = tick();
		}
	}

	synchronized Order addBlock(String device, long start, long end, String note) {
		Order o = new Order();
		o.m_id = "B" + (1000 + ++m_blocks);
		o.m_status = SCHEDULED;
		o.m_exam = NULL;
		o.m_device = device;
		o.m_block = true;
		o.m_start = start;
		o.m_end = end;
		o.m_version = tick();
		o.m_fields.put("0ZBL", "y");
		o.m_fields.put("0ZNO", note);
		m_orders.put(o.m_id, o);
		return o;
	}

	private long tick() {
		m_clock = Math.max(System.currentTimeMillis() / 1000 * 1000, m_clock + 1000);
		return m_clock;
	}

	static String join(String[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++)
			sb.append(i == 0 ? "" : "\t").append(values[i]);
		return sb.toString();
	}

	/** minutes of HHMM or HHMMSS; a ParseException when it is no time of day */
	static int minutes(String hhmm) throws ParseException {
		if (!hhmm.matches("([01]\\d|2[0-3])[0-5]\\d([0-5]\\d)?"))
			throw new ParseException("Not a time of day (HHMM): " + hhmm, 0);
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(2, 4));
	}

	static long midnight(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static long addDays(long ms, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.add(Calendar.DAY_OF_YEAR, days);
		return c.getTimeInMillis();
	}

	static String formatDateTime(long ms) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(ms);
	}

	static long parse(String value, String pattern) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setLenient(false);
		return f.parse(value).getTime();
	}
}
