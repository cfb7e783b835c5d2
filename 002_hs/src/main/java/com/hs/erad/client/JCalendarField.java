/*
 * Shows a read-only text field next to a "..." button that opens a JCalendar date picker, so the
 * date can change only through the picker. The chosen year, month and day are kept in fields.
 * setTextValue turns them into two strings: an internal form from DateTimeUtilities.formatDate,
 * returned by getInternalDate, and a readable form shown in the field. The date starts at the
 * calendar's current day, and main opens a demo frame holding one field.
 */
package com.hs.erad.client;

import com.hs.swingx.calendar.JCalendar;
import com.hs.util.DateTimeUtilities;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Simple text field coupled with a button showing a JCalendar
 */
public class JCalendarField extends JPanel
{
    private static final long serialVersionUID = 1L;
    JCalendar calendar;
    JTextField textfield;
    
    JButton button;
    
    /**
     * Rebuilt by setTextValue together with the displayed text, so both strings describe the same
     * day.
     */
    String internalDate;
    
    int day;
    int month;
    int year;
    
    public JCalendarField()
    {
        initGUI();
    }
    
    private void initGUI()
    {
        this.setLayout(new BorderLayout(2,2));
        textfield = new JTextField();
        button = new JButton("...");
        button.setMargin(new Insets(1, 1, 1, 1));
        calendar = new JCalendar(Locale.getDefault());
        
        this.add(textfield, BorderLayout.CENTER);
        this.add(button, BorderLayout.EAST);
        
        textfield.setEditable(false);
        // The starting date comes from the JCalendar instance created above.
        day = calendar.getDay();
        month = calendar.getMonth();
        year = calendar.getYear();
        
        System.out.println("" + day + " " + month + " " + year);
        
        button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                // selectDate returns the year, month and day at indices 0, 1 and 2; a first
                // element of zero or less counts as no selection and leaves the current date
                // unchanged.
                long[] date = JCalendar.selectDate(JCalendarField.this, year, month, day);
                
                if(date[0] > 0)
                {
                    day = (int)date[2];
                    month = (int)date[1];
                    year = (int)date[0];
                    
                    setTextValue();
                }
            }
            
        });
        
        // Fills both strings before any selection, so getInternalDate does not return null after
        // construction.
        setTextValue();
    }
    
    public String getText() { return textfield.getText(); }
    public String getInternalDate() { return internalDate; }
    
    void setTextValue()
    {
        internalDate = DateTimeUtilities.formatDate(year, month, day);
        textfield.setText(DateTimeUtilities.formatHumanReadableDate(year, month, day));
    }

    public static void main(String[] args)
    {
        JFrame.setDefaultLookAndFeelDecorated(true);
        JFrame frame = new JFrame();
        frame.getContentPane().add(new JCalendarField());
        
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent event)
            {
                // Closing the demo window ends the JVM.
                System.exit(0);
            }
            
        });
        
        frame.pack();
        frame.setVisible(true);
        
    }

}
