package com.hs.swingx.event;

import java.util.EventObject;

/**
 * Carries one picked day as separate year, month and day ints. Sent to
 * DateSelectionListener.dateSelected.
 */
public class DateSelectionEvent extends EventObject{
	private static final long serialVersionUID = 1L;
	/**
	 * The month.
	 */
	private int m_imonth;
	/**
	 * The year.
	 */
	private int m_iyear;
	/**
	 * The day.
	 */
	private int m_iday;

	/**
	 * Returns the day.
	 * @return Returns the day
	 */
	public int getDay() {
		return m_iday;
	}
	/**
	 * Returns the month.
	 * @return Returns the month
	 */
	public int getMonth() {
		return m_imonth;
	}
	/**
	 * Returns the year.
	 * @return Returns the year
	 */
	public int getYear() {
		return m_iyear;
	}

	/**
	 * DateChange event constructor
	 * @param source The source of the event
	 * @param iYear The seleted year
	 * @param iMonth The selected month
	 * @param iDay The selected day
	 */
	public DateSelectionEvent(Object source, int iYear, int iMonth, int iDay) {
		// Values are stored as given, with no range check, so month numbering follows the sender.
		super(source);
		m_iday = iDay;
		m_imonth = iMonth;
		m_iyear = iYear;
	}
	/**
	 * Builds a String representation of this object.
	 * @return the string
	 */
	public String toString() {
		// Prints year/month/day in the constructor's argument order, after the source's own text.
		return super.toString() + " : " + m_iyear + "/" + m_imonth + "/" + m_iday;
	}
}
