/*
 * Immutable holder for the number of days a selection mode covers.
 */
package com.hs.swingx.calendar;

class SelectionMode {

	private final int m_days;

	SelectionMode(int days) {
		m_days = days;
	}

	public int getDays() {
		return m_days;
	}
}
