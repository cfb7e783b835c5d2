/*
 * Draws order shapes on a JGrid and acts as an OrderContainer for drag and drop, handing adds,
 * removals and import checks to its ScheduleController, which must be set before these are used.
 * The shapes live in one list that every revalidate sorts by ShapeOrderStartTimeComparator before
 * each shape recomputes its bounds. The grid tracks one selected, one hovered and one dragged
 * shape and mirrors each onto that shape's own flag; the hovered shape's order supplies the
 * tooltip. A 70 ms Swing timer advances an animation offset, then revalidates and repaints on
 * every tick.
 */
package com.hs.erad.client;

import com.hs.erad.model.Order;
import com.hs.erad.model.ShapeOrderStartTimeComparator;
import com.hs.swingx.JGrid;
import com.hs.swingx.grid.GridModel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Timer;
import javax.swing.ToolTipManager;

public class ScheduleGrid extends JGrid implements OrderContainer {

	/**
	 * Result of getIntersection: how many other shapes overlap a shape, how many of those come
	 * before it in the sorted list, and its horizontal distance from the last earlier one.
	 */
	public class Intersection {

		private final int m_icount;

		private final int m_iindex;

		private final int m_ipreviousIndex;

		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + m_icount;
			result = PRIME * result + m_iindex;
			result = PRIME * result + m_ipreviousIndex;
			return result;
		}

		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}

			final Intersection other = (Intersection) obj;
			if (m_icount != other.m_icount) {
				return false;
			}

			if (m_iindex != other.m_iindex) {
				return false;
			}

			if (m_ipreviousIndex != other.m_ipreviousIndex) {
				return false;
			}

			return true;
		}

		public Intersection(final int icount, final int iindex,
			final int previousIndex) {
			m_icount = icount;
			m_iindex = iindex;
			m_ipreviousIndex = previousIndex;
		}

		public String toString() {
			return "Intersection[Count: " + m_icount + "; Index: " + m_iindex
				+ "; Previous: " + m_ipreviousIndex + "]";
		}

		public int getCount() {
			return m_icount;
		}

		public int getIndex() {
			return m_iindex;
		}

		public int getPreviousIndex() {
			return m_ipreviousIndex;
		}
	}

	private static final long serialVersionUID = 1L;

	public static final int SENSIBLE_AREA_SIZE = 8;

	private ScheduleController m_controller;

	Point m_dragLocation;

	private final List<OrderShape> m_components = new ArrayList<OrderShape>();

	ShapeOrderStartTimeComparator m_comparator = new ShapeOrderStartTimeComparator();

	private OrderShape m_selectedShape = null;

	private OrderShape m_overShape = null;

	private OrderShape m_draggedShape = null;

	float m_foffset;

	protected ToolTipManager m_toolTipManager;

	private Dimension _indicatorDimension;

	public ScheduleGrid(GridModel gridModel) {
		super(gridModel);

		m_toolTipManager = ToolTipManager.sharedInstance();
		m_toolTipManager.setEnabled(true);

		m_toolTipManager.setInitialDelay(100);
		m_toolTipManager.setReshowDelay(100);
		m_toolTipManager.setDismissDelay(1000 * 60);
		m_toolTipManager.setLightWeightPopupEnabled(true);
		m_toolTipManager.registerComponent(this);
		this.setToolTipText("");

		timer.start();
	}

	public Point getToolTipLocation(MouseEvent event) {
		return new Point(event.getX() + 5, event.getY() + 5);
	}

	protected ScheduleController getController() {
		return m_controller;
	}

	protected void setController(ScheduleController controller) {
		m_controller = controller;
	}

	/**
	 * Always reports success; whether the add is a move within this grid is passed on to the
	 * controller.
	 */
	public boolean addOrder(Order currentOrder, boolean move) {
		m_controller.addOrder(currentOrder, move);
		return true;
	}

	public Order getCurrentOrder() {
		if (m_selectedShape != null) {
			return m_selectedShape.getOrder();
		} else {
			return null;
		}
	}

	public void removeOrder(Order order, boolean move) {
		m_controller.removeOrder(order, move);
	}

	public Order getSelectedOrder() {
		return m_controller.getCurrentOrder();
	}

	/**
	 * The new shape also becomes the hovered shape, so its order's tooltip shows at once.
	 * Revalidating the grid re-sorts the list and recomputes every shape's bounds.
	 */
	public void addOrderShape(OrderShape shape, boolean select) {
		synchronized (m_components) {
			m_components.add(shape);
		}

		setOverShape(shape);

		if (select) {
			selectShape(shape);
		}

		shape.invalidate();
		revalidate();
		repaint();
	}

	public OrderShape getOrderShape(Order order) {
		for (OrderShape shape : m_components) {
			if (shape.getOrder().equals(order)) {
				return shape;
			}
		}

		return null;
	}

	public void addOrderShapes(Collection<OrderShape> shapes) {
		synchronized (m_components) {
			m_components.addAll(shapes);
		}
		revalidate();
		repaint();
	}

	/**
	 * The previous selection is found again among the new shapes by order equality, and the match
	 * is marked selected; if none matches, m_selectedShape stays as it was.
	 */
	public void setOrderShapes(Collection<OrderShape> shapes) {
		final OrderShape selectedShape = m_selectedShape;

		synchronized (m_components) {
			m_components.clear();
			m_components.addAll(shapes);

			for (OrderShape orderShape : shapes) {
				if (orderShape.equals(selectedShape)) {
					orderShape.setSelected(true);

					m_selectedShape = orderShape;
				}
			}
		}

		revalidate();
		repaint();
	}

	public void removeOrderShape(OrderShape shape) {
		synchronized (m_components) {
			m_components.remove(shape);
		}
		revalidate();
		repaint();
	}

	public void removeOrderShapes(Collection<OrderShape> shapes) {
		synchronized (m_components) {
			m_components.removeAll(shapes);
		}
		revalidate();
		repaint();
	}

	private void revalidateShapes() {
		if (m_components != null) {
			synchronized (m_components) {
				for (OrderShape shape : m_components) {
					shape.invalidate();
					shape.revalidate();
				}
			}
		}
	}

	/**
	 * The list is sorted before the shapes recompute, so getIntersection and findShapeAt work in
	 * start-time order.
	 */
	public void revalidate() {
		super.revalidate();
		synchronized (m_components) {
			Collections.sort(m_components, m_comparator);
		}
		revalidateShapes();
	}

	/**
	 * Returns a rectangle as wide as the visible area, centred on a block of index.y columns that
	 * starts at column index.x times index.y. With index (2, 3), columns 100 wide and a visible
	 * width of 500: x = 600 - (500 - 300) / 2 = 500, which spans 500 to 1000 and is centred on
	 * 750, the middle of columns 6 to 8.
	 */
	public Rectangle getRectangleForColumn(Point index) {
		int w = getVisibleRect().width;
		int x = (index.x * index.y * getColumnWidth()) - (w - index.y * getColumnWidth()) / 2;
		return new Rectangle(x, 0, w, this.getHeight());
	}

	public List<OrderShape> getShapes() {
		return m_components;
	}

	protected boolean isInside(int xi, int yi, int xs, int ys, int width,
		int height) {
		return (xi >= xs && xi <= xs + width && yi >= ys && yi <= ys + height);
	}

	protected boolean isInResizeSensibleArea(OrderShape shape, Point p) {
		return isInResizeSensibleArea(shape, p.x, p.y);
	}

	/**
	 * The resize handles are 16 by 16 squares centred horizontally and straddling the top and
	 * bottom edges. For a shape at (100, 200) sized 80 by 60, startInd = 32, giving squares at
	 * (132, 192) and (132, 252).
	 */
	private boolean isInResizeSensibleArea(OrderShape shape, int x, int y) {
		boolean result = false;

		int indWidth = 16;
		int indHeight = 16;

		int sw = shape.width;
		int sh = shape.height;

		int startInd = (sw - indWidth) / 2;

		result |= isInside(x, y, shape.x + startInd, shape.y - indHeight / 2,
			indWidth, indHeight);
		result |= isInside(x, y, shape.x + startInd, shape.y + sh - indHeight
			/ 2, indWidth, indHeight);

		return result;
	}

	protected boolean isInTopResizeSensibleArea(final OrderShape shape,
		int x, int y) {
		int indWidth = 16;
		int indHeight = 16;
		int sw = shape.width;
		int startInd = (sw - indWidth) / 2;

		return isInside(x, y, shape.x + startInd, shape.y - indHeight / 2,
			indWidth, indHeight);
	}

	protected boolean isInBottomResizeSensibleArea(final OrderShape shape,
		int x, int y) {
		int indWidth = 16;
		int indHeight = 16;
		int sw = shape.width;
		int sh = shape.height;

		int startInd = (sw - indWidth) / 2;
		return isInside(x, y, shape.x + startInd, shape.y + sh - indHeight / 2,
			indWidth, indHeight);
	}

	protected Rectangle getTopIndicatorBounds(final OrderShape shape) {
		int indWidth = 16;
		int indHeight = 16;

		int sw = shape.width;

		int startInd = (sw - indWidth) / 2;
		return new Rectangle(shape.x + startInd, shape.y - indHeight / 2,
			indWidth, indHeight);
	}

	protected Rectangle getBottomIndicatorBounds(final OrderShape shape) {
		int indWidth = 16;
		int indHeight = 16;

		int sw = shape.width;
		int sh = shape.height;

		int startInd = (sw - indWidth) / 2;
		return new Rectangle(shape.x + startInd, shape.y + sh - indHeight / 2,
			indWidth, indHeight);
	}

	protected Dimension getIndicatorDimension() {
		if (_indicatorDimension == null) {
			_indicatorDimension = new Dimension(16, 16);
		}

		return _indicatorDimension;
	}

	/**
	 * A point hits a shape when it lies inside the shape or inside either handle, which reach 8
	 * pixels past the top and bottom edges; hits are returned in the list's sorted order.
	 */
	public List<OrderShape> findShapesAt(int x, int y) {
		List<OrderShape> result = new ArrayList<OrderShape>();
		synchronized (m_components) {
			for (OrderShape shape : m_components) {
				if (shape.contains(x, y)
					|| isInResizeSensibleArea(shape, x, y)) {
					result.add(shape);
				}
			}
		}
		return result;
	}

	public List<OrderShape> findShapesAt(Point p) {
		return findShapesAt(p.x, p.y);
	}

	/**
	 * The result is overwritten on each match, so the last matching shape in sorted order wins.
	 */
	public OrderShape findShapeAt(int x, int y) {
		OrderShape result = null;
		synchronized (m_components) {
			for (OrderShape shape : m_components) {
				if (shape.contains(x, y) || isInResizeSensibleArea(shape, x, y)) {
					result = shape;
				}
			}
		}
		return result;
	}

	public OrderShape findShapeAt(Point p) {
		return findShapeAt(p.x, p.y);
	}

	/**
	 * A null shape just clears the selection; the old flag is reset before the new one is set, so
	 * at most one shape stays marked.
	 */
	private void selectShape(OrderShape shape) {
		if (m_selectedShape != null) {
			m_selectedShape.setSelected(false);
		}

		m_selectedShape = shape;

		if (shape != null) {
			m_selectedShape.setSelected(true);
		}
	}

	public void setSelectedShape(OrderShape shape) {
		selectShape(shape);
		repaint();
	}

	public void setOverShape(OrderShape shape) {
		// Equality is by order, so a different shape object for the same order counts as already
		// hovered and nothing changes.
		if (m_overShape != null && m_overShape.equals(shape)) {
			return;
		}

		if (shape == null) {
			if (m_overShape != null) {
				m_overShape.setOver(false);
			}

			m_overShape = null;
			setToolTipText("");
		} else {
			if (m_overShape != null && !m_overShape.equals(shape)) {
				m_overShape.setOver(false);
			}

			m_overShape = shape;
			m_overShape.setOver(true);

			setToolTipText(m_overShape.getOrder().toFormattedString());
		}

		repaint();
	}

	public void setDraggedShape(OrderShape shape) {
		if (m_draggedShape != null) {
			m_draggedShape.setDragged(false);
		}

		m_draggedShape = shape;

		if (shape != null) {
			m_draggedShape.setDragged(true);
		}

		repaint();
	}

	public OrderShape getDraggedShape() {
		return m_draggedShape;
	}

	public OrderShape getSelectedShape() {
		return m_selectedShape;
	}

	public OrderShape getOverShape() {
		return m_overShape;
	}

	public boolean canImportIntoItsef(Point point, Order currentOrder) {
		return m_controller.canImport(point, currentOrder);
	}

	public void updateImportArea(boolean apply, Order currentOrder) {

	}

	public boolean canImport(Point point, Order currentOrder) {
		return m_controller.canImport(point, currentOrder);
	}

	/**
	 * Overlapping shapes before the given one raise the count and record the latest one's x. On
	 * reaching the shape itself, that count becomes the index and the x becomes a distance, 0 if
	 * nothing earlier overlapped; later overlaps only add to the count. Example: A at x 10 and B
	 * at x 40 overlap S at x 50, and C after S overlaps it too, giving count 3, index 2 and
	 * previous 10.
	 */
	public Intersection getIntersection(final OrderShape shape) {
		int iindex = 0;
		int iresultCount = 0;
		int ipreviousIndex = shape.x;
		boolean bextracted = false;

		for (OrderShape iterated : m_components) {
			if (!shape.equals(iterated)) {
				if (shape.intersects(iterated)) {
					++iresultCount;

					if (!bextracted) {
						ipreviousIndex = iterated.x;
					}
				}
			} else {
				iindex = iresultCount;
				bextracted = true;

				ipreviousIndex = shape.x - ipreviousIndex;
			}
		}

		return new Intersection(iresultCount, iindex, ipreviousIndex);
	}

	protected void setHandCursor() {
		setCursor(Cursor.HAND_CURSOR);
	}

	protected void setResizeCursor() {
		setCursor(Cursor.N_RESIZE_CURSOR);
	}

	protected void setMoveCursor() {
		setCursor(Cursor.MOVE_CURSOR);
	}

	protected void setDefaultCursor() {
		setCursor(Cursor.DEFAULT_CURSOR);
	}

	private void setCursor(int type) {
		setCursor(Cursor.getPredefinedCursor(type));
	}

	int delay = 70; // milliseconds
	/**
	 * Steps the offset 1, 2, up to 8, then back to 0 on the ninth tick, so one cycle takes about
	 * 630 ms; each tick also re-sorts and recomputes every shape through revalidate.
	 */
	ActionListener borderUpdater = new ActionListener() {
		public void actionPerformed(ActionEvent arg0) {
			m_foffset += 1.0f;
			if (m_foffset > 8.0f) {
				m_foffset = 0;
			}

			revalidate();
			repaint();
		}
	};
	Timer timer = new Timer(delay, borderUpdater);

	/**
	 * Restarts the animation when the grid is shown again after removeNotify stopped it.
	 */
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	// the border's animation stops while the grid is off the screen, as when its applet is replaced
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

}
