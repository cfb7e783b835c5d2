/*
 * Drives JCalendar as a user would, by setting a date in code and by a mouse press on its day
 * view. It checks that each selection reaches a DateSelectionListener once, with months counted
 * from 0, and that the calendar's own month and day follow.
 */
package com.hs.swingx.calendar;

import static org.junit.Assert.assertEquals;

import com.hs.swingx.event.DateSelectionEvent;
import com.hs.swingx.event.DateSelectionListener;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class CalendarViewTest {

	@Test
	public void selectingADayFiresTheEvent() {
		// Monday 1 January 2024, weeks starting on Sunday
		JCalendar calendar = new JCalendar(new GregorianCalendar(2024, 0, 10), Locale.US);
		final List<DateSelectionEvent> events = new ArrayList<DateSelectionEvent>();
		calendar.addDateSelectionListener(new DateSelectionListener() {
			public void dateSelected(DateSelectionEvent event) {
				events.add(event);
			}
		});

		// Month 1 is February, as both the event and getMonth give it back.
		calendar.setSelectedDate(2024, 1, 29);
		assertEquals(1, events.size());
		assertEquals("2024/1/29", events.get(0).getYear() + "/" + events.get(0).getMonth() + "/" + events.get(0).getDay());
		assertEquals(1, calendar.getMonth());

		// back to January: the view follows the picker; a click on row 2, column 3 is Tuesday 9
		calendar.m_monthPicker.roll(-1);
		CalendarView view = calendar.m_calendarView;
		// Rolling the picker fires no selection, so only the press adds the second event. The size
		// gives the view the geometry through which the press at 25, 25 is mapped to day 9.
		view.setSize(70, 70);
		view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 25, 25, 1, false));
		assertEquals(2, events.size());
		assertEquals(0, events.get(1).getMonth());
		assertEquals(9, events.get(1).getDay());
		assertEquals(9, calendar.getDay());
	}
}
