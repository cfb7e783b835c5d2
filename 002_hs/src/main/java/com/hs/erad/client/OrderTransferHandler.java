/*
 * Moves orders between OrderContainer components by drag and drop, allowing only the move action.
 * createTransferable records the source component and its current order in this handler's fields.
 * canImport and importData read the order from those fields rather than from the Transferable, and
 * they compare source with target to choose the same-component or cross-component path. exportDone
 * then removes the order from the source and clears the source reference.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class OrderTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;
	DataFlavor orderFlavor = OrderDataFlavor.getDataFlavor();

	OrderContainer source;
	boolean shouldRemove;

	Order transferringOrder;

	protected Transferable createTransferable(JComponent c) {
		source = (OrderContainer) c;
		shouldRemove = true;
		transferringOrder = source.getCurrentOrder();
		return new OrderTransferable(transferringOrder);
	}

	public int getSourceActions(JComponent c) {
		return TransferHandler.MOVE;
	}

	protected void exportDone(JComponent c, Transferable data, int action) {
		if ((shouldRemove) && (action == MOVE)) {
			OrderContainer target = (OrderContainer) c;

			// The second argument tells the source whether the drop landed on itself.
			source.removeOrder(transferringOrder, source == target);
		}
		source = null;
	}

	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		OrderContainer target = (OrderContainer) c;
		for (int i = 0; i < flavors.length; i++) {
			if (orderFlavor.equals(flavors[i])) {
				// Called on every check, with true only when the target differs from the source; a
				// drag with no recorded source also counts as different.
				target.updateImportArea(source != target,
						transferringOrder);
				if (source != target) {
					return target.canImport(c.getMousePosition(),
							transferringOrder);
				} else {
					return target.canImportIntoItsef(
							c.getMousePosition(), transferringOrder);
				}
			}
		}
		return false;
	}

	public boolean importData(JComponent c, Transferable t) {
		if (canImport(c, t.getTransferDataFlavors())) {
			OrderContainer target = (OrderContainer) c;

			if (source == target) {
				return target.addOrder(transferringOrder, true);
			} else {
				return target.addOrder(transferringOrder, false);
			}
		}
		return false;
	}

}
