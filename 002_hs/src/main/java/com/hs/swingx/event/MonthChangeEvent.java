/*
 * A Swing change event carrying a year and a month. The constructor takes the year first and then
 * the month, and the getters return both unchanged.
 */
package com.hs.swingx.event;

import javax.swing.event.ChangeEvent;

public class MonthChangeEvent extends ChangeEvent {
    private static final long serialVersionUID = 1L;

    public MonthChangeEvent(Object source, int iyear, int imonth) {
        super(source);
        m_imonth = imonth;
        m_iyear = iyear;
    }

    public int getMonth() {
        return m_imonth;
    }

    public int getYear() {
        return m_iyear;
    }
    
    private int m_imonth;
    private int m_iyear;
}
