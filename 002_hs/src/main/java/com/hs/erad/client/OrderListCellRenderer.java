/*
 * Draws each order in a list as a 2x2 grid of labels showing patient name, status, procedure and
 * scheduled start. The list reuses one renderer panel for every cell. getListCellRendererComponent
 * refills the labels and picks a background: the status colour from ScheduleGridRenderer, or a
 * configured colour when the cell is selected. paintComponent then paints that background as a
 * vertical gradient, and the labels are drawn on top of it.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.swingx.UIProperties;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Object responsible to showing order list cells.
 * 
 * 
 *
 */
public class OrderListCellRenderer extends JPanel implements ListCellRenderer {
  private static final long serialVersionUID = 1L;
  /**
   * Filled in GridLayout order: patient name, status, procedure, scheduled start.
   */
  JLabel[] m_labels = new JLabel[4];
		
  public OrderListCellRenderer() {
    setFont(UIProperties.getFont("orderlist.label.font"));
    setLayout(new GridLayout(2, 2));
    add(m_labels[0] = new JLabel());
    add(m_labels[1] = new JLabel());
    add(m_labels[2] = new JLabel());
    add(m_labels[3] = new JLabel());

		for(int i = 0; i < 4; i++)
		{
			// These fonts only last until the first render, which replaces them with the list's
			// font.
			m_labels[i].setFont(getFont());
			m_labels[i].setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
  }

  public Component getListCellRendererComponent(
		JList list,
		Object value,            // value to display
		int index,               // cell index
		boolean isSelected,      // is the cell selected
		boolean cellHasFocus)    // the list and the cell have the focus
	{

		// The same panel is returned for every cell, so each label is reset on every call,
		// including to empty text when a value is missing.
		setComponentOrientation(list.getComponentOrientation());
		Color fg = null;
		Order order = (Order)value;
		// The status colour is computed before the selection check but used as the background only
		// for unselected cells.
		Color bookGradColor = getColor(order.getStatus().getStatusCode());
		
		if (isSelected) {
			// Selected cells take the list's selection foreground and the configured selection
			// background.
			setForeground(fg == null ? list.getSelectionForeground() : fg);
			setBackground(UIProperties.getColor("orderlist.background.selected.color"));
		} else {
			setForeground(list.getForeground());
			setBackground(bookGradColor);
		}
		
		if(order.getPatient() != null)
			m_labels[0].setText(PatientNameFormatter.formatLong(order.getPatient().getPatientName()));
		else
			m_labels[0].setText("");
	    
		if(order.getStatus() != null)
			m_labels[1].setText(order.getStatus().toString());
		else
			m_labels[1].setText("");
		
		if(order.getProcedure() != null)
			m_labels[2].setText(order.getProcedure().toString());
		else
			m_labels[2].setText("");

		// The time label stays gray whether or not the cell is selected.
		m_labels[3].setForeground(Color.GRAY);
		// A start time of exactly 0 leaves the label empty.
		if(order.getScheduledStartTime() != 0)
			m_labels[3].setText(DateTimeUtilities.formatHumanReadableDateTime(order.getScheduledStartTime()));
		else
			m_labels[3].setText("");

		setEnabled(list.isEnabled());
		setFont(list.getFont());

		m_labels[0].setFont(list.getFont());
		m_labels[1].setFont(list.getFont());
		m_labels[2].setFont(list.getFont());
		m_labels[3].setFont(list.getFont());

		setBorder(BorderFactory.createRaisedBevelBorder());

		return this;
	}

	protected void paintComponent(Graphics g)
	{
		// Forcing opacity makes super paint the plain background before the gradient covers it.
		setOpaque(true);
		super.paintComponent(g);

		Graphics2D g2d = (Graphics2D)g;
		java.awt.RenderingHints rh = new java.awt.RenderingHints(
		    java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION,
		    java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY
		);
		rh.put(
		    java.awt.RenderingHints.KEY_ANTIALIASING,
		    java.awt.RenderingHints.VALUE_ANTIALIAS_ON
		);
		g2d.setRenderingHints(rh);

		// Worked example: the top edge gets the background's brighter() colour and fades to the
		// plain background at the bottom edge; Swing paints the labels after this method, so the
		// text stays visible.
		Color from = getBackground();
		Color to = from.brighter();
		GradientPaint gradientPaint = new GradientPaint(0, 0, to, 0, getHeight(), from);
		g2d.setPaint(gradientPaint);
		g2d.fillRect(0, 0, getWidth(), getHeight());
	}

	public Color getColor(Integer statusCode)
	{					
		// getColor and getColor2 both pass false to ScheduleGridRenderer; getColor returns the
		// start gradient colour, which is used as the unselected cell background.
		return ScheduleGridRenderer.getStartGradientColor(statusCode, false);
	}
	
	public Color getColor2(Integer statusCode)
	{					
		return ScheduleGridRenderer.getEndGradientColor(statusCode, false);
	}
}
