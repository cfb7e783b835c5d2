package stubs.scheduler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the RIS server's scheduler pages (/scheduler/*.jsp) that the
 * scheduling applet com.hs.erad.client.ClientGUIApplet talks to: an HTTP
 * server on 127.0.0.1 answering in the applet's line protocol, on the data of
 * a Schedule. Its settings file (scheduler.properties) gives the port, the
 * data file, the admin version and the session timeout; it is read again at
 * each request, so a changed admin version is seen at once. The page paths
 * and parameter names are those of properties.config, which it serves with
 * ui.config as getconfig.jsp.
 */
public class SchedulerServer implements HttpHandler {

	/** a client's session, keyed by its context parameter */
	static class Session {
		long m_lastAction = System.currentTimeMillis();
		boolean m_ended;
		String m_list;
		long m_from;
		long m_to;
	}

	private final File m_settingsFile;

	private final File m_folder;

	private final Properties m_config = new Properties();

	private final Schedule m_schedule;

	private final Map<String, Session> m_sessions = new HashMap<String, Session>();

	private HttpServer m_server;

	public SchedulerServer(File settingsFile) throws IOException, ParseException {
		m_settingsFile = settingsFile;
		m_folder = settingsFile.getAbsoluteFile().getParentFile();
		InputStream in = new FileInputStream(new File(m_folder, "properties.config"));
		m_config.load(in);
		in.close();
		m_schedule = new Schedule(new File(m_folder, getSettings().getProperty("server.data")));
	}

	Properties getSettings() throws IOException {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(m_settingsFile);
		settings.load(in);
		in.close();
		return settings;
	}

	public Schedule getSchedule() {
		return m_schedule;
	}

	/** @return the port it listens on */
	public int start() throws IOException {
		int port = Integer.parseInt(getSettings().getProperty("server.port"));
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/scheduler/", this);
		m_server.start();
		System.out.println("Scheduler server stand-in on http://127.0.0.1:" + m_server.getAddress().getPort());
		return m_server.getAddress().getPort();
	}

