/*
 * Wraps one Order for AWT data transfer, offering it in exactly one flavor, the one
 * OrderDataFlavor.getDataFlavor() returns, and handing back that same Order when asked.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An Order being dragged, in the {@link OrderDataFlavor}.
 */
public class OrderTransferable implements Transferable {

	private final Order m_order;

	public OrderTransferable(Order order) {
		m_order = order;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { OrderDataFlavor.getDataFlavor() };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return OrderDataFlavor.getDataFlavor().equals(flavor);
	}

	/**
	 * Any other flavor, null included, fails the equals check and throws; a match returns the
	 * stored Order itself.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return m_order;
	}
}
