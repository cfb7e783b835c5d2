/*
 * Checks the scheduling client's model against fixed cases. DBModel is one shared instance: orders
 * are merged into it and devices set on it, and its queries by day and device are then checked.
 * ScheduleController and ScheduleGridModel are checked for three things: rounding minutes to a
 * step, turning a dropped column and minute into a day, device and start time, and sharing a
 * column among overlapping orders. Helpers build devices open until 18:00 on chosen weekdays, and
 * 30-minute orders.
 */
package com.hs.erad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.hs.erad.model.Exam;
import com.hs.erad.model.Facility;
import com.hs.erad.model.Modality;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStatus;
import com.hs.erad.model.Patient;
import com.hs.erad.model.PatientName;
import com.hs.erad.model.Procedure;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/**
 * What the grid rests on: DBModel's merge of a reply and its lookups, and the
 * snapping of times.
 */
public class ScheduleRulesTest {

	/**
	 * Times are minutes of the day, one entry per weekday: every day opens at from and closes at
	 * 1080, 18:00, so 420 is 07:00. The days string picks the working weekdays in Calendar's
	 * numbering, where 23456 is Monday to Friday.
	 */
	private static Modality device(String id, int from, String days) {
		int[] to = new int[7];
		int[] fr = new int[7];
		Arrays.fill(fr, from);
		Arrays.fill(to, 1080);
		Modality m = new Modality(id, id, new Facility("RF", "F"), fr, to);
		m.setWorkingDays(StringUtilities.extractBits(days, 7));
		return m;
	}

	/**
	 * The patient takes the order's id, and the order ends 1800000 ms (30 minutes) after start; a
	 * start of 0 is used for an order with no slot.
	 */
	private static Order order(String id, OrderStatus status, Exam exam, long start) {
		return new Order(id, status, exam, new Patient(id, new PatientName(), "F", "", new Date(0)), start,
				start + 1800000L, 0, 0);
	}

	@Test
	public void mergeReplacesTheOrdersAndSortsThemByDayAndDevice() {
		Modality ct = device("RCT", 420, "1234567");
		Modality mr = device("RMR", 420, "1234567");
		Exam exam = new Exam("RE", ct, new Procedure("RP", "P", "", "", 30), 30);
		long today = DateTimeUtilities.extractDate(System.currentTimeMillis());
		DBModel db = DBModel.getInstance();
		// R0 is merged alone first; the next merge replaces it, so R0 is in none of the results
		// below.
		db.mergeOrders(Arrays.asList(order("R0", OrderStatus.SCHEDULED, exam, today)));
		// Offsets from midnight: 36000000 is 10:00 and 32400000 is 09:00. R3 is at 09:00 the next
		// day, and R4, only ordered, has no start.
		db.mergeOrders(Arrays.asList(order("R1", OrderStatus.SCHEDULED, exam, today + 36000000L),
				order("R2", OrderStatus.SCHEDULED, exam, today + 32400000L),
				order("R3", OrderStatus.SCHEDULED, exam, DateTimeUtilities.addDays(today, 1) + 32400000L),
				order("R4", OrderStatus.ORDERED, exam, 0)));

		List<ModalityInterface> both = new ArrayList<ModalityInterface>(Arrays.asList(ct, mr));
		// From 01:00 over one day, only today's orders come back, R2 at 09:00 before R1 at 10:00,
		// though R1 was merged first.
		assertEquals("[R2, R1]", ids(db.getOrdersFor(today + 3600000L, 1, both)));
		// Two days from midnight add R3 after today's orders.
		assertEquals("[R2, R1, R3]", ids(db.getOrdersFor(today, 2, both)));
		// Every order is on the CT exam, so MR alone gets none.
		assertEquals("[]", ids(db.getOrdersFor(today, 2, Arrays.<ModalityInterface>asList(mr))));
		assertEquals("[R4]", ids(db.getUnscheduledOrders()));
	}

	private static String ids(Collection<Order> orders) {
		List<String> ids = new ArrayList<String>();
		for (Order o : orders)
			ids.add(o.getID());
		return ids.toString();
	}

