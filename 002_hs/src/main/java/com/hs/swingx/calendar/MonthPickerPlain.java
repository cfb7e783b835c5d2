/*
 * Draws a one-row header of five cells (year back, month back, month and year label, month
 * forward, year forward) and turns mouse presses on them into changes of a shared Calendar. Each
 * paint measures the cell widths from the header font and component width and stores them.
 * getOverButton reuses those widths to map a click's x position to a cell, so hit-testing follows
 * the last painted layout. Steps go through roll, which moves the Calendar and notifies
 * ChangeListeners with a MonthChangeEvent; a press on the label sends a LocaleChangeEvent instead.
 */
package com.hs.swingx.calendar;

import com.hs.swingx.event.LocaleChangeEvent;
import com.hs.swingx.event.MonthChangeEvent;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MonthPickerPlain extends JPanel implements MonthPicker {

	private static final long serialVersionUID = 1L;

	private static final Font DEFAULTHEADERFONT = new Font("Arial", Font.BOLD, 12);

	private static final Color DEFAULTBACKGROUNDCOLOR = new Color(144, 172, 248);

	private static final Color DEFAULTFOREGROUNDCOLOR = new Color(0, 0, 0);

	private Color m_backgroundColor;

	private Color m_foregroundColor;

	private Font m_headerFont;

	private FontMetrics m_headerFM;

	private final String[] m_months = new String[12];

	private Calendar m_calendar;

	private Dimension m_prefDimension;

	private int m_iminHeight;

	private int m_iminWidth;

	/**
	 * Cell last under the pointer, 1 to 5 as returned by getOverButton, or -1 after the pointer
	 * leaves.
	 */
	int m_ioverButton;

	private int m_ipadding;

	private int m_ibuttonWidth;

	private int m_ilabelButtonWidth;

	private boolean m_byearSensitive;

	public MonthPickerPlain(Calendar calendar, Locale locale, boolean yearSensitive) {
		super();
		m_calendar = calendar;
		m_byearSensitive = yearSensitive;
		
		setBorder(BorderFactory.createLineBorder(Color.black));
		setLocale(locale);

		m_ipadding = 2;
		// These stay -1 until the first paintComponent measures them, so before then getOverButton
		// sees thresholds of 3, 6, 9 and 12 pixels.
		m_ibuttonWidth = -1;
		m_ilabelButtonWidth = -1;

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				m_ioverButton = getOverButton(me.getPoint().x);

				// Cells 1 and 5 step a whole year as twelve months and do nothing unless the
				// picker is year sensitive; cells 2 and 4 step one month.
				switch (m_ioverButton) {
				case 1:
					if (isYearSensitive()) {
						roll(-12);
					}
					break;
				case 2:
					roll(-1);
					break;
				case 3:
					raiseLocaleDialog();
					break;
				case 4:
					roll(1);
					break;
				case 5:
					if (isYearSensitive()) {
						roll(12);
					}
					break;
				}
			}

			public void mouseExited(MouseEvent me) {
				m_ioverButton = -1;
				repaint();
			}
		});
		this.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent me) {
				m_ioverButton = getOverButton(me.getPoint().x);
				repaint();
			}
		});
	}

	boolean isYearSensitive() {
		return m_byearSensitive;
	}
	
	public MonthPickerPlain(Calendar calendar, Locale locale) {
		this(calendar, locale, false);
	}

	public String getMonthName(int month) {
		// Wraps the index into 0..11 for inputs from -12 upward, so -1 gives slot 11 and 12 gives
		// slot 0.
		int icorrectMonth = (month + 12) % 12;
		return m_months[icorrectMonth];
	}

	void raiseLocaleDialog() {
		firePickerStateChanged(new LocaleChangeEvent(this, getLocale()));
		repaint();
	}

	public void roll(int rolling) {
		// Calendar.add carries over into the year, so rolling +1 from month 11 of 2008 yields
		// month 0 of 2009, and the event carries those new values.
		m_calendar.add(Calendar.MONTH, rolling);
		firePickerStateChanged(new MonthChangeEvent(this, getYear(), getMonth()));
		repaint();
	}

	int getOverButton(int x) {
		// Cell boundaries are cumulative, each cell being its width plus two paddings: with button
		// width 20, padding 2 and label width 98, presses up to x 24, 48, 150 and 174 pick cells 1
		// to 4, anything further cell 5.
		if (x <= (m_ibuttonWidth + m_ipadding * 2)) {
			return 1;
		} else if (x <= (2 * m_ibuttonWidth + 4 * m_ipadding)) {
			return 2;
		} else if (x <= (2 * m_ibuttonWidth + m_ilabelButtonWidth + 6 * m_ipadding)) {
			return 3;
		} else if (x <= (3 * m_ibuttonWidth + m_ilabelButtonWidth + 8 * m_ipadding)) {
			return 4;
		}

		return 5;
	}

	void changeCalendar(GregorianCalendar calendar, Locale locale) {
		m_calendar = calendar;
		setLocale(locale);
		repaint();
	}

	private void fillMonthes(Locale locale) {
		m_months[0] = "January";
		m_months[1] = "February";
		m_months[2] = "March";
		m_months[3] = "April";
		m_months[4] = "May";
		m_months[5] = "June";
		m_months[6] = "July";
		m_months[7] = "August";
		m_months[8] = "September";
		m_months[9] = "October";
		m_months[10] = "November";
		m_months[11] = "December";
	}

	public void addMonthPickerStateListener(ChangeListener changeListener) {
		listenerList.add(ChangeListener.class, changeListener);
	}

	public void removeMonthStateListener(ChangeListener changeListener) {
		listenerList.remove(ChangeListener.class, changeListener);
	}

	public void firePickerStateChanged(ChangeEvent evt) {
		Object[] listeners = listenerList.getListenerList();
		// Walks the class/listener pairs from the end, so the last registered listener hears the
		// event first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				((ChangeListener) listeners[i + 1]).stateChanged(evt);
			}
		}
	}

	public int getMonth() {
		return m_calendar.get(Calendar.MONTH);
	}

	public int getYear() {
		return m_calendar.get(Calendar.YEAR);
	}

	public void setDisplayMonth(int year, int month) {
		// Unlike roll this fires no event, so registered listeners are not told of the new month.
		m_calendar.set(Calendar.MONTH, month);
		m_calendar.set(Calendar.YEAR, year);
		repaint();
	}

	protected Font getHeaderFont() {
		return (m_headerFont == null) ? DEFAULTHEADERFONT : m_headerFont;
	}

	protected Color getBackgroundColor() {
		return (m_backgroundColor == null) ? DEFAULTBACKGROUNDCOLOR
				: m_backgroundColor;
	}

	protected Color getForegroundColor() {
		return (m_foregroundColor == null) ? DEFAULTFOREGROUNDCOLOR
				: m_foregroundColor;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (!isOpaque())
			setOpaque(true);
		Graphics2D g2d = (Graphics2D) g;
		Font headerFont = getHeaderFont();
		m_headerFM = g2d.getFontMetrics(headerFont);
		int iwidth = getWidth();
		int iheight = getHeight();
		Insets insets = getInsets();

		// Buttons take the width of "ww"; the label gets what remains after four buttons and ten
		// paddings, e.g. 200 wide with 1-pixel insets, 20-wide buttons and padding 2 gives
		// 200-2-80-20 = 98.
		m_ibuttonWidth = m_headerFM.stringWidth("ww");
		m_ilabelButtonWidth = iwidth - insets.left - insets.right - 4
				* m_ibuttonWidth - 10 * m_ipadding;

		g2d.setColor(getBackgroundColor());
		g2d.fillRect(0, 0, iwidth, iheight);

		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setColor(getForegroundColor());
		g2d.setFont(headerFont);

		int imonth = m_calendar.get(Calendar.MONTH);
		int iyear = m_calendar.get(Calendar.YEAR);
		int xPos = insets.left + m_ipadding;
		int yPos = insets.top + m_headerFM.getAscent() + m_ipadding;

		// Each string is centred by offsetting half its cell's unused width; without year
		// sensitivity the outer cells draw blanks, matching the ignored presses.
		g2d
				.drawString(
						isYearSensitive() ? "<<" : "  ",
						xPos
								+ (m_ibuttonWidth - m_headerFM.stringWidth("<<")) / 2,
						yPos);
		xPos += (m_ibuttonWidth + 2 * m_ipadding);
		g2d.drawString(" <", xPos
				+ (m_ibuttonWidth - m_headerFM.stringWidth(" <")) / 2, yPos);
		xPos += (m_ibuttonWidth + 2 * m_ipadding);

		String strMonth = m_months[imonth] + ", " + iyear;
		g2d.drawString(strMonth, xPos
				+ (m_ilabelButtonWidth - m_headerFM.stringWidth(strMonth)) / 2,
				yPos);
		xPos += (m_ilabelButtonWidth + 2 * m_ipadding);

		g2d.drawString("> ", xPos
				+ (m_ibuttonWidth - m_headerFM.stringWidth("> ")) / 2, yPos);
		xPos += (m_ibuttonWidth + 2 * m_ipadding);
		g2d
				.drawString(
						isYearSensitive() ? ">>" : "  ",
						xPos
								+ (m_ibuttonWidth - m_headerFM.stringWidth(">>")) / 2,
						yPos);

	}

	/**
	 * Longest month name in characters plus 6, e.g. 9 for September gives 15, which
	 * getPreferredSize multiplies by the width of one "w".
	 */
	private int maxMonthWidth() {
		int i = 0;
		int currlen = 0;

		for (i = 0; i < m_months.length; i++) {
			currlen = Math.max(currlen, m_months[i].length());
		}
		return currlen + 6;
	}

	public void setLocale(Locale locale) {
		super.setLocale(locale);

		fillMonthes(locale);
	}

	/**
	 * Returning the preferred size keeps layouts from shrinking the header below the room for the
	 * widest label and four buttons.
	 */
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getPreferredSize() {
		// Measured only while m_prefDimension is null; later calls return the cached Dimension
		// without remeasuring.
		if (m_iminWidth == -1 || m_iminHeight == -1 || m_prefDimension == null) {
			Insets insets = getInsets();
			FontMetrics fm = getFontMetrics(getFont());
			m_iminWidth = fm.stringWidth("w") * maxMonthWidth()
					+ fm.stringWidth("ww") * 4 + insets.left + insets.right;
			m_iminHeight = fm.getAscent() + 2 + insets.top + insets.bottom;
			m_prefDimension = new Dimension(m_iminWidth + m_ipadding * 10,
					m_iminHeight + 2 * m_ipadding);
		}

		return m_prefDimension;
	}

}
