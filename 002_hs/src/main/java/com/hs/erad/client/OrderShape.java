/*
 * Represents one order on screen as a rectangle whose own x, y, width and height are the drawn
 * bounds, next to a separate logical bounds rectangle. A BoundsManager fills in the drawn bounds
 * through calculateBounds(this), and the shape caches that result behind a valid flag: invalidate
 * followed by revalidate forces a recomputation, while repeated revalidate calls do nothing. The
 * selection, hover, drag, modified and unavailable flags are plain state set by whoever displays
 * the shape. Equality and hashing depend only on the order.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;

import java.awt.Rectangle;

public class OrderShape extends Rectangle {

	private static final long serialVersionUID = 1L;
	private BoundsManager m_boundsManager;
	private Order m_order;
	private boolean m_bmodified;
	private boolean m_bunavaiable;
	private Rectangle m_modelBounds;
	/**
	 * Cleared by construction, setOrder and invalidate, and set again only by revalidate after the
	 * bounds manager has run.
	 */
	private boolean m_bvalid;
	private boolean m_bselected;

	private boolean m_bdragged;

	private boolean m_bover;

	public OrderShape(Order order, BoundsManager manager) {
		this(order, manager, false);
	}

	public OrderShape(Order order, BoundsManager manager, boolean modified) {
		m_order = order;
		m_boundsManager = manager;
		m_modelBounds = new Rectangle();
		m_bselected = false;
		m_bdragged = false;
		m_bmodified = modified;
		m_bvalid = false;
		m_bunavaiable = false;
	}

	public BoundsManager getBoundsManager() {
		return m_boundsManager;
	}

	private boolean wasDebugged = false;

	public void revalidate() {
		if (!m_bvalid) {
			m_boundsManager.calculateBounds(this);
			m_bvalid = true;
			if (!wasDebugged) {
				wasDebugged = true;
			}
		}
	}

	/**
	 * Recomputes at once with the new manager, unlike setOrder, which only marks the bounds stale
	 * until the next revalidate.
	 */
	public void setBoundsManager(BoundsManager manager) {
		m_boundsManager = manager;
		invalidate();
		revalidate();
	}

	public Order getOrder() {
		return m_order;
	}

	public void setOrder(Order order) {
		m_order = order;
		invalidate();
	}

	public Rectangle getLogicalBounds() {
		return m_modelBounds;
	}

	public void setLogicalBounds(Rectangle modelBounds) {
		m_modelBounds = modelBounds;
	}

	public String toString() {
		return getBounds() + " " + getLogicalBounds() + " " + getOrder();
	}

	boolean isModified() {
		return m_bmodified;
	}

	void setModified(boolean b) {
		m_bmodified = b;
	}

	public boolean isValid() {
		return m_bvalid;
	}

	public void invalidate() {
		m_bvalid = false;
	}

	public boolean isDragged() {
		return m_bdragged;
	}

	public void setDragged(boolean bdragged) {
		m_bdragged = bdragged;
	}

	public boolean isSelected() {
		return m_bselected;
	}

	public boolean isMouseOver() {
		return m_bover;
	}

	public void setSelected(boolean bselected) {
		m_bselected = bselected;
	}

	public void setOver(boolean bover) {
		m_bover = bover;
	}

	/**
	 * Uses only the order, matching equals, so shapes for the same order hash alike whatever their
	 * geometry.
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (null == m_order ? 0 : m_order.hashCode());
		return result;
	}

	/**
	 * Two distinct shapes holding equal orders compare equal, and ScheduleGrid relies on this to
	 * carry a selection across a list replacement.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (null == obj) {
			return false;
		}

		final OrderShape other = (OrderShape) obj;
		if (m_order == null) {
			if (other.m_order != null) {
				return false;
			}
		} else if (!m_order.equals(other.m_order)) {
			return false;
		}
		return true;
	}

	public boolean isUnavaiable() {
		return m_bunavaiable;
	}

	public void setUnavaiable(boolean b) {
		m_bunavaiable = b;
	}
}
