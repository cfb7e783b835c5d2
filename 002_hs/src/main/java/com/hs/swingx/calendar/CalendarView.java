/*
 * Draws one month as a seven-column grid under a row of short weekday names, and turns mouse
 * presses into date selections. It keeps two dates apart: the selected year, month and day, and
 * the shown year and month, which follow the picker's MonthChangeEvents. Days are marked only
 * while the two months agree. A selection moves the shown month to it, rolls the picker there when
 * it shows another month, repaints, and tells the DateSelectionListeners in m_listenerList. The
 * first day of the week, read once from the given calendar, fixes the columns alike for painting,
 * hit testing and week marking.
 */
package com.hs.swingx.calendar;

import com.hs.swingx.event.DateSelectionEvent;
import com.hs.swingx.event.DateSelectionListener;
import com.hs.swingx.event.LocaleChangeEvent;
import com.hs.swingx.event.MonthChangeEvent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * The day grid of a JCalendar: one month, one row per week, the selected day
 * (or its work week or week, as the selection mode says) marked. It shows the
 * month its MonthPickerPlain rolls to; a click on a day selects it.
 */
public class CalendarView extends JPanel implements ChangeListener {

	private static final long serialVersionUID = 1L;

	static final SelectionMode ONE_DAY = new SelectionMode(1);

	static final SelectionMode WEEK_5 = new SelectionMode(5);

	static final SelectionMode WEEK_7 = new SelectionMode(7);

	private static final Font DEFAULTFONT = new Font("Arial", Font.PLAIN, 11);

	private static final Color SELECTIONCOLOR = new Color(144, 172, 248);

	private static final Color HEADERCOLOR = new Color(100, 100, 100);

	/**
	 * One header row plus six week rows; six is enough, because a 31-day month starting in the
	 * last column fills cells 6 to 36, which is six rows.
	 */
	private static final int ROWS = 7;

	EventListenerList m_listenerList = new EventListenerList();

	private MonthPickerPlain m_picker;

	private SelectionMode m_selectionMode = ONE_DAY;

	private String[] m_weekDays;

	private int m_ifirstDayOfWeek;

	private int m_iyear;

	private int m_imonth;

	private int m_iday;

	/**
	 * The month on screen, which can differ from the selected month after the picker rolls;
	 * painting and getDayAt use it, not the selection.
	 */
	private int m_ishownYear;

	private int m_ishownMonth;

