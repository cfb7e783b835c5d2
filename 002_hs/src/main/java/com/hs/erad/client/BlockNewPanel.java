/*
 * Dialog that collects the settings for a new block: a date range, start and end times in HHMM, a
 * repeat mode, the overwrite and unschedule flags, a note and one or more exams. It turns these
 * into a key-value map. The caller passes the exam list to the constructor and shows the dialog;
 * once the dialog hides, the caller reads m_success and getData. The Create button runs check()
 * and only when that passes runs fill() and hides the dialog; Cancel and the window close button
 * just hide it. The mode combo box drives setMode, which relabels the date fields and hides the
 * end date for single-day blocks.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BlockNewPanel extends JDialog
{
  private static final long serialVersionUID = 1L;
  JTextField m_blockStartTime;
  JTextField m_blockEndTime;
  /**
   * The calendar fields are read two ways: getText for the non-blank test in check, and
   * getInternalDate for the value fill stores.
   */
  JCalendarField m_dayStart;
  JCalendarField m_dayEnd;
  JComboBox m_blockMode;
  JCheckBox m_isOverwrite;
  JCheckBox m_isUnschedule;
  JList m_examsList;
  JLabel m_startLabel;
  JLabel m_endLabel;
  JTextField m_notes;

  JButton m_createButton;
  JButton m_cancelButton;

  List<Exam> m_exams;
  /**
   * Written by fill() and returned as is by getData; keys stay between Create presses, and
   * devprocID is removed when no exam is selected.
   */
  private final Map<String,Object> m_data = new HashMap<String,Object>();
  /**
   * Holds the result of the most recent check(), so it stays false if the dialog is cancelled or
   * closed before any Create press.
   */
  public boolean m_success = false;
  
  private static final String DAYLABEL = "Date:";
  private static final String FIRSTDAYLABEL = "First day:";
  private static final String ENDOFPERIOD = "End of period:";
  private static final String LASTDAYLABEL = "Last day:";
  
  /**
   * All components are built before createGUI, which lays them out and wires listeners; m_exams
   * must be set first because createGUI sorts it into the list.
   */
  public BlockNewPanel(List<Exam> exams)
  {
    m_blockStartTime = new JTextField();
    m_blockEndTime = new JTextField();
    m_dayStart = new JCalendarField();
    m_dayEnd = new JCalendarField();
    m_blockMode = new JComboBox();
    m_isOverwrite = new JCheckBox("Overwrite"); 
    m_isUnschedule = new JCheckBox("Should unschedule");
    m_examsList = new JList();
    m_notes = new JTextField();
    
    m_createButton = new JButton("Create");
    m_cancelButton = new JButton("Cancel");

    m_exams = exams;
    createGUI();
    // Closing the window only hides the dialog, exactly like Cancel, leaving m_success and the map
    // as they were.
    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        setVisible(false);
      }
    });
  }
  
  /**
   * "once" shows a single Date field and hides the end day; "daily" labels the end as Last day,
   * and any other mode (weekly, biweekly) as End of period. This changes labels and visibility
   * only; fill decides which date is stored.
   */
  void setMode(String mode)
  {
    if ("once".equals(mode))
    {
      m_startLabel.setText(DAYLABEL);
      m_endLabel.setText("");
      m_dayEnd.setVisible(false);
    }
    else
    {
      m_startLabel.setText(FIRSTDAYLABEL);
      m_endLabel.setText("daily".equals(mode) ? LASTDAYLABEL : ENDOFPERIOD);
      m_dayEnd.setVisible(true);
    }
  }
  
  /**
   * Sorts case-insensitively by toString through a TreeSet, so toString values "mr" and "CT" come
   * out as "CT", "mr". Because the comparator defines equality, exams whose toString differ only
   * by case are kept once, the first one added.
   */
  Exam[] sortExams(List<Exam> exams)
  {
    TreeSet ts = new TreeSet(new Comparator<Exam>() { 
      public int compare(Exam o1, Exam o2) { 
        return o1.toString().compareToIgnoreCase(o2.toString()); 
      } 
    }); 
    ts.addAll(exams);
    return (Exam[]) ts.toArray(new Exam[0]);
  }
  
  /**
   * Builds a vertical form of paired label and field rows above a button bar, then wires
   * listeners; the mode listener and default mode are set last so the labels end in the once
   * layout.
   */
  private void createGUI()
  {
    JPanel p2 = new JPanel();
    p2.setLayout(new BorderLayout());
    p2.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    JPanel c = new JPanel();
    JPanel b = new JPanel();
    p2.add(c, BorderLayout.CENTER);
    p2.add(b, BorderLayout.SOUTH);
    this.add(p2);
    
    c.setLayout(new BoxLayout(c,BoxLayout.Y_AXIS));
    c.add(new JLabel("Mode:"));
    c.add(m_blockMode);
    {
      // Each row is a two-column grid, so the start and end controls sit side by side with a 5
      // pixel gap.
      JPanel tmp = new JPanel(new GridLayout(1,2,5,0));
      m_startLabel = new JLabel(FIRSTDAYLABEL);
      tmp.add(m_startLabel);
      m_endLabel = new JLabel(LASTDAYLABEL);
      tmp.add(m_endLabel);
      c.add(tmp);
    }
    {
      JPanel tmp = new JPanel(new GridLayout(1,2,5,0));
      tmp.add(m_dayStart);
      tmp.add(m_dayEnd);
      c.add(tmp);
    }
    {
      JPanel tmp = new JPanel(new GridLayout(1,2,5,0));
      tmp.add(new JLabel("Start time (HHMM):"));
      tmp.add(new JLabel("End time (HHMM):"));
      c.add(tmp);
    }
    {
      JPanel tmp = new JPanel(new GridLayout(1,2,5,0));
      tmp.add(m_blockStartTime);
      tmp.add(m_blockEndTime);
      c.add(tmp);
    }
    
    c.add(m_isOverwrite);
    // Unschedule can only be ticked while overwrite is ticked; fill also ANDs the two, so an
    // unschedule tick left over after clearing overwrite is not stored.
    m_isOverwrite.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        m_isUnschedule.setEnabled(m_isOverwrite.isSelected());
      }
    });
    c.add(m_isUnschedule);
    // Starts disabled to match the initially unticked overwrite box.
    m_isUnschedule.setEnabled(false);
    
    c.add(new JLabel("Device:"));
    m_examsList.setVisibleRowCount(3);
    c.add(new JScrollPane(m_examsList));

    c.add(new JLabel("Note"));
    c.add(m_notes);
    
    // BoxLayout aligns children by alignmentX, so every child is set to left alignment to give
    // labels and fields one common left edge.
    Component[] cs = c.getComponents();
    for(Component ic : cs)
    	if(ic instanceof JComponent) ((JComponent)ic).setAlignmentX(Component.LEFT_ALIGNMENT);

    String[] items = { "once", "daily", "weekly", "biweekly" };
    m_blockMode.setModel( new DefaultComboBoxModel(items) );
    // The list holds the Exam objects themselves, shown via toString, which lets getSelectedExams
    // cast them back.
    m_examsList.setListData(sortExams(m_exams));
    
    b.add(m_createButton);
    b.add(m_cancelButton);
    m_cancelButton.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    } );
    m_createButton.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Invalid input keeps the dialog open with no message.
        if (check())
        {
          fill();
          setVisible(false);
        }
      }
    } );
    m_blockMode.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        final String selected = (String) m_blockMode.getSelectedItem();
        setMode(selected);
      }
    } );
    // setMode is also called directly, so the labels, created with the range texts, switch to the
    // once layout whether or not the selection fires the listener.
    m_blockMode.setSelectedIndex(0);
    setMode("once");
  }
  
  /**
   * Returns null rather than an empty list when nothing is selected; check and fill both test for
   * that null.
   */
  private List<Exam> getSelectedExams() {
    Object[] selected = m_examsList.getSelectedValues();
    
    if (selected.length > 0)
    {
      List<Exam> list = new ArrayList<Exam>();
      
      for( Object item : selected )
      {
        list.add((Exam)item);
      }
      return list;
    }
    
    return null;
  }
  
  /**
   * Requires non-blank start and end dates and times plus at least one selected exam, whatever the
   * mode. Times are not parsed, so any non-blank text passes, and &= evaluates every condition.
   */
  boolean check()
  {
    boolean success = true;
    
    success &= m_dayStart.getText().trim().length()>0;
    success &= m_blockStartTime.getText().trim().length()>0;
    success &= m_dayEnd.getText().trim().length()>0;
    success &= m_blockEndTime.getText().trim().length()>0;
    success &= getSelectedExams() != null;

    m_success = success;
    
    return success;
  }
  
  /**
   * Expects check() to have passed. Dates come from getInternalDate, and times get "00" appended
   * as seconds, so a start of "0930" is stored as "093000".
   */
  void fill()
  {
    List<Exam> selectedExams = getSelectedExams();
    final String mode = (String) m_blockMode.getSelectedItem();
    
    m_data.put("startdate", m_dayStart.getInternalDate().trim() );
    // A single-day block stores its start date as the end date, ignoring the hidden end field.
    if ("once".equals(mode))
    {
      m_data.put("enddate", m_dayStart.getInternalDate().trim() );
    }
    else
    {
      m_data.put("enddate", m_dayEnd.getInternalDate().trim() );
    }
    m_data.put("starttime", m_blockStartTime.getText().trim() + "00" );
    m_data.put("endtime", m_blockEndTime.getText().trim() + "00" );
    m_data.put("mode", mode );
    // Every block created here gets blockDay 0.
    m_data.put("blockDay", new Integer(0) );
    if (selectedExams != null)
    {
      List<String> list = new ArrayList<String>();
      // Stores exam IDs, not Exam objects, under devprocID.
      for(Exam exam : selectedExams)
        list.add(exam.getID());
      m_data.put("devprocID", list);
    }
    else
    {
      m_data.remove("devprocID");
    }
    
    m_data.put("isOverwrite", m_isOverwrite.isSelected());
    m_data.put("isUnschedule", m_isOverwrite.isSelected() && m_isUnschedule.isSelected());
    m_data.put("note", m_notes.getText().trim());
  }
  
  /**
   * Applies the colour to child components as well as to the dialog itself; setFont below does the
   * same for fonts.
   */
  @Override
  public void setBackground(Color c)
  {
    int cmp_count = this.getContentPane().getComponentCount();
    for( int i=0; i<cmp_count; i++)
      getComponent(i).setBackground(c);
    super.setBackground(c);
  }
  
  @Override
  public void setFont(Font font)
  {
    int cmp_count = this.getContentPane().getComponentCount();
    for( int i=0; i<cmp_count; i++)
      getComponent(i).setFont(font);
    super.setFont(font);
  }
  
  /**
   * Returns the live map, not a copy, so a later fill changes what the caller holds.
   */
  public Map<String,Object> getData()
  {
    return m_data;
  }
  
  // debug purpose
  public static void main(String[] args)
  {
    // Each button click builds a fresh dialog from DBModel's blockable exams and shows it
    // application-modal, so setVisible blocks until the dialog hides.
    final JFrame f = new JFrame();
    JFrame.setDefaultLookAndFeelDecorated(true);
    JButton b = new JButton();
    f.getContentPane().add(b);
    
    b.addActionListener( new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        BlockNewPanel bnp = new BlockNewPanel(DBModel.getInstance().getBlockableExamsList());
        bnp.setTitle("Create block");
        bnp.setBackground( new Color(0xcccccc) );
        bnp.setFont( new Font("Tahoma", Font.BOLD, 11));
        bnp.pack();
        bnp.setModalityType(ModalityType.APPLICATION_MODAL);
        bnp.setLocationRelativeTo(f);
        bnp.setVisible(true);
      }
    });
    
    f.addWindowListener( new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        // Closing the test frame ends the process.
        System.exit(0);
      }
    } );
    
    f.pack();
    f.setVisible(true);
  }
}