	@Test
	public void openingOfADayCountsOnlyDevicesWorkingThatDay() {
		// XR works Monday to Friday from 06:00, CT every day from 07:00
		List<ModalityInterface> devices = Arrays.<ModalityInterface>asList(device("WXR", 360, "23456"), device("WCT", 420, "1234567"));
		DBModel.getInstance().setModalities(devices);
		// Day 1 is Sunday, when only CT works, so the day opens at 420. On Friday, 6, XR's 360 is
		// the earliest. Saturday, 7, is CT's alone again.
		assertEquals(420, DBModel.getInstance().getOperatingFrom(1));
		assertEquals(360, DBModel.getInstance().getOperatingFrom(6));
		assertEquals(420, DBModel.getInstance().getOperatingFrom(7));
	}

	@Test
	public void timesSnapToTheNearestStep() {
		ScheduleController controller = new ScheduleController();
		// Rounds to the nearest 5 minutes: 2 goes down to 0, 3 up to 5, 12 down to 10.
		assertEquals(0, controller.snap(2));
		assertEquals(5, controller.snap(3));
		assertEquals(10, controller.snap(12));

		ScheduleGridModel model = new ScheduleGridModel(Locale.US, new ArrayList<ModalityInterface>(), 1, 1, 0, 24, 2);
		// The same rounding with the step passed in: 13 goes to 15 and 12 to 10.
		assertEquals(15, model.snap(13, 5));
		assertEquals(10, model.snap(12, 5));
		// minute 542 of the grid snapped to 10 minutes is 09:00
		assertEquals(540 * 60000L, model.getTimeAt(542, 10));
	}

	@Test
	public void aDropTakesTheDayAndDeviceOfItsColumn() {
		Modality ct = device("DCT", 420, "1234567");
		Modality mr = device("DMR", 420, "1234567");
		List<ModalityInterface> both = Arrays.<ModalityInterface>asList(ct, mr);
		// a work week by date: column 3 is the second day's MR; by device: column 6 is MR's second day
		int[][] columns = { { 1, 3 }, { 2, 6 } };
		// By date, columns run day by day with both devices inside each day, so column 3 is day 1,
		// device 1. By device, each device's five days run in a row, so column 6 is again device
		// 1, day 1.
		for (int[] c : columns) {
			ScheduleGridModel model = new ScheduleGridModel(Locale.US, both, 2, c[0], 0, 24, 2);
			// The exam is on CT, yet the drop puts the order on the column's device, MR, at minute
			// 600 (10:00) of the column's day.
			Order o = model.doDrop(order("D" + c[0], OrderStatus.SCHEDULED, new Exam("DE", ct, new Procedure("DP", "P", "", "", 30), 30), 0),
					600, c[1]);
			assertEquals(DateTimeUtilities.addDays(model.getFirstDate(), 1) + 600 * 60000L, o.getScheduledStartTime());
			assertSame(mr, o.getModality());
		}
	}

	@Test
	public void overlappingOrdersShareTheColumnWhileTheyOverlap() {
		Modality ct = device("PCT", 420, "1234567");
		Exam exam = new Exam("PE", ct, new Procedure("PP", "P", "", "", 30), 30);
		// This is 09:00 today; B starts 900000 ms (15 minutes) later, so the two 30-minute orders
		// overlap from 09:15 to 09:30.
		long nine = DateTimeUtilities.extractDate(System.currentTimeMillis()) + 32400000L;
		Order a = order("PA", OrderStatus.SCHEDULED, exam, nine);
		Order b = order("PB", OrderStatus.SCHEDULED, exam, nine + 900000L);
		ScheduleGridModel model = new ScheduleGridModel(Locale.US, Arrays.<ModalityInterface>asList(ct), 1, 1, 0, 24, 2);
		model.setOrders(Arrays.asList(a, b));
		// While they overlap, B takes place 1 of 2 in the column; an order alone has place 0 of 1.
		assertEquals(new Point(1, 2), model.getPosition(b, new Point()));
		// B rescheduled to noon, then back, then unscheduled: A has the column to itself
		model.addChangedOrder(b, nine + 10800000L);
		// 10800000 ms is three hours, so B moves to noon and no longer overlaps A.
		assertEquals(new Point(0, 1), model.getPosition(a, new Point()));
		assertEquals(new Point(0, 1), model.getPosition(b, new Point()));
		model.addChangedOrder(b, nine + 900000L);
		// Back at 09:15, B overlaps A again, so only its removal leaves A alone.
		model.removeOrder(b);
		assertEquals(new Point(0, 1), model.getPosition(a, new Point()));
		// an order the grid doesn't hold has no position
		assertEquals(new Point(7, 7), model.getPosition(b, new Point(7, 7)));
	}
}