	public CalendarView(GregorianCalendar calendar, Locale locale) {
		super();
		setLocale(locale);
		setBackground(Color.white);
		m_ifirstDayOfWeek = calendar.getFirstDayOfWeek();
		m_weekDays = new DateFormatSymbols(locale).getShortWeekdays();
		m_iyear = m_ishownYear = calendar.get(Calendar.YEAR);
		m_imonth = m_ishownMonth = calendar.get(Calendar.MONTH);
		m_iday = calendar.get(Calendar.DAY_OF_MONTH);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				int day = getDayAt(me.getX(), me.getY());
				// getDayAt gives 0 for the header, for blank cells and for points outside the
				// grid, so such presses select nothing.
				if (day > 0) {
					setSelectedDate(m_ishownYear, m_ishownMonth, day);
				}
			}
		});
	}

	void setPicker(MonthPickerPlain picker) {
		m_picker = picker;
	}

	void setSelectionMode(SelectionMode mode) {
		m_selectionMode = mode;
		repaint();
	}

	int getSelectedDay() {
		return m_iday;
	}

	int getSelectedMonth() {
		return m_imonth;
	}

	int getSelectedYear() {
		return m_iyear;
	}

	/**
	 * Selects the day, shows its month, and tells the date selection
	 * listeners.
	 */
	void setSelectedDate(int year, int month, int day) {
		m_iyear = m_ishownYear = year;
		m_imonth = m_ishownMonth = month;
		m_iday = day;
		if (m_picker != null && (m_picker.getYear() != year || m_picker.getMonth() != month)) {
			m_picker.setDisplayMonth(year, month);
		}
		repaint();
		fireDateSelected(new DateSelectionEvent(this, year, month, day));
	}

	void fireDateSelected(DateSelectionEvent evt) {
		Object[] listeners = m_listenerList.getListenerList();
		// The list holds pairs, the listener class at even slots and the instance after it;
		// walking from the end means the last added listener hears first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == DateSelectionListener.class) {
				((DateSelectionListener) listeners[i + 1]).dateSelected(evt);
			}
		}
	}

	public void stateChanged(ChangeEvent e) {
		// A month change only changes what is shown; the selected date stays as it is.
		if (e instanceof MonthChangeEvent) {
			m_ishownYear = ((MonthChangeEvent) e).getYear();
			m_ishownMonth = ((MonthChangeEvent) e).getMonth();
			repaint();
		} else if (e instanceof LocaleChangeEvent) {
			// The names come from this panel's own locale, not from the event, so the panel's
			// locale has to be set before this event arrives.
			m_weekDays = new DateFormatSymbols(getLocale()).getShortWeekdays();
			repaint();
		}
	}

	private Calendar getFirstOfShownMonth() {
		Calendar cal = new GregorianCalendar(m_ishownYear, m_ishownMonth, 1);
		cal.setFirstDayOfWeek(m_ifirstDayOfWeek);
		return cal;
	}

	/** column (0..6) of a Calendar.DAY_OF_WEEK */
	private int getColumn(int dayOfWeek) {
		// The +7 keeps the value nonnegative before the modulo; for example, with Monday (2)
		// first, a Sunday (1) gives (1-2+7)%7 = 6, the last column.
		return (dayOfWeek - m_ifirstDayOfWeek + 7) % 7;
	}

	/**
	 * @return the day of the shown month under the point, 0 if none
	 */
	int getDayAt(int x, int y) {
		Insets insets = getInsets();
		int cellWidth = (getWidth() - insets.left - insets.right) / 7;
		int cellHeight = (getHeight() - insets.top - insets.bottom) / ROWS;
		if (cellWidth <= 0 || cellHeight <= 0)
			return 0;
		int col = (x - insets.left) / cellWidth;
		// Subtracting 1 turns the header row into -1, which is rejected below; points in the
		// leftover pixels right of or below the cells give col 7 or row 6 and are rejected too.
		int row = (y - insets.top) / cellHeight - 1;
		if (col < 0 || col > 6 || row < 0 || row >= ROWS - 1)
			return 0;

		Calendar cal = getFirstOfShownMonth();
		// Counts cells row by row and removes the blank cells before the 1st; for example, if the
		// 1st is in column 3, row 0 col 5 gives 0*7+5-3+1 = 3, while col 1 gives -1 and is
		// rejected.
		int day = row * 7 + col - getColumn(cal.get(Calendar.DAY_OF_WEEK)) + 1;
		if (day < 1 || day > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
			return 0;
		return day;
	}

	private boolean isMarked(int day) {
		// While another month than the selected one is shown, no day is marked.
		if (m_ishownYear != m_iyear || m_ishownMonth != m_imonth)
			return false;
		if (m_selectionMode.getDays() == 1)
			return day == m_iday;

		Calendar cal = new GregorianCalendar(m_iyear, m_imonth, day);
		Calendar sel = new GregorianCalendar(m_iyear, m_imonth, m_iday);
		cal.setFirstDayOfWeek(m_ifirstDayOfWeek);
		sel.setFirstDayOfWeek(m_ifirstDayOfWeek);
		// With both calendars using the same first day of week, equal WEEK_OF_MONTH means the same
		// grid row, so the mark stays inside the shown month.
		if (cal.get(Calendar.WEEK_OF_MONTH) != sel.get(Calendar.WEEK_OF_MONTH))
			return false;
		int dw = cal.get(Calendar.DAY_OF_WEEK);
		// Seven-day mode marks the whole row; any other multi-day mode leaves out Saturday and
		// Sunday, whatever columns they sit in.
		return m_selectionMode.getDays() == 7 || (dw != Calendar.SATURDAY && dw != Calendar.SUNDAY);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setFont(DEFAULTFONT);
		FontMetrics fm = g2d.getFontMetrics();
		Insets insets = getInsets();
		int cellWidth = (getWidth() - insets.left - insets.right) / 7;
		int cellHeight = (getHeight() - insets.top - insets.bottom) / ROWS;

		for (int col = 0; col < 7; col++) {
			// getShortWeekdays is indexed by Calendar.SUNDAY (1) to SATURDAY (7); with Monday
			// first, col 6 gives (2-1+6)%7+1 = 1, Sunday.
			String name = m_weekDays[(m_ifirstDayOfWeek - 1 + col) % 7 + 1];
			g2d.setColor(HEADERCOLOR);
			g2d.drawString(name, insets.left + col * cellWidth + (cellWidth - fm.stringWidth(name)) / 2,
					insets.top + (cellHeight + fm.getAscent()) / 2);
		}

		Calendar cal = getFirstOfShownMonth();
		int offset = getColumn(cal.get(Calendar.DAY_OF_WEEK));
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			int col = (offset + day - 1) % 7;
			// Day d sits in cell offset+d-1, counted row by row, and the +1 skips the header row;
			// for example, offset 3 and day 5 give cell 7, so column 0 of week row 2.
			int row = (offset + day - 1) / 7 + 1;
			int x = insets.left + col * cellWidth;
			int y = insets.top + row * cellHeight;
			if (isMarked(day)) {
				g2d.setColor(SELECTIONCOLOR);
				g2d.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
			}
			String text = String.valueOf(day);
			g2d.setColor(Color.black);
			g2d.drawString(text, x + (cellWidth - fm.stringWidth(text)) / 2,
					y + (cellHeight + fm.getAscent()) / 2);
		}
	}

	public Dimension getPreferredSize() {
		Insets insets = getInsets();
		FontMetrics fm = getFontMetrics(DEFAULTFONT);
		// Each cell fits a three-letter sample plus 6 pixels, and each of the ROWS rows, the
		// header included, fits the font height plus 4.
		return new Dimension(7 * (fm.stringWidth("Www") + 6) + insets.left + insets.right,
				ROWS * (fm.getHeight() + 4) + insets.top + insets.bottom);
	}
}
