package com.hs.erad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hs.erad.model.Exam;
import com.hs.erad.model.ExamBuilder;
import com.hs.erad.model.Facility;
import com.hs.erad.model.FacilityBuilder;
import com.hs.erad.model.ModalityBuilder;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderBuilder;
import com.hs.erad.model.PatientBuilder;
import com.hs.erad.model.Procedure;
import com.hs.erad.model.ProcedureBuilder;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Builders turn table rows into the model, each finding the objects built
 * before it in the Registry.
 */
public class BuildersTest {

	/**
	 * These objects are built once for the class, and the tests share them.
	 */
	static Exam s_exam;

	static ModalityInterface s_device;

	private static List<String> cols(String s) {
		return StringUtilities.explode(s, "\t");
	}

	@BeforeClass
	public static void buildReference() {
		Facility f = (Facility) new FacilityBuilder().buildFromString(cols("0FID\t0FNA\t0FOF\t0FOT"), "BF1\tHospital\t0700\t1900");
		// 0DOF is unreadable, so the device opens when the facility does (0700, 420). 0DOT 1800
		// gives 1080, and day 2 has 0900 to 1500.
		s_device = (ModalityInterface) new ModalityBuilder().buildFromString(cols("0DID\t0DNA\t0DFA\t0DOF\t0DOT\t0DOD\t0DF2\t0DT2"),
				"BCT\tCT\tBF1\t___NULL___\t1800\t23\t0900\t1500");
		Procedure p = (Procedure) new ProcedureBuilder().buildFromString(cols("0HID\t0HNA\t0HTI\t0HBL"), "BP1\tCT Head\t0030\tyes");
		// The exam is built last so the Registry already holds BCT and BP1. Its empty 0ETI takes
		// the procedure's 0030.
		s_exam = (Exam) new ExamBuilder().buildFromString(cols("0EID\t0EDI\t0EPI\t0ETI"), "BE1\tBCT\tBP1\t___NULL___");
		assertSame(f, s_device.getFacility());
		assertTrue(p.mayBeBlocked());
	}

	@Test
	public void devicesTakeFacilityHoursAndDayOverrides() {
		// 0DOF unreadable: the facility's opening; Monday (day 2) has its own hours
		assertEquals(420, s_device.getOperatingFrom(3));
		assertEquals(1080, s_device.getOperatingTo(3));
		assertEquals(540, s_device.getOperatingFrom(2));
		assertEquals(900, s_device.getOperatingTo(2));
		assertTrue(s_device.isWorkingDay(1));
		assertFalse(s_device.isWorkingDay(3));
		// an exam without a duration takes its procedure's
		assertEquals(30, s_exam.getDuration());
	}

	@Test
	public void ordersFindTheirExamPatientAndTimes() throws Exception {
		// The PatientBuilder builds each order's patient from 0NAM and 0BDT.
		OrderBuilder builder = new OrderBuilder(new PatientBuilder());
		List<String> header = cols("0ZID\t0ZST\t0ZSS\t0ZSE\t0ZVE\t0ZNO\t0ZDP\t0EDI\t0EPI\t0ZBL\t0ZTI\t0NAM\t0BDT");
		Order scheduled = (Order) builder.buildFromString(header,
				"BO1\t-40\t20261210_093000\t20261210_100000\t20261209_120000\ta\\nb\tBE1\tBCT\tBP1\tn\t___NULL___\tDoe^John\t19520303");
		assertEquals("BE1", scheduled.getExamID());
		assertEquals(DateTimeUtilities.parseDateTime("20261210_093000").getTime(), scheduled.getScheduledStartTime());
		assertEquals(30, scheduled.getDurationMinutes());
		assertEquals("a\nb", scheduled.getNote());
		// The name is split at "^", so index 1 is "John".
		assertEquals("John", scheduled.getPatient().getPatientName().toArray()[1]);

		// waiting: no exam id, found by device and procedure; its length is the exam's plus the modifier
		Order waiting = (Order) builder.buildFromString(header,
				"BO2\t-80\t_\t_\t20261209_120000\t___NULL___\t___NULL___\tBCT\tBP1\tn\t10\tRoe^Jane\t___NULL___");
		assertTrue(waiting.isUnscheduled());
		assertEquals("BE1", waiting.getExamID());
		// 30 minutes from the exam plus the 0ZTI modifier of 10 makes 40. getDuration is in
		// milliseconds.
		assertEquals(40 * 60000L, waiting.getDuration());

		// a block has no exam: it is bound to its device
		Order block = (Order) builder.buildFromString(header,
				"BB1\t-40\t20261210_120000\t20261210_130000\t20261209_120000\tLunch\t___NULL___\tBCT\t___NULL___\ty\t___NULL___\t___NULL___\t___NULL___");
		assertTrue(block.isBlock());
		assertSame(s_device, block.getModality());
		// A block's length comes from its times: 12:00 to 13:00 is 60.
		assertEquals(60, block.getDurationMinutes());
		// a block row without a status is a waiting (ordered) one: its length is still its times'
		Order waitingBlock = (Order) builder.buildFromString(header,
				"BB2\t___NULL___\t20261210_120000\t20261210_130000\t20261209_120000\tLunch\t___NULL___\tBCT\t___NULL___\ty\t___NULL___\t___NULL___\t___NULL___");
		assertTrue(waitingBlock.isUnscheduled());
		assertEquals(60, waitingBlock.getDurationMinutes());
	}
}
