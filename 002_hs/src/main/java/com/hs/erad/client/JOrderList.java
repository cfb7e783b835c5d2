package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.erad.model.OrderStatus;

import java.awt.Point;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

public class JOrderList extends JList implements OrderContainer {

	private static final long serialVersionUID = 1L;

	// Controller of the schedule.
	private ScheduleController m_controller;
	
	// Registers this list with the controller.
	public JOrderList(ListModel orderlist, ScheduleController controller) {
		// The controller must not be null; it is told about this list during construction.
		super(orderlist);
		m_controller = controller;
		m_controller.setList(this);
	}
	
	/**
	 * The model must be a DefaultListModel. Unlike addOrder(Order), this also selects the order
	 * and tells the controller it is unscheduled. Always returns true.
	 */
	public boolean addOrder(Order order, boolean move) {
		// Obtain the order tray model.
		DefaultListModel model = (DefaultListModel)getModel();
		
		// Add the order to the order panel.
		order.setStatus(OrderStatus.ORDERED);
		model.addElement(order);
		
		// Select the order in the order panel.
		setSelectedValue(order, true);
		
		// Tell the controller that the order is no longer scheduled.
		m_controller.unscheduleOrder(order, "");
      
		// Added at least one order, return true.
		return true;
	}
	
	public boolean addOrder(Order order) {
		// Obtain the order tray model.
		DefaultListModel model = (DefaultListModel)getModel();
		
		// Add the order to the order panel.
		order.setStatus(OrderStatus.ORDERED);
		model.addElement(order);
		
		// Added at least one order, return true.
		return true;
	}

	public Order getCurrentOrder() {
		return (Order)getSelectedValue();
	}
	
	public void removeOrder(Order order, boolean move) {
		DefaultListModel model = (DefaultListModel)getModel();
		model.removeElement(order);
	}

	public boolean canImport(Point point, Order order) {
		// Only orders whose status compares below COMPLETED may be dropped here.
		return order.getStatus().compareTo(OrderStatus.COMPLETED) < 0;
	}

	/**
	 * Dropping an order onto this same list is never accepted.
	 */
	public boolean canImportIntoItsef(Point point, Order order) {
		return false;
	}

	// No import area to update.
	public void updateImportArea(boolean on, Order order) {
		
	}
}
