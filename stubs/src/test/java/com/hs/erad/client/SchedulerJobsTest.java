package com.hs.erad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.swingx.calendar.JCalendar;
import com.hs.swingx.calendar.MonthPickerPlain;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;

import stubs.scheduler.AppletHost;
import stubs.scheduler.ScheduleAccess;
import stubs.scheduler.SchedulerServer;

/**
 * The scheduler's jobs, one test each, in order on one applet in the applet
 * host stand-in against the scheduler server stand-in (on a copy of
 * stubs/scheduler, polling every 4 s). Mouse events go to the applet's own
 * components; dialogs are answered as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SchedulerJobsTest {

	@ClassRule
	public static TemporaryFolder s_folder = new TemporaryFolder();

	@Rule
	public Timeout m_timeout = Timeout.seconds(60);

	static File s_settings;
	static SchedulerServer s_server;
	static int s_port;
	static AppletHost s_host;
	static boolean s_loadingShown;
	static final List<String> s_shown = new CopyOnWriteArrayList<String>();
	static final List<String> s_requests = new CopyOnWriteArrayList<String>();
	static final List<Throwable> s_errors = new CopyOnWriteArrayList<Throwable>();
	static final long TODAY = ScheduleAccess.today();

	@BeforeClass
	public static void start() throws Exception {
		File dir = s_folder.newFolder();
		for (String name : new String[] { "scheduler.properties", "properties.config", "ui.config", "data.txt" })
			Files.copy(new File("scheduler", name).toPath(), new File(dir, name).toPath());
		// the first list named otherwise, as a site's data file may: a new session starts on it; CT Scanner 1 without
		// its short Saturday, as the jobs move orders to noon of the day they run
		File data = new File(dir, "data.txt");
		Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), "ISO-8859-1").replace("All orders\t", "Everything\t")
				.replace("1234567\t0800\t1200", "1234567\t___NULL___\t___NULL___").getBytes("ISO-8859-1"));
		s_settings = new File(dir, "scheduler.properties");
		set(s_settings, "server.port", "0");
		set(new File(dir, "properties.config"), "UPDATE.FREQUENCY", "4000");
		// the applet's own failures; Swing's painting of a list changed by the worker thread is left out
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			e.printStackTrace();
			if (java.util.Arrays.toString(e.getStackTrace()).contains("com.hs."))
				s_errors.add(e);
		});
		s_server = new SchedulerServer(s_settings) {
			public void handle(HttpExchange exchange) throws IOException {
				s_requests.add(exchange.getRequestURI().toString());
				super.handle(exchange);
			}
		};
		s_port = s_server.start();
		edt(() -> {
			s_host = new AppletHost(s_settings, s_port) {
				public void showDocument(URL url) {
					s_shown.add(url.toString());
					super.showDocument(url);
				}
			};
			s_host.load();
			s_loadingShown = s_host.getApplet().progressBar.getParent() != null;
		});
	}

	@AfterClass
	public static void stop() {
		s_server.stop();
		s_host.getFrame().dispose();
		assertEquals("exceptions on the event thread", "[]", s_errors.toString());
	}

	@Test
	public void job01_opens() throws Exception {
		assertTrue("loading screen", s_loadingShown);
		waitFor(() -> panel() != null && shape("O1") != null);
		assertNotNull(shape("B1"));
		assertNull(shape("O5"));
		assertEquals(3, panel().m_listModel.getSize());
	}

	@Test
	public void job02_refreshShowsAServerChange() throws Exception {
		ScheduleAccess.move(s_server, "O2", TODAY + h(15));
		waitFor(() -> shape("O2") != null && shape("O2").getOrder().getScheduledStartTime() == TODAY + h(15));
		// the server away for 9 s: each lost reply is reported and asked for again after the update interval, not at once
		int errors = Registry.getInstance().m_errors.size();
		s_server.stop();
		Thread.sleep(9000);
		assertTrue(Registry.getInstance().m_errors.size() - errors >= 1 && Registry.getInstance().m_errors.size() - errors <= 4);
		set(s_settings, "server.port", String.valueOf(s_port));
		s_server.start();
		ScheduleAccess.move(s_server, "O2", TODAY + h(16));
		waitFor(() -> shape("O2") != null && shape("O2").getOrder().getScheduledStartTime() == TODAY + h(16));
	}

	@Test
	public void job03_datesViewsScaleInfo() throws Exception {
		ClientGUIPanel p = panel();
		edt(() -> p.m_calendarPanel.setSelectedDate(year(1), month(1), day(1)));
		waitFor(() -> shape("O5") != null && shape("O1") == null);
		MonthPickerPlain picker = find(p.m_calendarPanel, MonthPickerPlain.class);
		int month = picker.getMonth();
		edt(() -> picker.roll(1));
		assertEquals((month + 1) % 12, picker.getMonth());
		click("CALENDAR_WEEK5");
		assertEquals(5, p.m_gridModel.getDatesCount());
		waitFor(() -> last("orders.jsp").contains("timeTo=" + ScheduleAccess.date(p.m_gridModel.getFirstDate(), 5)));
		click("CALENDAR_BY_TYPE");
		assertEquals(2, p.m_gridModel.getCalendarOrder());
		click("SHOW_INTERVAL_60");
		assertEquals(1, p.m_gridModel.getSubRowsCount());
		click("INFO_SHOW");
		assertFalse(p.m_infoPanel.isVisible());
		for (String cmd : new String[] { "CALENDAR_DAY", "CALENDAR_BY_DATE", "SHOW_INTERVAL_30", "INFO_SHOW" })
			click(cmd);
		edt(() -> p.m_calendarPanel.setSelectedDate(year(0), month(0), day(0)));
		waitFor(() -> shape("O1") != null);
	}

	@Test
	public void job04_facilitiesTree() throws Exception {
		ClientGUIPanel p = panel();
		Rectangle row = p.m_tree.getRowBounds(1);
		mouse(p.m_tree, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 5, 1, false);
		assertEquals("[CT Scanner 2, Ultrasound, X-ray Room]", p.m_gridModel.getModalities().toString());
		assertNull(shape("O1"));
		mouse(p.m_tree, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 5, 1, false);
		assertEquals(5, p.m_gridModel.getModalities().size());
	}

	@Test
	public void job05_detailsTooltipFollow() throws Exception {
		ClientGUIPanel p = panel();
		Point o2 = at("O2", 0);
		mouse(grid(), MouseEvent.MOUSE_PRESSED, o2.x, o2.y, 1, false);
		mouse(grid(), MouseEvent.MOUSE_RELEASED, o2.x, o2.y, 1, false);
		assertEquals("Fasting\nContrast agent", p.m_orderInformationPanel.m_notes.getText());
		assertEquals("Mar 03, 1952", p.m_patientInformationPanel.dob.getText());
		mouse(grid(), MouseEvent.MOUSE_MOVED, o2.x, o2.y, 0, false);
		assertTrue(grid().getToolTipText().contains("ACC1002"));

		edt(() -> p.m_filterCheckBox.doClick());
		edt(() -> p.m_ordersList.setSelectedIndex(0));
		mouse(p.m_ordersList, MouseEvent.MOUSE_PRESSED, 5, 5, 1, false);
		assertEquals("[CT Scanner 1, CT Scanner 2]", p.m_gridModel.getModalities().toString());
		edt(() -> p.m_filterCheckBox.doClick());
		assertEquals(5, p.m_gridModel.getModalities().size());
	}

	@Test
	public void job06_dragFromTrayToSchedule() throws Exception {
		ClientGUIPanel p = panel();
		Point o7 = p.m_ordersList.indexToLocation(p.m_listModel.indexOf(Registry.getInstance().get(com.hs.erad.model.Order.class, "O7")));
		Point target = SwingUtilities.convertPoint(grid(), column("CT1"), p.m_controller.logicY2real(600), p.m_ordersList);
		mouse(p.m_ordersList, MouseEvent.MOUSE_PRESSED, o7.x + 5, o7.y + 5, 1, false);
		mouse(p.m_ordersList, MouseEvent.MOUSE_DRAGGED, o7.x + 6, o7.y + 6, 0, false);
		mouse(p.m_ordersList, MouseEvent.MOUSE_DRAGGED, target.x, target.y, 0, false);
		mouse(p.m_ordersList, MouseEvent.MOUSE_RELEASED, target.x, target.y, 1, false);
		waitFor(() -> ScheduleAccess.start(s_server, "O7") == TODAY + h(10));
		waitFor(() -> shape("O7") != null && p.m_listModel.getSize() == 2);
	}

	@Test
	public void job07_moveAndResize() throws Exception {
		drag("O1", 0, 180);
		answer("OK");
		waitFor(() -> ScheduleAccess.start(s_server, "O1") == TODAY + h(12));
		waitFor(() -> shape("O1") != null && shape("O1").getOrder().getScheduledStartTime() == TODAY + h(12));
		OrderShape s = shape("O1");
		edt(() -> {
			press(s.x + s.width / 2, s.y + s.height - 2, 1, false);
			move(s.x + s.width / 2, s.y + s.height - 1);
			move(s.x + s.width / 2, s.y + s.height + panel().m_controller.logicY2real(30));
			release(s.x + s.width / 2, s.y + s.height + panel().m_controller.logicY2real(30), 1);
		});
		waitFor(() -> ScheduleAccess.end(s_server, "O1") == TODAY + h(13));
	}

	@Test
	public void job08_unscheduleAndDeleteBlock() throws Exception {
		popup("O4", "Unschedule");
		answer("OK");
		waitFor(() -> ScheduleAccess.start(s_server, "O4") == -1);
		waitFor(() -> shape("O4") == null);
		popup("B1", "Delete Block");
		answer("OK");
		waitFor(() -> ScheduleAccess.start(s_server, "B1") == -2);
		waitFor(() -> shape("B1") == null);
	}

	@Test
	public void job09_warningAndError() throws Exception {
		waitFor(() -> shape("O1") != null && shape("O1").getOrder().getScheduledStartTime() == TODAY + h(12));
		drag("O1", 0, -60);
		answer("OK");
		answer("OK");
		waitFor(() -> ScheduleAccess.start(s_server, "O1") == TODAY + h(11));
		waitFor(() -> shape("O1") != null && shape("O1").getOrder().getScheduledStartTime() == TODAY + h(11));
		// someone else changes O1 while it is dragged
		edt(() -> {
			Point p = at("O1", 15);
			press(p.x, p.y, 1, false);
			move(p.x, p.y + 1);
			move(p.x, p.y + panel().m_controller.logicY2real(10));
			ScheduleAccess.move(s_server, "O1", TODAY + h(11));
			release(p.x, p.y + panel().m_controller.logicY2real(10), 1);
		}, false);
		assertTrue(answer("OK").contains("changed by someone else"));
		assertEquals(TODAY + h(11), ScheduleAccess.start(s_server, "O1"));
	}

	@Test
	public void job10_createWeeklyBlock() throws Exception {
		edt(() -> button("CALENDAR_NEW").doClick(), false);
		BlockNewPanel d = (BlockNewPanel) waitFor(() -> dialog(BlockNewPanel.class));
		edt(() -> d.m_blockMode.setSelectedItem("weekly"));
		pickDate(d.m_dayStart, 1);
		pickDate(d.m_dayEnd, 15);
		edt(() -> {
			d.m_blockStartTime.setText("0700");
			d.m_blockEndTime.setText("0730");
			d.m_examsList.setSelectedIndex(1);
			d.m_notes.setText("Weekly check");
		});
		assertEquals("CT Scanner 2", d.m_examsList.getSelectedValue().toString());
		edt(() -> d.m_createButton.doClick());
		waitFor(() -> ScheduleAccess.blocks(s_server, "CT2", "Weekly check") == 3);
		// a start that is no time of day: the server's error is shown
		edt(() -> button("CALENDAR_NEW").doClick(), false);
		BlockNewPanel b = (BlockNewPanel) waitFor(() -> dialog(BlockNewPanel.class));
		edt(() -> {
			b.m_blockStartTime.setText("25:99");
			b.m_blockEndTime.setText("1630");
			b.m_examsList.setSelectedIndex(1);
		});
		edt(() -> b.m_createButton.doClick(), false);
		assertTrue(answer("OK").contains("Not a time of day (HHMM): 25:9900"));
	}

	@Test
	public void job11_pagesOpenInTheBrowser() throws Exception {
		popup("O1", "Order details");
		waitFor(() -> last("order.jsp").contains("orderID=O1&cBack="));
		Point o3 = at("O3", 0);
		int empty = panel().m_controller.logicY2real(20 * 60);
		edt(() -> {
			press(column("XR1"), empty, 1, false);
			release(column("XR1"), empty, 2);
		});
		edt(() -> {
			press(o3.x, o3.y, 1, false);
			release(o3.x, o3.y, 2);
		});
		waitFor(() -> last("order.jsp").contains("orderID=O3"));
		for (AbstractButton b : new AbstractButton[] { panel().m_filterButton, panel().m_sortButton, panel().m_listButton })
			edt(() -> b.doClick());
		assertTrue(s_shown.toString().contains("/scheduler/filter.jsp?&cContext=CTX1&cBack=http"));
		assertTrue(last("sort.jsp").length() > 0 && last("listedit.jsp").length() > 0);
	}

	@Test
	public void job12_switchWorklist() throws Exception {
		edt(() -> panel().m_selectedListCombo.setSelectedItem("X-ray"));
		waitFor(() -> last("lists.jsp").contains("listName=X-ray") && shape("O1") == null && panel().m_listModel.getSize() == 0);
		int requests = s_requests.size();
		Thread.sleep(3000);
		assertTrue("no request loop", s_requests.size() - requests <= 2);
		edt(() -> panel().m_selectedListCombo.setSelectedItem("Everything"));
		waitFor(() -> shape("O1") != null);
	}

	@Test
	public void job13_panTheGrid() throws Exception {
		int x = column("XR1");
		int y = panel().m_controller.logicY2real(20 * 60);
		int top = grid().getVisibleRect().y;
		int dy = top > 150 ? 100 : -100;
		edt(() -> {
			press(x, y, 1, false);
			move(x, y + dy / 50);
			move(x, y + dy);
			release(x, y + dy, 1);
		});
		assertEquals(top - dy, grid().getVisibleRect().y, 50);
	}

	@Test
	public void job14_restartAndLogout() throws Exception {
		ClientGUIApplet applet = s_host.getApplet();
		set(s_settings, "server.adminversion", "2");
		set(s_settings, "applet.userid", "doctor2");
		assertTrue(answer("OK").contains("Configuration on server changed"));
		waitFor(() -> s_host.getApplet() != applet && panel() != null && shape("O1") != null);
		assertEquals("2", DBModel.getAdminVersion());
		assertEquals("doctor2", DBModel.getUserID());
		set(s_settings, "server.session.timeout", "1");
		waitFor(() -> last("logout.jsp").length() > 0);
	}

	// --- the applet's parts, the user's hand ---

	static ClientGUIPanel panel() {
		return s_host.getApplet() == null ? null : find(s_host.getApplet().getContentPane(), ClientGUIPanel.class);
	}

	static ScheduleGrid grid() {
		return panel().m_grid;
	}

	static OrderShape shape(String id) {
		for (OrderShape s : new ArrayList<OrderShape>(grid().getShapes()))
			if (s.getOrder().getID().equals(id))
				return s;
		return null;
	}

	/** a point in the left part of an order's shape, minutes below its top */
	static Point at(String id, int minutes) {
		OrderShape s = shape(id);
		return new Point(s.x + s.width / 4, s.y + s.height / 2 + panel().m_controller.logicY2real(minutes));
	}

	static int column(String device) {
		List<?> devices = panel().m_gridModel.getModalities();
		for (int i = 0; i < devices.size(); i++)
			if (((com.hs.erad.model.ModalityInterface) devices.get(i)).getID().equals(device))
				return i * grid().getColumnWidth() + grid().getColumnWidth() / 4;
		return -1;
	}

	static void drag(String id, int fromMinutes, int byMinutes) throws Exception {
		Point p = at(id, fromMinutes);
		int dy = panel().m_controller.logicY2real(byMinutes);
		edt(() -> {
			press(p.x, p.y, 1, false);
			move(p.x, p.y + (dy > 0 ? 1 : -1));
			move(p.x, p.y + dy);
			release(p.x, p.y + dy, 1);
		}, false);
	}

	static void popup(String id, String item) throws Exception {
		Point p = at(id, 0);
		mouse(grid(), MouseEvent.MOUSE_PRESSED, p.x, p.y, 1, true);
		mouse(grid(), MouseEvent.MOUSE_RELEASED, p.x, p.y, 1, false);
		for (Component c : panel().m_controller.m_menu.getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
				edt(() -> ((JMenuItem) c).doClick(), false);
	}

	static void press(int x, int y, int clicks, boolean popup) {
		grid().dispatchEvent(event(grid(), MouseEvent.MOUSE_PRESSED, x, y, clicks, popup));
	}

	static void move(int x, int y) {
		grid().dispatchEvent(event(grid(), MouseEvent.MOUSE_DRAGGED, x, y, 0, false));
	}

	static void release(int x, int y, int clicks) {
		grid().dispatchEvent(event(grid(), MouseEvent.MOUSE_RELEASED, x, y, clicks, false));
	}

	static MouseEvent event(Component c, int id, int x, int y, int clicks, boolean popup) {
		return new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0,
				x, y, clicks, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1);
	}

	static void mouse(Component c, int id, int x, int y, int clicks, boolean popup) throws Exception {
		edt(() -> c.dispatchEvent(event(c, id, x, y, clicks, popup)));
	}

	static void click(String command) throws Exception {
		edt(() -> button(command).doClick());
	}

	static AbstractButton button(String command) {
		for (AbstractButton b : all(panel(), AbstractButton.class))
			if (command.equals(b.getActionCommand()))
				return b;
		return null;
	}

	/** chooses the day this many days from today in a JCalendarField's calendar dialog */
	static void pickDate(JCalendarField field, int days) throws Exception {
		edt(() -> field.button.doClick(), false);
		JCalendar calendar = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JCalendar.class) != null)
					return find((JDialog) w, JCalendar.class);
			return null;
		});
		edt(() -> calendar.setSelectedDate(year(days), month(days), day(days)));
		waitFor(() -> field.getInternalDate().equals(ScheduleAccess.date(TODAY, days)));
	}

	/** presses the button of the dialog now showing; returns the dialog's texts */
	static String answer(String buttonText) throws Exception {
		JDialog d = waitFor(() -> dialog(JDialog.class));
		StringBuffer texts = new StringBuffer();
		for (Component c : all(d, Component.class)) {
			if (c instanceof javax.swing.JLabel)
				texts.append(((javax.swing.JLabel) c).getText());
			if (c instanceof javax.swing.JTextArea)
				texts.append(((javax.swing.JTextArea) c).getText());
		}
		for (AbstractButton b : all(d, AbstractButton.class))
			if (buttonText.equals(b.getText()))
				edt(() -> b.doClick());
		waitFor(() -> !d.isShowing());
		return texts.toString();
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T dialog(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return (T) w;
		return null;
	}

	static <T> T find(Container root, Class<T> type) {
		List<T> found = all(root, type);
		return found.isEmpty() ? null : found.get(0);
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	static String last(String page) {
		String found = "";
		for (String s : s_shown)
			if (s.contains(page))
				found = s;
		for (String s : s_requests)
			if (s.contains(page))
				found = s;
		return found;
	}

	static long h(int hours) {
		return hours * 3600000L;
	}

	static int year(int days) {
		return com.hs.util.DateTimeUtilities.getYear(com.hs.util.DateTimeUtilities.addDays(TODAY, days));
	}

	static int month(int days) {
		return com.hs.util.DateTimeUtilities.getMonth(com.hs.util.DateTimeUtilities.addDays(TODAY, days));
	}

	static int day(int days) {
		return com.hs.util.DateTimeUtilities.getDay(com.hs.util.DateTimeUtilities.addDays(TODAY, days));
	}

	static void set(File file, String key, String value) throws IOException {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		p.setProperty(key, value);
		FileOutputStream out = new FileOutputStream(file);
		p.store(out, null);
		out.close();
	}

	interface Action {
		void run() throws Exception;
	}

	static void edt(Action action) throws Exception {
		edt(action, true);
	}

	/** runs on the event thread; without waiting when the action opens a modal dialog */
	static void edt(Action action, boolean wait) throws Exception {
		Runnable r = () -> {
			try {
				action.run();
			} catch (Exception e) {
				s_errors.add(e);
			}
		};
		if (wait)
			SwingUtilities.invokeAndWait(r);
		else
			SwingUtilities.invokeLater(r);
	}

	static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			SwingUtilities.invokeAndWait(() -> { });
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(50);
		}
		throw new AssertionError("waited 15 s in vain");
	}

	@Test
	public void job05b_followOrderGivesBackTheDevicesChosenBefore() throws Exception {
		ClientGUIPanel p = panel();
		Rectangle row = p.m_tree.getRowBounds(1);
		mouse(p.m_tree, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 5, 1, false);
		assertEquals("[CT Scanner 2, Ultrasound, X-ray Room]", p.m_gridModel.getModalities().toString());
		edt(() -> p.m_filterCheckBox.doClick());
		edt(() -> p.m_ordersList.setSelectedIndex(0));
		mouse(p.m_ordersList, MouseEvent.MOUSE_PRESSED, 5, 5, 1, false);
		assertEquals("[CT Scanner 1, CT Scanner 2]", p.m_gridModel.getModalities().toString());
		edt(() -> p.m_filterCheckBox.doClick());
		assertEquals("[CT Scanner 2, Ultrasound, X-ray Room]", p.m_gridModel.getModalities().toString());
		mouse(p.m_tree, MouseEvent.MOUSE_CLICKED, row.x + 5, row.y + 5, 1, false);
		assertEquals(5, p.m_gridModel.getModalities().size());
	}

	@Test
	public void job05c_detailsOfAnOrderWithATimeModifierFitTheirPanel() throws Exception {
		ClientGUIPanel p = panel();
		int i = p.m_listModel.indexOf(Registry.getInstance().get(com.hs.erad.model.Order.class, "O8"));
		Point o8 = p.m_ordersList.indexToLocation(i);
		edt(() -> p.m_ordersList.setSelectedIndex(i));
		mouse(p.m_ordersList, MouseEvent.MOUSE_PRESSED, o8.x + 5, o8.y + 5, 1, false);
		Component note = p.m_orderInformationPanel.m_etmMessage;
		assertTrue(note.isVisible());
		waitFor(() -> note.getY() + note.getHeight() <= note.getParent().getHeight());
	}

	@Test
	public void job13b_restartChangesTheScreenOnTheEventThreadOnly() throws Exception {
		// what the applet's own start threads (connector, status, first scroll) change on the screen off the event thread
		Set<String> offThread = new CopyOnWriteArraySet<String>();
		RepaintManager manager = RepaintManager.currentManager(s_host.getFrame());
		RepaintManager checking = new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				check();
				super.addDirtyRegion(c, x, y, w, h);
			}

			public void addInvalidComponent(JComponent c) {
				check();
				super.addInvalidComponent(c);
			}

			void check() {
				if (!SwingUtilities.isEventDispatchThread())
					for (StackTraceElement e : Thread.currentThread().getStackTrace())
						if (e.getClassName().startsWith("com.hs.erad.client.ClientGUI") && e.getMethodName().equals("run"))
							offThread.add(e.toString());
			}
		};
		edt(() -> RepaintManager.setCurrentManager(checking));
		try {
			ClientGUIApplet applet = s_host.getApplet();
			edt(() -> applet.restart(false));
			waitFor(() -> s_host.getApplet() != applet && panel() != null && shape("O1") != null);
			Thread.sleep(500);
		} finally {
			edt(() -> RepaintManager.setCurrentManager(manager));
		}
		assertEquals("[]", offThread.toString());
	}

	@Test
	public void job16_badLookSettingsKeepTheDefaults() throws Exception {
		Files.write(new File(s_settings.getParentFile(), "ui.config").toPath(),
				"topruler.cell.width.int=wide\ngrid.background.color=250,250\ngrid.label.font=Arial,B\nleftruler.cell.height.int=21\n".getBytes("ISO-8859-1"));
		com.hs.swingx.UIProperties.getInstance().loadUIParameters(new URL(s_host.getDocumentBase(), "getconfig.jsp?cFileName=ui.config"));
		assertEquals(110, com.hs.swingx.UIProperties.getInt("topruler.cell.width.int"));
		assertEquals(new java.awt.Color(255, 255, 255), com.hs.swingx.UIProperties.getColor("grid.background.color"));
		assertEquals(11, com.hs.swingx.UIProperties.getFont("grid.label.font").getSize());
		assertEquals(21, com.hs.swingx.UIProperties.getInt("leftruler.cell.height.int"));
	}

	@Test
	public void job15_aReplacedAppletsGridStopsItsAnimation() throws Exception {
		ScheduleGrid old = grid();
		assertTrue(old.timer.isRunning());
		// the applet page loaded again after a change of the configuration, in a new session: the old applet's grid
		// leaves the screen
		set(s_settings, "server.session.timeout", "1800");
		set(s_settings, "applet.context", "CTX2");
		set(s_settings, "server.adminversion", "3");
		edt(() -> s_host.load());
		waitFor(() -> panel() != null && grid() != old);
		assertFalse(old.timer.isRunning());
		assertTrue(grid().timer.isRunning());
	}
}
