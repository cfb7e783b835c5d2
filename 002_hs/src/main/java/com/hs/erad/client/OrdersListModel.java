/*
 * Swing list model of orders; addOrders appends each element in the collection's iteration order
 * after any existing entries.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListModel;

public class OrdersListModel extends DefaultListModel {

	private static final long serialVersionUID = 1L;

	void addOrders(Collection<Order> collection) {
		Iterator<Order> it = collection.iterator();
		while (it.hasNext()) {
			addElement(it.next());
		}
	}

}