	public void stop() {
		m_server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath();
		Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
		System.out.println("Server: " + exchange.getRequestURI());
		StringBuffer reply = new StringBuffer();
		int status = 200;
		try {
			if (page.equals("/scheduler/getconfig.jsp")) {
				String name = get(query, "cFileName");
				if (name.equals("properties.config") || name.equals("ui.config"))
					reply.append(new String(Files.readAllBytes(new File(m_folder, name).toPath()), StandardCharsets.ISO_8859_1));
				else
					status = 404;
			} else {
				status = answer(exchange, page, query, reply);
			}
		} catch (ParseException e) {
			reply.setLength(0);
			reply.append("#Result=ERROR\n#Error=Bad request: " + e.getMessage() + "\n");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized int answer(HttpExchange exchange, String page, Map<String, List<String>> query, StringBuffer reply)
			throws IOException, ParseException {
		Properties settings = getSettings();
		String context = get(query, m_config.getProperty("PARAMETER.CONTEXT.KEY"));
		Session session = m_sessions.get(context);
		if (session == null) {
			session = new Session();
			session.m_list = m_schedule.getListNames().get(0);
			m_sessions.put(context, session);
		}
		long timeout = Long.parseLong(settings.getProperty("server.session.timeout")) * 1000;
		if (System.currentTimeMillis() - session.m_lastAction > timeout)
			session.m_ended = true;
		if (session.m_ended) {
			exchange.getResponseHeaders().set(m_config.getProperty("PARAMETER.AUTHHEADER"), "session ended");
			reply.append("#Result=ERROR\n#Error=Session ended\n");
			return 200;
		}
		if (!"true".equals(get(query, m_config.getProperty("PARAMETER.NOREFRESH.KEY"))))
			session.m_lastAction = System.currentTimeMillis();

		String adminVersion = get(query, m_config.getProperty("PARAMETER.ADMINVERSION.KEY"));
		String serverVersion = settings.getProperty("server.adminversion");
		if (adminVersion.length() > 0 && adminVersion.compareTo(serverVersion) < 0) {
			reply.append("#Result=ADMINVERSIONPROBLEM\n#AdminVersionNeeded=" + serverVersion + "\n");
			return 200;
		}

		if (page.equals(m_config.getProperty("PAGE.FACILITIES"))) {
			table(reply, m_schedule.getTable("Facilities"));
		} else if (page.equals(m_config.getProperty("PAGE.MODALITIES"))) {
			table(reply, m_schedule.getTable("Devices"));
		} else if (page.equals(m_config.getProperty("PAGE.PROCEDURES"))) {
			table(reply, m_schedule.getTable("Procedures"));
		} else if (page.equals(m_config.getProperty("PAGE.EXAMS"))) {
			table(reply, m_schedule.getTable("Exams"));
		} else if (page.equals(m_config.getProperty("PAGE.REASONS"))) {
			lines(reply.append("#Result=OK\n"), m_schedule.getRaw("Reasons"));
		} else if (page.equals(m_config.getProperty("PAGE.FORMATS"))) {
			lines(reply.append("#Result=OK\n"), m_schedule.getRaw("Formats"));
		} else if (page.equals(m_config.getProperty("PAGE.ORDERS"))) {
			setPeriod(session, query);
			orders(reply.append("#Result=OK\n"), session);
		} else if (page.equals(m_config.getProperty("PAGE.LISTS"))) {
			String list = get(query, m_config.getProperty("PARAMETER.LISTNAME.KEY"));
			if (m_schedule.getListNames().contains(list))
				session.m_list = list;
			orders(reply.append("#Result=OK\n"), session);
		} else if (page.equals(m_config.getProperty("PAGE.SCHEDULE"))) {
			setPeriod(session, query);
			orders(schedule(reply, query), session);
		} else if (page.equals(m_config.getProperty("PAGE.UNSCHEDULE"))) {
			setPeriod(session, query);
			orders(unschedule(reply, query), session);
		} else if (page.equals(m_config.getProperty("PAGE.CREATEBLOCK"))) {
			setPeriod(session, query);
			orders(createBlock(reply, query), session);
		} else {
			reply.append("No such page: " + page + "\n");
			return 404;
		}
		return 200;
	}

	private void setPeriod(Session session, Map<String, List<String>> query) throws ParseException {
		session.m_from = Schedule.parse(get(query, "timeFrom"), "yyyyMMdd");
		session.m_to = Schedule.parse(get(query, "timeTo"), "yyyyMMdd");
	}

	/** the order of the request if its version is the one kept, else an error in the reply */
	private Schedule.Order checkOrder(StringBuffer reply, Map<String, List<String>> query) {
		Schedule.Order o = m_schedule.getOrder(get(query, "orderID"));
		if (o == null)
			reply.append("#Result=ERROR\n#Error=Order " + get(query, "orderID") + " is unknown.\n");
		else if (!Schedule.formatDateTime(o.m_version).equals(get(query, "version")))
			reply.append("#Result=ERROR\n#Error=Order " + o.m_id + " was changed by someone else; it is shown as it is now.\n");
		else
			return o;
		return null;
	}

	private StringBuffer schedule(StringBuffer reply, Map<String, List<String>> query) throws ParseException {
		Schedule.Order o = checkOrder(reply, query);
		if (o == null)
			return reply;
		String exam = get(query, "devprocID");
		String device = exam.length() == 0 && o.m_block ? o.m_device : m_schedule.getDevice(exam);
		if (device == null)
			return reply.append("#Result=ERROR\n#Error=Exam " + exam + " is unknown.\n");
		long start = Schedule.parse(get(query, "scheduleStart"), "yyyyMMdd_HHmmss");
		long end = Schedule.parse(get(query, "scheduleEnd"), "yyyyMMdd_HHmmss");
		if (end <= start)
			return reply.append("#Result=ERROR\n#Error=The order would end before it starts.\n");
		List<Schedule.Order> taken = m_schedule.getTaken(device, start, end, o);
		if (taken.size() > 0 && !"true".equals(get(query, "ignoreWarnings"))) {
			reply.append("#Result=VALIDATEWARNINGS\n#ValidateWarnings=");
			for (Schedule.Order t : taken)
				reply.append(m_schedule.getDeviceName(device) + " is taken " + time(t.m_start) + "-" + time(t.m_end) + " by "
						+ t.getName() + ".\n");
			return reply.append("#ValidateWarningsEnd\n");
		}
		m_schedule.schedule(o, exam.length() == 0 ? o.m_exam : exam, device, start, end);
		System.out.println("Server: " + o.m_id + " scheduled " + Schedule.formatDateTime(start) + " on " + device
				+ ", reason: " + get(query, "reason"));
		return reply.append("#Result=OK\n");
	}

	private StringBuffer unschedule(StringBuffer reply, Map<String, List<String>> query) {
		Schedule.Order o = checkOrder(reply, query);
		if (o == null)
			return reply;
		m_schedule.unschedule(o);
		System.out.println("Server: " + o.m_id + " unscheduled, reason: " + get(query, "reason"));
		return reply.append("#Result=OK\n");
	}

	private StringBuffer createBlock(StringBuffer reply, Map<String, List<String>> query) throws ParseException {
		String mode = get(query, "mode");
		boolean once = mode.equals("once");
		long first = Schedule.parse(once ? get(query, "blockStart").substring(0, 8) : get(query, "dayStart"), "yyyyMMdd");
		long last = once ? first : Schedule.parse(get(query, "dayEnd"), "yyyyMMdd");
		int from, to;
		try {
			from = Schedule.minutes(get(query, "blockStart").substring(9));
			to = Schedule.minutes(get(query, "blockEnd").substring(9));
		} catch (ParseException e) {
			return reply.append("#Result=ERROR\n#Error=" + e.getMessage() + "\n");
		}
		int step = mode.equals("weekly") ? 7 : mode.equals("biweekly") ? 14 : 1;
		if (to <= from || last < first)
			return reply.append("#Result=ERROR\n#Error=The block would end before it starts.\n");
		List<String> devices = new ArrayList<String>();
		for (String exam : query.get("devprocID")) {
			String device = m_schedule.getDevice(exam);
			if (device != null && !devices.contains(device))
				devices.add(device);
		}
		List<String> errors = new ArrayList<String>();
		List<Schedule.Order> taken = new ArrayList<Schedule.Order>();
		for (long day = first; day <= last; day = Schedule.addDays(day, step)) {
			for (String device : devices) {
				for (Schedule.Order t : m_schedule.getTaken(device, day + from * 60000L, day + to * 60000L, null)) {
					taken.add(t);
					errors.add(m_schedule.getDeviceName(device) + " is taken " + Schedule.formatDateTime(t.m_start) + " by "
							+ t.getName() + ".");
				}
			}
		}
		if (errors.size() > 0 && !"true".equals(get(query, "isOverwrite"))) {
			reply.append("#Result=VALIDATEERRORS\n#ValidateErrors=");
			lines(reply, errors);
			return reply.append("Tick Overwrite to create the block anyway.\n#ValidateErrorsEnd\n");
		}
		for (Schedule.Order t : taken) {
			if (!t.m_block && "true".equals(get(query, "isUnschedule")))
				m_schedule.unschedule(t);
		}
		for (long day = first; day <= last; day = Schedule.addDays(day, step)) {
			for (String device : devices)
				m_schedule.addBlock(device, day + from * 60000L, day + to * 60000L, get(query, "note"));
		}
		return reply.append("#Result=OK\n");
	}

	/** the orders of the session's period and list, with the lists and the server's time */
	private void orders(StringBuffer reply, Session session) {
		reply.append("#Servertime=" + Schedule.formatDateTime(System.currentTimeMillis()) + "\n");
		reply.append("#Lists=" + Schedule.join(m_schedule.getListNames().toArray(new String[0])) + "\n");
		reply.append("#ListSelected=" + session.m_list + "\n");
		reply.append("#Columns=" + Schedule.join(Schedule.ORDER_COLUMNS) + "\n#Table=\n");
		lines(reply, m_schedule.getOrderRows(session.m_from, session.m_to, session.m_list));
		reply.append("#Tableend\n");
	}

	private static void table(StringBuffer reply, List<String> table) {
		reply.append("#Result=OK\n#Columns=" + table.get(0) + "\n#Table=\n");
		lines(reply, table.subList(1, table.size()));
		reply.append("#Tableend\n");
	}

	private static StringBuffer lines(StringBuffer reply, List<String> lines) {
		for (String line : lines)
			reply.append(line).append('\n');
		return reply;
	}

	private static String time(long ms) {
		String hhmm = Schedule.formatDateTime(ms).substring(9, 13);
		return hhmm.substring(0, 2) + ":" + hhmm.substring(2);
	}

	private static String get(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null ? "" : values.get(0);
	}

	static Map<String, List<String>> parseQuery(String query) throws IOException {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		if (query == null)
			return map;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (!map.containsKey(name))
				map.put(name, new ArrayList<String>());
			map.get(name).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/** starts the server stand-in with the settings file given, stubs/scheduler/scheduler.properties by default */
	public static void main(String[] args) throws Exception {
		new SchedulerServer(new File(args.length > 0 ? args[0] : "stubs/scheduler/scheduler.properties")).start();
	}
}
