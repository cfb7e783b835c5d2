package com.hs.swingx.calendar;

import com.hs.swingx.event.DateSelectionEvent;
import com.hs.swingx.event.DateSelectionListener;
import com.hs.swingx.event.LocaleChangeEvent;
import com.hs.util.CalendarFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class implements a Swing based calendar widget. The widget can choose
 * any date, add a date change listener and draws itself with a selectable
 * locale.
 * 
 */
public class JCalendar extends JPanel implements ChangeListener {
    private static final long serialVersionUID = 1L;

    CalendarView m_calendarView;

    MonthPickerPlain m_monthPicker;

    GregorianCalendar m_calendar;

    /**
     * The picker and the view share this calendar object, so rolling the picker also changes the
     * month the view works from.
     */
    public JCalendar(GregorianCalendar calendar, Locale locale) {
        super(new BorderLayout(0, 5));

        m_calendar = calendar;
        setLocale(locale);

        // The day is read before the picker and view are built, and is applied again at the end
        // using the picker's year and month.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        m_monthPicker = new MonthPickerPlain(calendar, locale);
        m_calendarView = new CalendarView(calendar, locale);

        m_calendarView.setPicker(m_monthPicker);

        add(m_calendarView, BorderLayout.CENTER);
        add(m_monthPicker, BorderLayout.NORTH);

        // Notification runs from the last listener added to the first, so this panel hears a
        // picker event before the view does.
        m_monthPicker.addMonthPickerStateListener(m_calendarView);
        m_monthPicker.addMonthPickerStateListener(this);
        
        setBackground(new Color(204, 204, 204));
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setSelectedDay(day);
    }

    public JCalendar(Locale locale) {
        this(CalendarFactory.getGregorianCalendarInstance(locale), locale);
    }

    public JCalendar() {
        this(CalendarFactory.getGregorianCalendarInstance(), Locale
                .getDefault());
    }

    /**
     * Only locale events are handled here; they are passed on with this panel as the source. Month
     * changes are ignored.
     */
    public void stateChanged(ChangeEvent e) {
        if (e instanceof LocaleChangeEvent) {
            changeLocale();
            fireLocaleStateChanged(new LocaleChangeEvent(this, getLocale()));
        }
    }

    //TODO finish locale change
    void changeLocale() {
    }

    /**
     * Set the date for the calendar to draw itself. Usually this call is
     * appropriate when drawing a date for the first time or when redrawing the
     * calendar widget.
     * 
     * @param year
     *            selected year
     * @param month
     *            selected month
     * @param day
     *            selected day
     */
    public void setSelectedDate(int year, int month, int day) {
        // Does nothing when the same date is already selected. select() is the way to apply the
        // current day again.
        if (m_calendarView.getSelectedDay() != day
                || m_calendarView.getSelectedMonth() != month
                || m_calendarView.getSelectedYear() != year) {
            m_monthPicker.setDisplayMonth(year, month);
            m_calendarView.setSelectedDate(year, month, day);
        }
    }

    /**
     * Use this call when the date has been selected by a different means and
     * the date change notification has to be issued.
     * 
     */
    public void select() {
        // Applies the view's selected day to the month and year the picker shows, which may differ
        // from the selected month after the user has rolled.
        setSelectedDay(m_calendarView.getSelectedDay());
    }

    void setSelectedDay(int day) {
        m_calendarView.setSelectedDate(m_monthPicker.getYear(),
                m_monthPicker.getMonth(), day);
    }

    /**
     * Add a date selection listener.
     * 
     * @param listener
     *            the date selection listener to be added
     */
    public void addDateSelectionListener(DateSelectionListener listener) {
        // Date listeners live in the view's list, not in this panel's list, so date events come
        // from the view.
        m_calendarView.m_listenerList.add(DateSelectionListener.class, listener);
    }

    /**
     * Remove a date selection listener.
     * 
     * @param listener
     *            the date selection listener to be removed
     */
    public void removeDateSelectionListener(DateSelectionListener listener) {
        m_calendarView.m_listenerList.remove(DateSelectionListener.class,
                listener);
    }

    /**
     * @return year of the selected date
     */
    public int getYear() {
        return m_calendarView.getSelectedYear();
    }

    /**
     * @return month of the selected date
     */
    public int getMonth() {
        return m_calendarView.getSelectedMonth();
    }

    /**
     * @return day of the selected date
     */
    public int getDay() {
        return m_calendarView.getSelectedDay();
    }

