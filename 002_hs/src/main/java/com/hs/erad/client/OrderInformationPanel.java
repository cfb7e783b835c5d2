/*
 * Shows the details of one Order in a Swing panel. The constructor lays out the fields once
 * through initGUI. setOrder then fills them from the order, and null clears them back to the
 * initial state. The labeled fields are stacked above a notes area. A hidden label appears only
 * when the order carries exam time modifier minutes. The background and font overrides pass the
 * value to the direct child components.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.swingx.JLabeledTextArea;
import com.hs.swingx.JLabeledTextField;
import com.hs.swingx.PropertiesLayout;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Encapsulates order information panel.
 * 
 *
 */
public class OrderInformationPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  
  JLabeledTextField m_scheduledStart = new JLabeledTextField("Start:");
  JLabeledTextField m_scheduledEnd = new JLabeledTextField("End:");
  JLabeledTextField m_factStart = new JLabeledTextField("Start time:");
  JLabeledTextField m_factEnd = new JLabeledTextField("End time:");
  JLabeledTextField m_patient = new JLabeledTextField("Patient name:");
  JLabeledTextField m_modality = new JLabeledTextField("Device:");
  JLabeledTextField m_facility = new JLabeledTextField("Facility:");
  JLabeledTextField m_procedure = new JLabeledTextField("Procedure:");
  JLabeledTextField m_status = new JLabeledTextField("Status:");
  JLabeledTextField m_orderID = new JLabeledTextField("Accession No:");
  JLabeledTextArea m_notes = new JLabeledTextArea("Notes:");
  /**
   * Starts hidden and is shown by setOrder only when the order's ETM minutes are non-zero.
   */
  JLabel m_etmMessage = new JLabel("Exam time modifier applied");
  
  /**
   * Order currently on display; null before the first setOrder and after clear.
   */
  Order m_order;
  
  /**
   * Constructor
   * 
   * UI for order information
   */
  public OrderInformationPanel() 
  {
    initGUI();
  }
  
  protected void initGUI()
  {
		setLayout(new BorderLayout(0, 5)); //hz, vt
		// Anonymous subclass adds 5 pixels to the computed preferred height, leaving a bottom
		// margin between the field stack and the notes.
		JPanel info = new JPanel(new PropertiesLayout(1)) {
			private static final long serialVersionUID = 1L;
			public Dimension getPreferredSize()
			{
				Dimension dim = super.getPreferredSize();
				dim.height += 5;
				return dim;
			}
		};
		JPanel notesPanel = new JPanel(new BorderLayout(0, 0)); //hz, vt
		JPanel orderPanel = new JPanel(new GridLayout(1, 2, 3, 0)); // rows, colls, hgap, vgap
		// Accession number and status share the first row side by side, 3 pixels apart.
		orderPanel.add(m_orderID);
		orderPanel.add(m_status);
		info.add(orderPanel);
		info.add(m_patient);
		info.add(m_procedure);
		info.add(m_scheduledStart);
		info.add(m_scheduledEnd);
		info.add(m_modality);
		info.add(m_facility);
		info.add(m_etmMessage);
		m_etmMessage.setVisible(false);
		notesPanel.add(m_notes);
				
		// The field stack keeps its preferred height in the north area, while the notes area in
		// the centre takes all the remaining vertical space.
		this.add(info, BorderLayout.NORTH);
		this.add(notesPanel, BorderLayout.CENTER);
		
		// Each field and sub-panel gets the grey explicitly, since this panel's setBackground
		// override reaches only its direct children.
		Color background = new Color(204,204,204);
		m_orderID.setBackground(background);
		m_status.setBackground(background);
		m_patient.setBackground(background);
		m_procedure.setBackground(background);
		m_scheduledStart.setBackground(background);
		m_scheduledEnd.setBackground(background);
		m_modality.setBackground(background);
		m_facility.setBackground(background);
		m_notes.setBackground(background);
		orderPanel.setBackground(background);
		info.setBackground(background);
		notesPanel.setBackground(background);
  }
  
  /**
   * Nulls every field, including the fact times, and hides the modifier label, returning the panel
   * to its look after construction.
   */
  protected void clear()
  {
    m_order = null;
		m_orderID.setValue(null);
    m_status.setValue(null);
    m_patient.setValue(null);
    m_procedure.setValue(null);
    m_scheduledStart.setValue(null);
    m_scheduledEnd.setValue(null);
    m_modality.setValue(null);
    m_facility.setValue(null);
    m_factStart.setValue(null);
    m_factEnd.setValue(null);
    m_notes.setValue(null);
    m_etmMessage.setVisible(false);
  }
  
  public Order getOrder()
  {
    return m_order;
  }

	public void setOrder(Order order)
	{
		if (order == null)
		{
			clear();
			return;
		}
	  
		// Status, procedure, modality and facility are passed as objects, leaving their display
		// text to the field's setValue.
		m_order = order;
		// 1. Display all order information
		m_orderID.setValue(m_order.getAccessionNumber());
		m_status.setValue(m_order.getStatus());
		m_patient.setValue(PatientNameFormatter.formatLong(m_order.getPatient().getPatientName())); 
		m_procedure.setValue(m_order.getProcedure());
		// Scheduled times of zero or below show as empty text; the fact times below are blanked
		// only when exactly zero and otherwise use Date.toString rather than the human-readable
		// formatter.
		m_scheduledStart.setValue(m_order.getScheduledStartTime()<=0 ? "" : DateTimeUtilities.formatHumanReadableDateTime(m_order.getScheduledStartTime()));
		m_scheduledEnd.setValue(m_order.getScheduledEndTime()<=0 ? "" : DateTimeUtilities.formatHumanReadableDateTime(m_order.getScheduledEndTime()));
		m_modality.setValue(m_order.getModality());
		m_facility.setValue(m_order.getFacility());
		m_factStart.setValue(m_order.getFactStartTime()==0 ? "" : new Date(m_order.getFactStartTime()).toString());
		m_factEnd.setValue(m_order.getFactEndTime()==0 ? "" : new Date(m_order.getFactEndTime()).toString());
		m_notes.setValue(m_order.getNote());
		m_etmMessage.setVisible(m_order.getETMMinutes() != 0);

		// the above can throw NullPointerException
		// make sure you have all your fields in m_order filled
	}
  
  /**
   * {@inheritDoc}
   * 
   */
  public void setBackground(Color c)
  {
	// Applies the colour to the direct children before this panel itself; deeper components get it
	// only if those children pass it on.
	int l = getComponentCount();
	for(int i = 0; i < l; i++)
	{
		getComponent(i).setBackground(c);
	}
	super.setBackground(c);
  }
  
  /**
   * {@inheritDoc}
   * 
   */
  public void setFont(Font c)
  {
	// Fonts spread the same way as backgrounds: direct children first, then this panel.
	int l = getComponentCount();
	for(int i = 0; i < l; i++)
	{
		getComponent(i).setFont(c);
	}
	super.setFont(c);
  }
  
}
