/*
 * Renders every tree row with one shared TristateCheckBox, refilled on each call with the node's
 * text, its check state, the tree's font, and the look-and-feel's selection or plain text colour.
 */
package com.hs.swingx.table;

import com.hs.util.TristateCheckBox;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Draws a {@link CheckNode} as a three state check box with the node's name.
 */
public class CheckRenderer implements TreeCellRenderer {

	private final TristateCheckBox m_check = new TristateCheckBox();

	public CheckRenderer() {
		m_check.setOpaque(false);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		// Every node the tree renders must be a CheckNode, or this cast throws ClassCastException;
		// a null user object shows as empty text.
		CheckNode node = (CheckNode) value;
		Object userObject = node.getUserObject();

		m_check.setText(userObject == null ? "" : userObject.toString());
		m_check.setState(node.getState(), false, false);
		m_check.setFont(tree.getFont());
		m_check.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
		return m_check;
	}
}