    /**
     * Add a locale change listener.
     * 
     * @param listener
     *            the locale change listener to be added
     */
    public void addLocaleStateListener(ChangeListener listener) {
        // Locale listeners use this panel's own list, which is separate from the view's date
        // listeners.
        listenerList.add(ChangeListener.class, listener);
    }

    /**
     * Remove a locale change listener.
     * 
     * @param listener
     *            the locale change listener to be removed
     */
    public void removeLocaleListener(ChangeListener listener) {
        listenerList.remove(ChangeListener.class, listener);
    }

    public void fireLocaleStateChanged(ChangeEvent evt) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener in pairs, so the walk steps by two and goes
        // backwards, newest listener first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener) listeners[i + 1]).stateChanged(evt);
            }
        }
    }
    
    /**
     * Set the preferred selection mode for user interface. A value of 2
     * selects a five day week, 3 selects a seven day week, any other value
     * selects a single day.
     * 
     * @param preferredSelectionModel
     *            preferred selection mode per user
     */
    public void setSelectionMode(int preferredSelectionModel) {
        // 2 and 3 select a five-day or seven-day week; any other value, including 0 or a negative
        // one, selects one day.
        switch (preferredSelectionModel) {
        case 2:
            m_calendarView.setSelectionMode(CalendarView.WEEK_5);
            break;
        case 3:
            m_calendarView.setSelectionMode(CalendarView.WEEK_7);
            break;
        default:
            m_calendarView.setSelectionMode(CalendarView.ONE_DAY);
        }
    }

    /**
     * This method provides a simple way of selecting a date. It pops up a
     * modal calendar dialogue relative to the calling component, which is
     * hidden once a date is selected.
     * 
     * @param comp
     *            calling component
     * @param year
     *            selected year
     * @param month
     *            selected month
     * @param day
     *            selected day
     * @return date in a form: out[0] -> year, out[1] -> month, out[2] -> day,
     *         out[3] -> calendar time in milliseconds
     */
    public static long[] selectDate(Component comp, int year, int month, int day) {
        // The listener fills this array. If the dialog closes without a selection, all four values
        // stay 0.
        final long[] out = new long[4];
        final JDialog dialog = new JDialog();
        final JCalendar calendar = new JCalendar(Locale.getDefault());

        calendar.setSelectedDate(year, month, day);
        calendar.addDateSelectionListener(new DateSelectionListener() {
            public void dateSelected(DateSelectionEvent evt) {
                out[0] = evt.getYear();
                out[1] = evt.getMonth();
                out[2] = evt.getDay();
                // The time comes from the calendar shared by the picker and view, read when the
                // event fires.
                out[3] = calendar.m_calendar.getTimeInMillis();
                dialog.setVisible(false);
                // After the first selection the listener removes itself, so only one selection is
                // written into out.
                calendar.removeDateSelectionListener(this);
            }
        });

        dialog.setLocationRelativeTo(comp);
        dialog.getContentPane().add(calendar);
        dialog.pack();
        dialog.setModal(true);
        // A modal dialog blocks here until the listener hides it or the user closes it. Only then
        // is it disposed.
        dialog.setVisible(true);
        dialog.dispose();

        return out;
    }

    public static void main(String[] args) {
        final JFrame frame = new JFrame();
        JFrame.setDefaultLookAndFeelDecorated(true);

        final JCalendar calendar = new JCalendar(Locale.getDefault());
        final JCalendar calendar1 = new JCalendar(Locale.US);
        final JCalendar calendar2 = new JCalendar(Locale.FRANCE);
        // Three calendars, three labels, a text area and a button fill eight of the nine cells.
        frame.getContentPane().setLayout(new GridLayout(3, 3));
        frame.getContentPane().add(calendar);
        frame.getContentPane().add(calendar1);
        frame.getContentPane().add(calendar2);

        JLabel lbl;
        JLabel lbl1;
        JLabel lbl2;
        final JTextArea ta;
        JButton button;

        frame.getContentPane().add(lbl = new JLabel("Some Text"));
        frame.getContentPane().add(lbl1 = new JLabel("Some Text"));
        frame.getContentPane().add(lbl2 = new JLabel("Some Text"));
        frame.getContentPane().add(ta = new JTextArea());
        frame.getContentPane().add(button = new JButton());

        lbl.setFont(new Font("Arial", Font.PLAIN, 12));

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                // Months are zero-based as in Calendar.MONTH, so 2 opens March 2008.
                long[] ls = JCalendar.selectDate(frame, 2008, 2, 14);
                ta.setText("" + ls[0] + ":" + ls[1] + ":" + ls[2]);
            }
        });

        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                System.exit(0);
            }
        });

        frame.pack();
        frame.setVisible(true);
    }

}
