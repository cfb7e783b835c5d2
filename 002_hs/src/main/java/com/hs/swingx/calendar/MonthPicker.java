/*
 * Contract for a header that shows and steps a displayed year and month, names months, and
 * notifies registered change listeners when its state changes.
 */
package com.hs.swingx.calendar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public interface MonthPicker {

    void setDisplayMonth(int year, int month);

    int getYear();

    void roll(int rolling);

    int getMonth();

    String getMonthName(int month);

    void addMonthPickerStateListener(ChangeListener changeListener);

    void removeMonthStateListener(ChangeListener changeListener);

    void firePickerStateChanged(ChangeEvent evt);

}
