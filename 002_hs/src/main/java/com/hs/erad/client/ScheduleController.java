/*
 * Connects a schedule grid, its grid model, the shared DBModel and a server updater so that orders
 * can be shown, moved, resized, unscheduled and dropped in from an order list. Pixel positions on
 * the grid are turned into logical positions: x becomes a column index and y a count of the
 * model's minute divisions. Logical positions are then snapped to m_isnapSize and turned into
 * date-times through the model before changes go to the updater. Mouse input on the grid and the
 * list goes to one inner drag controller, which moves between the modes "none", "drag", "resize"
 * and "move" and acts on release. Server results are merged into DBModel, and modelChanged
 * rebuilds the grid's shapes from it.
 */
package com.hs.erad.client;

import com.hs.erad.model.Exam;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Procedure;
import com.hs.swingx.JGrid;
import com.hs.swingx.ResizablePanel;
import com.hs.swingx.SnapProvider;
import com.hs.swingx.event.DateSelectionEvent;
import com.hs.swingx.event.DateSelectionListener;
import com.hs.swingx.event.GridModelEvent;
import com.hs.swingx.event.GridModelListener;
import com.hs.swingx.event.LocaleChangeEvent;
import com.hs.swingx.event.RescheduleEvent;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Most methods use m_grid, m_model, m_updater and m_parentPanel without null checks, so all four
 * must be set through their setters before the grid gets mouse events or server results arrive.
 */
public class ScheduleController implements GridModelListener, ResultListener,
        DateSelectionListener, BoundsManager, DBModelListener, ChangeListener,
        WarningsListener {

	public static final String PATIENT_SEARCH_CMD = "PATIENT_SEARCH";

	public static final String PATIENT_NEW_ORDER_CMD = "PATIENT_NEW_ORDER";

	public static final String PATIENT_ALL_ORDERS_CMD = "PATIENT_ALL_ORDERS";

	public static final String UPDATE_ORDER_CMD = "UPDATE_ORDER";

	/**
	 * Lower bound applied to m_isnapSize by setSnapToGrid, and the minimum height reported by the
	 * snap provider.
	 */
	private static final int MINIMAL_SNAP_SIZE = 5;

	/**
	 * Null until setUpdater is called; action handling, result handling and popup building check
	 * for null and do nothing, or return empty menus, while it is unset.
	 */
	ScheduleModelUpdater m_updater;

	ClientGUIPanel m_parentPanel;

	ScheduleGrid m_grid;

	ScheduleGridModel m_model;

	/**
	 * Only ever cleared here, by removeOrder when the removed order equals it.
	 */
	private Order m_currentOrder;

	/**
	 * Snap step in logical y units; every conversion of a y position to a date-time passes it to
	 * the model.
	 */
	int m_isnapSize = ScheduleController.MINIMAL_SNAP_SIZE;

	/**
	 * Read by the snap provider's unschedule, which hides and detaches it and so needs it to be
	 * non-null at that point.
	 */
	ResizablePanel m_draggingPanel = null;

	private double m_dscaleX;

	private double m_dscaleY;

	/**
	 * Replaced with a new menu each time a popup is shown, so it always holds the most recently
	 * built menu.
	 */
	JPopupMenu m_menu;

	/**
	 * Order list that orders can be dragged from onto the grid; non-block orders that are
	 * unscheduled are added back to it.
	 */
	JOrderList m_list;

	/**
	 * Supplies the first popup menu in setGrid and implements the bounds rules used while a shape
	 * is moved or resized.
	 */
	SnappableShapeBoundsProvider m_snapProvider = new SnappableShapeBoundsProvider();

	/**
	 * The flag is not read; the snap size always comes from the communicator and is raised to at
	 * least MINIMAL_SNAP_SIZE, so a configured size of 3 becomes 5.
	 */
	public void setSnapToGrid(boolean b) {
		m_isnapSize = m_updater.m_communicator.getSnapSize();
		if (m_isnapSize < MINIMAL_SNAP_SIZE) {
			m_isnapSize = MINIMAL_SNAP_SIZE;
		}
	}

	public ScheduleGrid getGrid() {
		return m_grid;
	}

	public void setUpdater(ScheduleModelUpdater updater) {
		m_updater = updater;
	}

	public void setList(JOrderList list) {
		m_list = list;
	}

	/**
	 * @return true if operation was canceled, false otherwise
	 */
	@Override
    public boolean warn(java.util.List<String> warnings) {
		// The warning text previously stored for the same order is fetched before it is
		// overwritten, so the comparison below is against the earlier warning.
		String registeredWarning = DBModel.getRegisteredWarning(m_updater
		    .getLastActionOrderID());
		String newWarning = StringUtilities.join(warnings);
		// The new text is stored before the user answers, so a warning the user cancels is still
		// registered, and the same text arriving again for that order is resubmitted without a
		// dialog.
		DBModel.registerWarning(m_updater.getLastActionOrderID(), newWarning);
		System.out.println("Warnings registered: " + registeredWarning);
		// Returns false when the action was resubmitted and true when the user cancelled the
		// dialog.
		if (newWarning.equals(registeredWarning)) {
			System.out.println("SAME WARNING");
			m_updater.resubmitLastAction();
			return false;
		}
		else {
			// The dialog is parented on the root pane found by walking up from the grid.
			int ans = JOptionPane.showConfirmDialog(((RootPaneContainer) findContainer())
			    .getRootPane(), newWarning, "Please review warnings and confirm",
			    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (ans == JOptionPane.OK_OPTION) {
				m_updater.resubmitLastAction();
				return false;
			}
		}
		return true;
	}

	@Override
    public void error(java.util.List<String> errors) {
		// All error strings are joined into one message and shown over the window's glass pane.
		JOptionPane.showMessageDialog(((RootPaneContainer) findContainer())
		    .getGlassPane(), StringUtilities.join(errors),
		    "Operation failed", JOptionPane.ERROR_MESSAGE);
	}

	@Override
    public void error(String error) {
		JOptionPane.showMessageDialog(((RootPaneContainer) findContainer())
		    .getGlassPane(), error, "Operation failed", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Rejects null; assigning the same grid again does nothing, so listeners are never registered
	 * twice on one grid.
	 */
	public void setGrid(ScheduleGrid grid) {
		if (grid == null) {
			throw new IllegalArgumentException("Cannot set a null JGrid");
		}
		if (m_grid != grid) {
			ScheduleGrid oldGrid = m_grid;
			// The drag controller is moved from the old grid to the new one, so only the current
			// grid drives dragging and resizing.
			if (oldGrid != null) {
				oldGrid.removeMouseListener(orderDragController);
				oldGrid.removeMouseMotionListener(orderDragController);
				oldGrid.setController(null);
			}
			m_grid = grid;
			m_grid.addMouseListener(orderDragController);
			m_grid.addMouseMotionListener(orderDragController);
			m_grid.setController(this);
			m_grid.setCursor(Cursor.getDefaultCursor());

			// create popup
			m_menu = createPopup(m_snapProvider
			    .providePopupMenu(Context.EMPTY_CONTEXT));
			m_grid.add(m_menu);
		}
	}

	/**
	 * Builds a popup menu; null entries become separators.
	 */
	JPopupMenu createPopup(JMenuItem[] menuItems) {
		final JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] == null) {
				menu.addSeparator();
			}
			else {
				menu.add(menuItems[i]).addActionListener(orderDragController);
			}
		}
		return menu;
	}

	/**
	 * Rejects null; the parent panel receives order information and selection events from the drag
	 * controller.
	 */
	public void setParentPanel(ClientGUIPanel parent) {
		if (parent == null) {
			throw new IllegalArgumentException("Cannot set a null JGrid");
		}
		m_parentPanel = parent;
	}

	/**
	 * @return the model
	 */
	public ScheduleGridModel getModel() {
		return m_model;
	}

	/**
	 * @param model
	 *          the model to set
	 */
	public void setModel(ScheduleGridModel model) {
		// Rejects null; the controller is moved from the old model's listener list to the new
		// model so that only the current model triggers repaints.
		if (model == null) {
			throw new IllegalArgumentException("Cannot set a null ScheduleGridModel");
		}
		if (m_model != model) {
			if (m_model != null) {
				m_model.removeGridModelListener(this);
			}
			m_model = model;
			model.addGridModelListener(this);
		}
	}

	/**
	 * @see com.hs.swingx.event.GridModelListener#gridModelChanged(com.hs.swingx.event.GridModelEvent)
	 */
	@Override
    public void gridModelChanged(GridModelEvent event) {
		// Any model change lays out and repaints the whole grid.
		m_grid.revalidate();
		m_grid.repaint();
	}

	/**
	 * Walks up from the grid until it finds a RootPaneContainer; the grid must be inside such a
	 * window, or the walk reaches a null parent and fails.
	 */
	private Container findContainer() {
		Container container = m_grid;
		do {
			container = container.getParent();
		}
		while (!(container instanceof RootPaneContainer));
		return container;
	}

	/**
	 * Same walk as findContainer, stopping at the enclosing ClientGUIPanel; used to find the
	 * component under the pointer on release.
	 */
	Container findPanel() {
		Container container = m_grid;
		do {
			container = container.getParent();
		}
		while (!(container instanceof ClientGUIPanel));
		return container;
	}

	/**
	 * Forwards the mouse event to the glass pane of the enclosing root pane.
	 */
	public void dispatch(MouseEvent event) {
		// The glass pane is made visible and gets a copy of the event with the point converted
		// into its own coordinates; a press at (10, 10) on a grid placed at (200, 50) in the
		// window arrives at (210, 60), plus any offsets from parents in between.
		RootPaneContainer container = (RootPaneContainer) findContainer();
		Component glassPane = container.getGlassPane();
		if (glassPane != null) {
			glassPane.setVisible(true);
			Point point = event.getPoint();
			Point newPoint = SwingUtilities.convertPoint(event.getComponent(), point,
			    glassPane);
			glassPane.dispatchEvent(new MouseEvent(glassPane, event.getID(), event
			    .getWhen(), event.getModifiers(), newPoint.x, newPoint.y, event
			    .getClickCount(), event.isPopupTrigger()));
		}
	}

	/**
	 * Uses the horizontal centre of the panel together with its top and bottom edges; events that
	 * are not RescheduleEvent are ignored.
	 */
	protected void processRescheduling(OrderShape shape, ResizablePanel panel,
	    ActionEvent event) {
		int x = panel.getX() + panel.getWidth() / 2;
		int upper = panel.getY();
		int lower = panel.getY() + panel.getHeight();
		if (event instanceof RescheduleEvent) {
			RescheduleEvent resEvent = (RescheduleEvent) event;
			changeOrder(shape.getOrder(), new Point(x, upper), new Point(x, lower),
			    resEvent.isChanged(), resEvent.getReason());
		}
	}

	/**
	 * Scales a pixel y to the model's minute divisions and truncates; with 288 divisions on a
	 * 1440-pixel grid, y 100 gives 100 * 288 / 1440 = 20.
	 */
	protected int realY2logic(int realY) {
		int calendarHeight = m_model.getMinutesDivisionsCount();
		return (int) ((float) realY * calendarHeight / m_grid.getBounds().height);
	}

	/**
	 * Rounds to the nearest multiple of m_isnapSize, with halves rounding up: with size 5, 3 gives
	 * (0 + 6/5) * 5 = 5, 12 gives (2 + 4/5) * 5 = 10 and 2 gives (0 + 4/5) * 5 = 0.
	 */
	protected int snap(int value) {
		return (value / m_isnapSize + (value % m_isnapSize) * 2 / m_isnapSize)
		    * m_isnapSize;
	}

	/**
	 * Prints the three results of snap with size 5 that are traced above: 5, 10 and 0.
	 */
	public static void main(String[] args) {
		ScheduleController controller = new ScheduleController();
		controller.m_isnapSize = 5;
		System.out.println(controller.snap(3));
		System.out.println(controller.snap(12));
		System.out.println(controller.snap(2));
	}

	/**
	 * Inverse of realY2logic with truncation; with 96 divisions on a 1000-pixel grid, logical 2
	 * gives 20.83, which becomes 20.
	 */
	int logicY2real(int logic) {
		return (int) ((float) logic * m_grid.getBounds().height / m_model
		    .getMinutesDivisionsCount());
	}

	/**
	 * Same as logicY2real but rounded to the nearest pixel; in the example above, logical 2 gives
	 * 21. Shape bounds and snapped positions use this version.
	 */
	int logicY2realR(int logic) {
		return Math.round((float) logic * m_grid.getBounds().height
		    / m_model.getMinutesDivisionsCount());
	}

	/**
	 * Integer division gives the column width, so the grid must be at least as wide as the number
	 * of columns. With a width of 700 and 7 columns the step is 100, x 350 gives column 3, and x
	 * 700 still passes the range check and gives 7. Anything outside 0..width gives -1.
	 */
	protected int realX2logic(int realX) {
		if ((realX >= 0) && (realX <= m_grid.getBounds().width)) {
			int step = m_grid.getBounds().width / m_model.getColumnCount();
			return realX / step;
		}
		else {
			return -1;
		}
	}

	/**
	 * Accepts every order at every point.
	 */
	public boolean isDropAcceptable(Order order, Point point) {
		return true;
	}

	/**
	 * The model places the order at the logical cell and returns the resulting order; the dragged
	 * shape is updated to it, and the dragged shape is cleared after the repaint.
	 */
	public void doDrop(Order order, Point point) {
		int x = realX2logic((int) Math.round(point.getX()));
		int y = realY2logic((int) Math.round(point.getY()));
		Order o = m_model.doDrop(order, y, x);
		OrderShape draggedShape = m_grid.getDraggedShape();
		if (draggedShape != null) {
			draggedShape.setOrder(o);
		}
		m_grid.repaint();
		m_grid.setDraggedShape(null);
	}

	@Override
	public void dateSelected(com.hs.swingx.event.DateSelectionEvent event) {
		// The model's new date gives the cells to scroll to. The date is also stored in DBModel,
		// and orders for the model's whole date range are fetched again before scrolling.
		Collection<Point> modelResult = m_model.setDate(event.getYear(), event
		    .getMonth(), event.getDay());
		DBModel.setCalendarDate(event.getYear(), event.getMonth(), event.getDay());
		m_updater.getOrdersForced(m_model.getFirstDate(), m_model.getDatesCount());
		scrollGridToDate(modelResult);
	}

	private void scrollGridToDate(Collection<Point> modelResult) {
		// Only the first point returned by the model is used to pick the column to scroll to.
		if ((modelResult != null) && (modelResult.size() != 0)) {
			Point position = modelResult.iterator().next();
			scrollGrid(m_grid.getRectangleForColumn(position));
		}
	}

	private void scrollGrid(Rectangle visibleRectangle) {
		((JViewport) m_grid.getParent()).setScrollMode(JViewport.BLIT_SCROLL_MODE);
		m_grid.scrollRectToVisible(visibleRectangle);
	}

	/**
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	@Override
    public void stateChanged(ChangeEvent event) {
		// Only locale changes are handled; the new locale is pushed to the model, the date
		// utilities and the DBModel instance so that all three format dates alike.
		if (event instanceof LocaleChangeEvent) {
			LocaleChangeEvent change = (LocaleChangeEvent) event;
			m_model.setLocale(change.getLocale());
			DateTimeUtilities.setLocale(change.getLocale());
			DBModel.getInstance().setLocale(change.getLocale());
		}
	}

	/**
	 * Both branches read order.getID(), so callers must pass a non-null order when an updater is
	 * set. The visible grid position is stored in DBModel before redirecting.
	 */
	public void actionPerformed(ActionEvent e, Order order) {
		// perform menu page action
		if (m_updater != null) {
			String command = e.getActionCommand();
			// Compared by reference, so this matches the literal passed by mouseReleased; an equal
			// string built elsewhere takes the menu-page branch.
			if (command == "DOUBLECLICK") {
				DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
				String cmd = m_updater.m_communicator.getDoubleClickPage(DBModel
				    .getServerBase(), DBModel.getContext(), order.getID());
				m_updater.m_dispatcher.redirectTo(cmd);
			}
			else {
				DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
				Context context = order != null && !order.isBlock() ? Context.ORDER_CONTEXT
				    : Context.BLOCK_CONTEXT;
				String cmd = m_updater.m_communicator.getMenuPage(context, DBModel
				    .getServerBase(), command, DBModel.getContext(), order.getID());
				m_updater.m_dispatcher.redirectTo(cmd);
			}
		}
	}

	/**
	 * @see com.hs.erad.client.DBModelListener#modelChanged()
	 */
	@Override
    public void modelChanged() {
		// Rebuilds the model's orders and the grid's shapes from DBModel for the model's current
		// first date, date count and modalities.
		Collection<Order> orders = DBModel.getInstance().getOrdersFor(
		    m_model.getFirstDate(), m_model.getDatesCount(),
		    m_model.getModalities());
		setOrders(orders);
	}

	/**
	 * @return the currentOrder
	 */
	public Order getCurrentOrder() {
		return m_currentOrder;
	}

	/**
	 * The shape removed is the grid's selected shape rather than one looked up from the order, so
	 * the order being removed must be the selected one.
	 */
	public void removeOrder(Order order, boolean propagate) {
		if ((order != null) && order.equals(m_currentOrder)) {
			m_currentOrder = null;
		}
		m_model.removeOrder(order);
		m_grid.removeOrderShape(m_grid.getSelectedShape());
		m_grid.revalidate();
		m_grid.repaint();
	}

	/**
	 * The model turns the order into logical bounds, which are kept on the shape, and then into
	 * pixels. With a column width of 120 and logical x 2, the shape starts at 241 and is 119 wide.
	 * When it overlaps other shapes, odd indexes shift right by 20 and every overlapping shape
	 * loses 20 pixels of width, giving 261 and 99 for index 1.
	 */
	@Override
	public void calculateBounds(OrderShape orderShape) {
		Rectangle bounds;
		{
			bounds = m_model.getLogicalBounds(orderShape.getOrder(), orderShape
			    .getLogicalBounds());
			orderShape.setLogicalBounds(bounds);
		}
		int shiftX = 1;
		int width = m_grid.getColumnWidth() - shiftX;
		int height = logicY2realR(bounds.height);
		int spanX = bounds.x * m_grid.getColumnWidth() + shiftX;
		int spanY = logicY2realR(bounds.y);
		ScheduleGrid.Intersection intersection = m_grid.getIntersection(orderShape);
		if (intersection.getCount() > 0) {
			spanX += (intersection.getIndex() % 2) * 20;
			width = intersection.getCount() > 0 ? width - 20 : width;
		}
		orderShape.setBounds(spanX, spanY, width, height);
	}

	/**
	 * Stores the order setting in both the model and DBModel and re-lays out the grid without
	 * fetching orders.
	 */
	public void changeCalendarOrder(int order) {
		m_model.setCalendarOrder(order);
		DBModel.setCalendarOrder(order);
		m_grid.revalidate();
	}

	/**
	 * Unlike the other calendar setters, this one also forces a fetch of orders for the model's
	 * first date and date count after the mode changes.
	 */
	public void changeCalendarMode(int mode) {
		m_model.setCalendarMode(mode);
		DBModel.setCalendarMode(mode);
		m_grid.revalidate();
		m_updater.getOrdersForced(m_model.getFirstDate(), m_model.getDatesCount());
	}

	public void changeCalendarMinutesScale(int scale) {
		m_model.setMinutesScale(scale);
		DBModel.setCalendarScale(scale);
		m_grid.revalidate();
	}

	/**
	 * Sets the snap size directly, without the MINIMAL_SNAP_SIZE floor that setSnapToGrid applies.
	 */
	public void changeGridSize(int size) {
		m_isnapSize = size;
		m_grid.revalidate();
	}

	/**
	 * Model and grid are given the same collection; transformOrdersToShapes decides whether the
	 * dragged order gets a shape.
	 */
	void setOrders(Collection<Order> orders) {
		m_model.setOrders(orders);
		m_grid.setOrderShapes(transformOrdersToShapes(orders));
	}

	/**
	 * The duration in milliseconds becomes whole minutes, so 1,800,000 ms gives 30. That count is
	 * passed to logicY2real as logical units to find the bottom pixel.
	 */
	boolean canImport(java.awt.Point point, Order order) {
		int duration = (int) order.getDuration() / 60000; // in min.
		return canImport(point.x, point.y, point.y + logicY2real(duration), order);
	}

	/**
	 * Rejects the position when no exam exists for the column's modality and the order's
	 * procedure. Otherwise both logical ends must lie inside that modality's operating window for
	 * the column's weekday, with both bounds inclusive.
	 */
	boolean canImport(int x, int y1, int y2, Order order) {
		int day = realX2logic(x);
		ModalityInterface mod = m_model.getModalityAt(day);
		int dofW = DateTimeUtilities.getDayOfWeek(m_model.getDateAt(day));
		Procedure procedure = order.getProcedure();
		Exam exam = DBModel.getInstance().findExam(mod, procedure);
		if (exam == null) {
			return false;
		}
		int y1L = realY2logic(y1);
		int y2L = realY2logic(y2);
		int timeStart = mod.getOperatingFrom(dofW);
		int timeEnd = mod.getOperatingTo(dofW);
		return timeStart <= y1L && y1L <= timeEnd && timeStart <= y2L
		    && y2L <= timeEnd;
	}

	// Client GUI related stuff
	void addOrder(Order order, boolean paste) {
		addOrder(order, paste, m_grid.getMousePosition());
	}

	// Client GUI related stuff
	void addOrder(Order order, boolean paste, Point position) {
		// Shapes under the drop point are invalidated so that they recompute their bounds around
		// the new order.
		List list = m_grid.findShapesAt(position.x, position.y);
		for (int i = 0; i < list.size(); i++) {
			OrderShape os = (OrderShape) list.get(i);
			os.invalidate();
		}
		int x = realX2logic(position.x);
		int orderY = realY2logic(position.y);
		// The start time is snapped by the model using m_isnapSize; the exam is then chosen for
		// the target column's modality before the model stores the changed order.
		long start = m_model.getDateTimeAt(x, orderY, m_isnapSize);
		ModalityInterface orderModality = m_model.getModalityAt(x);
		Procedure procedure = order.getProcedure();
		Exam exam = DBModel.getInstance().findExam(orderModality, procedure);
		order.changeExam(exam);
		Order dropOrder = m_model.addChangedOrder(order, start);
		OrderShape addedOrder = new OrderShape(dropOrder, this, true);
		addedOrder.invalidate();
		addedOrder.revalidate();
		m_grid.addOrderShape(addedOrder, true);
		m_parentPanel.showOrderInformation(m_grid, dropOrder);
		m_grid.revalidate();
		m_grid.repaint();
		// The values sent are read from the passed order after changeExam, and the reason is
		// empty.
		m_updater.rescheduleOrder(order.getID(), order.getLastModified(), order
		    .getExamID(), order.getScheduledStartTime(), order
		    .getScheduledEndTime(), "");
	}

	/**
	 * True when the column's date is earlier than the date part of the server time; an x outside
	 * the grid gives column -1, which is passed to the model as is.
	 */
	protected boolean isInPast(int x) {
		int day = realX2logic(x);
		return m_model.getDateAt(day) < DateTimeUtilities.extractDate(DBModel
		    .getServerTime());
	}

	void changeOrder(Order order, Point upperPoint, Point lowerPoint,
	    boolean changed, String reason) {
		// Shapes at both the old top and the old bottom point are collected and invalidated so
		// that their overlap layout is recalculated.
		java.util.List list = m_grid.findShapesAt(upperPoint.x, upperPoint.y);
		list.addAll(m_grid.findShapesAt(lowerPoint.x, lowerPoint.y));
		for (int i = 0; i < list.size(); i++) {
			OrderShape os = (OrderShape) list.get(i);
			os.invalidate();
			os.revalidate();
		}
		// move the old one to new position
		int x = realX2logic(upperPoint.x);
		int orderY1 = realY2logic(upperPoint.y);
		int orderX2 = realX2logic(lowerPoint.x);
		int orderY2 = realY2logic(lowerPoint.y);
		// The start and end date-times come from the upper point's column and the lower point's
		// column, each snapped to m_isnapSize.
		long from = m_model.getDateTimeAt(x, orderY1, m_isnapSize);
		long to = m_model.getDateTimeAt(orderX2, orderY2, m_isnapSize);
		ModalityInterface orderModality = m_model.getModalityAt(x);
		Procedure procedure = order.getProcedure();
		Exam exam = DBModel.getInstance().findExam(orderModality, procedure);
		order.changeExam(exam);
		Order newOrder = m_model.addChangedOrder(order, from);
		newOrder.setScheduledEndTime(to);
		// A column with a modality gets a new shape and a reschedule request. Without a modality
		// no shape is added, and the server is told to unschedule only when changed is true.
		if (orderModality != null) {
			OrderShape addedOrder = new OrderShape(newOrder, this, changed);
			m_grid.addOrderShape(addedOrder, true);
			m_grid.revalidate();
			m_grid.repaint();
			m_updater.rescheduleOrder(order.getID(), order.getLastModified(), order
			    .getExamID(), order.getScheduledStartTime(), order
			    .getScheduledEndTime(), reason);
		}
		else {
			m_grid.revalidate();
			m_grid.repaint();
			if (changed) {
				m_updater
				    .unscheduleOrder(order.getID(), order.getLastModified(), reason);
			}
		}
	}

	/**
	 * Sends the unschedule with the order's ID and last-modified value, so the server can compare
	 * it against its own copy.
	 */
	void unscheduleOrder(Order order, String reason) {
		m_updater.unscheduleOrder(order.getID(), order.getLastModified(), reason);
	}

	private OrderShape transformOrderToShape(Order order) {
		return new OrderShape(order, this);
	}

	/**
	 * The order currently held by the drag controller is left out unless the controller is idle or
	 * panning, because during a drag or resize it is drawn by drawComponents instead.
	 */
	private Collection<OrderShape> transformOrdersToShapes(Collection<Order> orders) {
		Collection<OrderShape> shapes = new ArrayList<OrderShape>(orders.size());
		Order draggedOrder = orderDragController.m_order;
		for (Order order : orders) {
			if (!order.equals(draggedOrder)) {
				shapes.add(transformOrderToShape(order));
			}
			if (order.equals(draggedOrder)
			    && (orderDragController.isClear() || orderDragController.isMoving())) {
				shapes.add(transformOrderToShape(order));
			}
		}
		return shapes;
	}

	/**
	 * @return the scaleX
	 */
	public double getScaleX() {
		return m_dscaleX;
	}

	/**
	 * @param scaleX
	 *          the scaleX to set
	 */
	public void setScaleX(double scaleX) {
		m_dscaleX = scaleX;
	}

	/**
	 * @return the scaleY
	 */
	public double getScaleY() {
		return m_dscaleY;
	}

	/**
	 * @param scaleY
	 *          the scaleY to set
	 */
	public void setScaleY(double scaleY) {
		m_dscaleY = scaleY;
	}

	/* *********************************************************** */
	/* Drag control implementation */
	/* *********************************************************** */
	void moveGrid(int offsetX, int offsetY) {
		m_grid.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		Rectangle visibleRectangle = m_grid.getVisibleRect();
		int rX = 0;
		int rY = 0;
		if ((visibleRectangle.x + offsetX >= 0)
		    && (visibleRectangle.x + offsetX <= m_grid.getWidth())) {
			rX = offsetX;
		}
		if ((visibleRectangle.y + offsetY >= 0)
		    && (visibleRectangle.y + offsetY <= m_grid.getHeight())) {
			rY = offsetY;
		}
		visibleRectangle.x += rX;
		visibleRectangle.y += rY;
		scrollGrid(visibleRectangle);
	}

	@Override
    public void selectedListChanged() {
	}

	/**
	 * Result processing methods
	 */
	@Override
    public void resultsReady(long serverTime, String message,
	    Collection<Order> orders) {
		if (m_updater != null) {
			if (DBModel.getInstance() != null) {
				DBModel.setServerTime(serverTime);
				DBModel.getInstance().mergeOrders(orders);
			}

			m_parentPanel.updateLists();

		}
		else {
			// wait for sync
			try {
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
			}
			if (m_updater != null) {

				if (DBModel.getInstance() != null) {
					DBModel.setServerTime(serverTime);
					DBModel.getInstance().mergeOrders(orders);
				}
			}
		}
	}

	@Override
    public void asyncResultsReady(long serverTime, String message, Collection<Order> orders) {
		if ((orders == null) || (orders.size() == 0)) {
			// a lost reply: asked again after the update interval, not at once while the server is away
			try {
				Thread.sleep(m_updater.getFrequency());
			}
			catch (InterruptedException e) {
			}
			m_updater.getOrdersForced(m_model.getFirstDate(), m_model.getDatesCount());
		}
	}

	/**
	 * Snap rules for the shape bounds used by resizable panels, expressed through the outer
	 * controller's conversions and snap size.
	 */
	class SnappableShapeBoundsProvider implements SnapProvider {
		/**
		 * @see com.hs.swingx.SnapProvider#getMinimumHeight()
		 */
		@Override
        public int getMinimumHeight() {
			return ScheduleController.MINIMAL_SNAP_SIZE;
		}

		/**
		 * @see com.hs.swingx.SnapProvider#getTimeFor(java.awt.Rectangle)
		 */
		@Override
        public String getTimeFor(Rectangle bounds) {
			long time = m_model.getTimeAt(realY2logic(bounds.y), m_isnapSize);
			return DateTimeUtilities.formatHumanReadableTime(DateTimeUtilities
			    .setTimeInMinutes((int) time / 60000));
		}

		/**
		 * @see com.hs.swingx.SnapProvider#canBeDragged(java.lang.Object)
		 */
		@Override
        public boolean canBeDragged(Object obj) {
			Order order = (Order) obj;
			return order.isUnschedulable();
		}

		/**
		 * @see com.hs.swingx.SnapProvider#getBoundsOnMove(java.lang.Object,
		 *      java.awt.Rectangle, java.awt.Point, java.awt.Point, int)
		 */
		@Override
        public Rectangle getBoundsOnMove(Object obj, Rectangle oldBounds,
		    final Point delta, Point point,   int minHeight) {
			Order order = (Order) obj;
			int width = getGrid().getColumnWidth();
			int orderX = oldBounds.x + delta.x;
			int orderY = oldBounds.y + delta.y;
			
			orderX = (orderX / width) * width + 1;

			int logicRealY = realY2logic(orderY - point.y);
			logicRealY = (int) m_model.snap(logicRealY, m_isnapSize);
			int rOrderY = logicY2realR(logicRealY);
			if (canImport(orderX + width / 2, rOrderY, rOrderY + oldBounds.height, order)) {
				if (oldBounds.height < minHeight) {
					oldBounds.height = minHeight;
				}
				oldBounds.setBounds(orderX, rOrderY, oldBounds.width, oldBounds.height);
			}
			
			return oldBounds;
		}

		@Override
        public void unschedule(Object obj, String reason) {
			Order order = (Order) obj;
			m_draggingPanel.setVisible(false);
			m_draggingPanel.setResizeListener(null);
			m_grid.remove(m_draggingPanel);
			m_draggingPanel = null;
			removeOrder(order, true);
			unscheduleOrder(order, reason);
		}

		@Override
        public Rectangle getBoundsOnResize(Object obj, Direction direction,
		    Rectangle oldBounds, Point delta,  int minHeight) {
			int width = getGrid().getColumnWidth();
			Order order = (Order) obj;
			if (direction == N_DIRECTION) {
				if ((delta.y > 0) && (oldBounds.height <= minHeight)) {
					return oldBounds;
				}
				int deltaY = delta.y;
				int orderY = 0;
				boolean change = false;
				orderY = oldBounds.y + deltaY;
				int logicR = realY2logic(delta.y);
				if (Math.abs(logicR) > m_isnapSize) {
					change = true;
					logicR = logicY2real(m_isnapSize) * logicR / Math.abs(logicR);
					deltaY = logicR;
					orderY = oldBounds.y + deltaY;
				}
				if (change) {
					int newHeight = oldBounds.height + -1 * deltaY;
					int deltaHeight = (minHeight < newHeight) ? newHeight : minHeight;
					int oy = (int) m_model.snap(realY2logic(orderY + newHeight - deltaHeight), m_isnapSize);
					oy = logicY2realR(oy);
					if (canImport(oldBounds.x + width / 2, oy, oy + deltaHeight, order)) {
						oldBounds.setBounds(oldBounds.x, oy, oldBounds.width, deltaHeight);
					}
					return oldBounds;
				}
			}
			else
				if (direction == S_DIRECTION) {
					int orderY = oldBounds.y + delta.y;
					int logicRealY = realY2logic(orderY);
					int newHeight = delta.y;
					boolean change = logicRealY % m_isnapSize == 0;
					if (!change) {
						logicRealY = realY2logic(delta.y - oldBounds.height);
						if (Math.abs(logicRealY) > m_isnapSize) {
							change = true;
							newHeight = oldBounds.height
							    + logicY2real(m_isnapSize * logicRealY / Math.abs(logicRealY));
						}
					}
					if (change) {
						newHeight = (minHeight < newHeight) ? newHeight : minHeight;
						if (canImport(oldBounds.x + width / 2, oldBounds.y, oldBounds.y
						    + newHeight, order)) {
							oldBounds.setBounds(oldBounds.x, oldBounds.y, oldBounds.width,
							    newHeight);
						}
						return oldBounds;
					}
				}
			return oldBounds;
		}

		/**
		 * @see com.hs.swingx.SnapProvider#actionPerformed(java.awt.event.ActionEvent,
		 *      java.lang.Object)
		 */
		@Override
        public void actionPerformed(ActionEvent e, Object obj) {
			if (m_updater != null) {
				String command = e.getActionCommand();
				if (command == "DOUBLECLICK") {
					Order order = (Order) obj;
					DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
					String cmd = m_updater.m_communicator.getDoubleClickPage(DBModel
					    .getServerBase(), DBModel.getContext(), order.getID());
					m_updater.m_dispatcher.redirectTo(cmd);
				}
				else {
					if (obj instanceof Order) {
						Order order = ((Order) obj);
						DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
						Context context = order.isBlock() ? Context.BLOCK_CONTEXT
						    : Context.ORDER_CONTEXT;
						String cmd = m_updater.m_communicator.getMenuPage(context, DBModel
						    .getServerBase(), command, DBModel.getContext(), order.getID());
						m_updater.m_dispatcher.redirectTo(cmd);
					}
				}
			}
		}

		@Override
        public JMenuItem[] providePopupMenu(Context context, Object obj) {
			if (obj == null) {
				return providePopupMenu(context);
			}
			else {
				Order order = (Order) obj;
				Integer state = order.getStatus().getStatusCode();
				if (m_updater != null) {
					java.util.List menuItems = m_updater.m_communicator.getMenu(context);
					List<JMenuItem> items = new ArrayList<JMenuItem>(1 + menuItems.size());
					// first item - "unschedule"
					JMenuItem item = new JMenuItem("Unschedule");
					item.setEnabled(order.isUnschedulable());
					items.add(item);

					for (Object objectItem: menuItems) {
						Communicator.MenuItem menuItem = (Communicator.MenuItem) objectItem;
						if (menuItem == null)
						 {items.add(null);}
						else {
							item = new JMenuItem(menuItem.getName());
							item.setEnabled(menuItem.containsState(state));
							items.add(item);
						}
					}
					return items.toArray(new JMenuItem[0]);
				}
				return new JMenuItem[0];
			}
		}

		@Override
        public JMenuItem[] providePopupMenu(Context context) {
			if (m_updater != null) {
				java.util.List menuItems = m_updater.m_communicator.getMenu(context);
				if (menuItems != null) {
					// create popup menu
					JMenuItem[] popupItems = new JMenuItem[1 + menuItems.size()];
					// first item - "unschedule"
					JMenuItem item = new JMenuItem("Unschedule");
					popupItems[0] = item;
					int i = 1;
					for (Object menuItem: menuItems) {
						popupItems[i] = menuItem == null ? null : new JMenuItem(
						    ((Communicator.MenuItem) menuItem).getName());
						i++;
					}
					return popupItems;
				}
			}
			return new JMenuItem[0];
		}

	}

	/**
	 * The one instance is the grid's mouse listener, the action listener of every popup item and
	 * the drag state read by transformOrdersToShapes.
	 */
	OrderDragControllerImpl orderDragController = new OrderDragControllerImpl();

	public OrderDragController getDragController() {
		return orderDragController;
	}

	/**
	 * Holds the state of one mouse gesture. The start methods set it and cancel resets the mode
	 * and start data, but m_order, m_shape, m_tempBounds and m_movedBounds keep their last values.
	 */
	class OrderDragControllerImpl extends MouseAdapter implements
	    OrderDragController, ActionListener {
		private Component m_source;

		/**
		 * Package-visible because transformOrdersToShapes reads it; since cancel does not clear
		 * it, popups and menu actions after a release still see the last pressed order.
		 */
		Order m_order;

		private OrderShape m_shape;

		private String m_mode;

		private Point m_startPoint;

		/**
		 * Pointer position relative to the shape's top-left at the start of the gesture, used so
		 * the dragged ghost keeps its grip point.
		 */
		private Dimension m_offset;

		/**
		 * Bounds when the gesture started, compared with m_tempBounds on release to decide whether
		 * anything changed.
		 */
		private Rectangle m_startBounds;

		/**
		 * Working bounds updated on every drag or resize event; drawn as the ghost and used as the
		 * target on release.
		 */
		private Rectangle m_tempBounds;

		/**
		 * Kept empty while the pointer is inside the visible area and set to the ghost's bounds
		 * when it leaves, for drawMovedBorder.
		 */
		private Rectangle m_movedBounds;

		private Direction m_resizeDirection;

		boolean m_bpopupTrigger = false;

		public OrderDragControllerImpl() {
			setMode("none");
			DBModel.updateLastAccess();
		}

		@Override
        public void attachGlassPane(Component component) {
		}

		/**
		 * Reports DRAG_NOTALLOWED for every point.
		 */
		@Override
        public DragState retrieveDragState(Point point) {
			DragState state;
			state = DRAG_NOTALLOWED;
			return state;
		}

		/**
		 * The mode checks below compare by reference; they work because setMode is only ever given
		 * these same string literals in this class.
		 */
		private synchronized void setMode(String mode) {
			m_mode = mode;
		}

		public synchronized boolean isDragging() {
			return m_mode == "drag";
		}

		public synchronized boolean isResizing() {
			return m_mode == "resize";
		}

		public synchronized boolean isMoving() {
			return m_mode == "move";
		}

		public synchronized boolean isClear() {
			return m_mode == "none";
		}

		/**
		 * Null or modified shapes are ignored, so the mode stays "none" and the next drag event
		 * tries again. Three separate rectangle copies are made so that moving m_tempBounds does
		 * not change the start bounds.
		 */
		public void startDrag(Component source, Point point, Order order,
		    OrderShape shape) {
			if ((shape == null) || shape.isModified()) return;
			if (!isClear()) {
				throw new IllegalStateException(
				    "Drag, move or resize operation already started");
			}
			setMode("drag");
			m_source = source;
			m_startPoint = new Point(point);
			m_order = order;
			if (shape != null) {
				m_startBounds = new Rectangle(shape.getBounds());
				m_movedBounds = new Rectangle(shape.getBounds());
				m_tempBounds = new Rectangle(shape.getBounds());
				m_offset = new Dimension(point.x - m_startBounds.x, point.y
				    - m_startBounds.y);
				m_shape = shape;
				m_shape.setDragged(true);
			}
			System.out.println(m_shape);
		}

		/**
		 * Panning keeps only the start point; handleMove measures every later event from it.
		 */
		public void startMove(Point point) {
			if (!isClear()) {
				throw new IllegalStateException(
				    "Drag, move or resize operation already started");
			}
			setMode("move");
			m_startPoint = new Point(point);
		}

		/**
		 * A press always resets the mode to "none", even if an earlier gesture was not cancelled.
		 * The press point and shape are recorded so that a following drag or popup acts on this
		 * order.
		 */
		public void startSelect(Component source, Point point, Order order,
		    OrderShape shape) {
			setMode("none");
			m_source = source;
			m_startPoint = new Point(point);
			m_order = order;
			if (shape != null) {
				m_startBounds = new Rectangle(shape.getBounds());
				m_tempBounds = new Rectangle(shape.getBounds());
				m_offset = new Dimension(point.x - m_startBounds.x, point.y
				    - m_startBounds.y);
				m_shape = shape;
			}
			selectOrder(order, shape);
		}

		/**
		 * Selection is pushed to the parent panel, DBModel and the grid together, so all three
		 * show the same order.
		 */
		private void selectOrder(Order order, OrderShape shape) {
			m_parentPanel.showOrderInformation(m_source, order);
			m_parentPanel.performFollowOrder(order, false);
			DBModel.setSelectedOrder(order);
			m_grid.setSelectedShape(shape);
		}

		/**
		 * Same guards as startDrag; the resize direction is fixed from the press point for the
		 * whole gesture.
		 */
		public void startResize(Component source, Point point, Order order,
		    OrderShape shape) {
			if ((shape == null) || shape.isModified()) return;
			if (!isClear()) {
				throw new IllegalStateException(
				    "Drag, move or resize operation already started");
			}
			setMode("resize");
			m_source = source;
			m_startPoint = new Point(point);
			m_order = order;
			if (shape != null) {
				m_startBounds = new Rectangle(shape.getBounds());
				m_tempBounds = new Rectangle(shape.getBounds());
				m_offset = new Dimension(point.x - m_startBounds.x, point.y
				    - m_startBounds.y);
				m_shape = shape;
				m_shape.setDragged(true);
				m_resizeDirection = getResizeDirection(m_shape, point);
			}
		}

		/**
		 * Any point outside the top sensitive area counts as the bottom edge.
		 */
		protected Direction getResizeDirection(OrderShape shape, Point point) {
			if (m_grid.isInTopResizeSensibleArea(shape, point.x, point.y)) {
				return OrderDragController.N_DIRECTION;
			}
			else {
				return OrderDragController.S_DIRECTION;
			}
		}

		/**
		 * The delta is measured from the working top edge for north and from the working bottom
		 * edge for south. The minimum height passed on is one snap step converted to pixels. This
		 * calls this class's own getBoundsOnResize, not the snap provider's.
		 */
		private void handleResize(Point point) {
			int x = realX2logic(point.x) * m_grid.getColumnWidth()
			    + m_grid.getColumnWidth() / 2;
			Point result = new Point(x, 0);
			if (m_resizeDirection == OrderDragController.N_DIRECTION) {
				result.y = point.y - m_tempBounds.y;
			}
			else
				if (m_resizeDirection == OrderDragController.S_DIRECTION) {
					result.y = point.y - (m_tempBounds.y + m_tempBounds.height);
				}
				else {
					return;
				}
			m_tempBounds.setBounds(getBoundsOnResize(m_order, m_resizeDirection,
			    m_tempBounds, result, logicY2realR(m_isnapSize)));
		}

		/**
		 * The offset is start minus current, and m_startPoint is not updated. Moving the pointer
		 * 40 pixels right asks for a 40-pixel scroll left, measured from the same start on every
		 * event.
		 */
		private void handleMove(Point point) {
			moveGrid((m_startPoint.x - point.x), (m_startPoint.y - point.y));
		}

		/**
		 * A column of -1 keeps the old bounds when dragging inside the grid and lets a list drag
		 * follow the pointer freely. In a valid column, x becomes the column start plus one, so
		 * column 3 with a width of 120 gives 420, then 361. y is snapped, and list drags use the
		 * exam's duration as the height.
		 */
		private Rectangle getBoundsOnMove(Order order, Rectangle oldBounds,
		    Point point, Dimension offset, int duration, boolean fixDuration) {
			int width = m_grid.getColumnWidth();
			int column = realX2logic(point.x);
			if (m_grid.getVisibleRect().contains(point)) {
				m_movedBounds.x = 0;
				m_movedBounds.y = 0;
				m_movedBounds.width = 0;
				m_movedBounds.height = 0;
			}
			else {
				m_movedBounds.x = point.x - offset.width;
				m_movedBounds.y = point.y - offset.height;
				m_movedBounds.width = m_tempBounds.width;
				m_movedBounds.height = m_tempBounds.height;
				m_tempBounds.x = point.x - offset.width;
				m_tempBounds.y = point.y - offset.height;
			}

			if ((column == -1) && (m_source == m_grid)) {
				return oldBounds;
			}
			else if ((column == -1) && (m_source == m_list)) {
				return m_tempBounds;
			}

			int orderX = (column * m_grid.getColumnWidth() + m_grid.getColumnWidth()
			    / 2);
			orderX = (orderX / width) * width + 1;
			int orderY = point.y - offset.height;
			orderY = logicY2realR((int) m_model.snap(realY2logic(orderY), m_isnapSize));
			int boundsHeight = fixDuration == true ? duration : oldBounds.height;
			if (canImport(orderX + width / 2, orderY, orderY + boundsHeight, order)) {
				if (fixDuration == true) {
					oldBounds.height = duration;
				}
				oldBounds.setBounds(orderX, orderY, oldBounds.width, oldBounds.height);
			} else {
				// try to move near the existing point
				int spot = realX2logic(orderX + width / 2);
				ModalityInterface mod = m_model.getModalityAt(spot);
				Procedure procedure = order.getProcedure();
				Exam exam = DBModel.getInstance().findExam(mod, procedure);
				if (exam != null) {
					int dofW = DateTimeUtilities.getDayOfWeek(m_model.getDateAt(spot));
					int y1L = realY2logic(orderY);
					int y2L = realY2logic(orderY + boundsHeight);
					int timeStart = mod.getOperatingFrom(dofW);
					int timeEnd = mod.getOperatingTo(dofW);
					// When the span does not fit but is no longer than the operating window and
					// overlaps it, it is slid inside. With a window of 480 to 1080 and a span of
					// 460 to 490, the delta is 20 and the span becomes 480 to 510.
					int margin = (timeEnd - timeStart) - (y2L - y1L);
					if ((margin >= 0) && (timeStart <= y2L) && (y1L <= timeEnd)) {
						int delta = (timeStart > y1L)? (timeStart-y1L): (timeEnd-y2L);
						y2L = y2L + delta;
						y1L = y1L + delta;
						if (fixDuration == true) {
							oldBounds.height = duration;
						}
						orderY = logicY2realR((int) m_model.snap(y1L, m_isnapSize));
						oldBounds.setBounds(orderX, orderY, oldBounds.width, oldBounds.height);
					}
				}
			}
			return oldBounds;
		}

		/**
		 * duration is the minimum height in pixels. For north, a drag down at or below the minimum
		 * is ignored. If the minimum would push the bottom below its old place, the top is raised
		 * and snapped again so the bottom stays fixed. For south, with 2 pixels per logical unit
		 * and a snap of 5, a delta of 13 pixels gives logical 6, which snaps to 5 and adds 10
		 * pixels.
		 */
		private Rectangle getBoundsOnResize(Order order,
		    Direction resizeDirection, Rectangle oldBounds, Point point, int duration) {
			int width = getGrid().getColumnWidth();
			{
				if (resizeDirection == OrderDragController.N_DIRECTION) {
					if ((point.y > 0) && (oldBounds.height <= duration)) {
						return oldBounds;
					}
					int deltaY = snap(realY2logic(point.y));
					int orderY = oldBounds.y + logicY2real(deltaY);
					int deltaHeight = oldBounds.height - logicY2real(deltaY);
					deltaHeight = (duration <= deltaHeight) ? deltaHeight : duration;
					if (orderY + deltaHeight > oldBounds.y + oldBounds.height) {
						orderY = oldBounds.y + oldBounds.height - deltaHeight;
						orderY = logicY2real(snap(realY2logic(orderY)));
					}
					if (canImport(oldBounds.x + width / 2, orderY, orderY + deltaHeight,
					    order)) {
						oldBounds.setBounds(oldBounds.x, orderY, oldBounds.width, deltaHeight);
					}
					return oldBounds;
				}
				else {
					if (resizeDirection == OrderDragController.S_DIRECTION) {
						int deltaHeight = snap(realY2logic(point.y));
						deltaHeight = oldBounds.height + logicY2real(deltaHeight);
						deltaHeight = duration < deltaHeight ? deltaHeight : duration;
						if (canImport(oldBounds.x + width / 2, oldBounds.y, oldBounds.y
						    + deltaHeight, order)) {
							oldBounds.setBounds(oldBounds.x, oldBounds.y, oldBounds.width,
							    deltaHeight);
						}
						return oldBounds;
					}
				}
			}
			return oldBounds;
		}

		/**
		 * Start and end date-times of the ghost, taken from the column of its left edge and
		 * snapped; used only for drawing.
		 */
		private long getTempStartDate(Rectangle bounds) {
			int column = realX2logic(bounds.x);
			int logicY = realY2logic(bounds.y);
			return m_model.getDateTimeAt(column, logicY, m_isnapSize);
		}

		private long getTempEndDate(Rectangle bounds) {
			int column = realX2logic(bounds.x);
			int logicY = realY2logic(bounds.y + bounds.height);
			return m_model.getDateTimeAt(column, logicY, m_isnapSize);
		}

		/**
		 * Drags from the order list fix the height to the order's duration, while drags within the
		 * grid keep the shape's current height.
		 */
		private void handleDrag(Point point) {
			int duration = getMinimumDurationInPixels(point);
			m_tempBounds.setBounds(getBoundsOnMove(m_order, m_tempBounds, point,
			    m_offset, duration, m_source instanceof JOrderList));
		}

		/**
		 * Height in pixels of the dragged order's duration at the column under
		 * the given point.
		 */
		private int getMinimumDurationInPixels(Point point) {
			int duration = 0;
			int column = realX2logic(point.x);
			Procedure procedure = m_order.getProcedure();
			ModalityInterface mod = m_model.getModalityAt(column);
			if ((procedure != null) && (mod != null)) {
				Exam exam = DBModel.getInstance().findExam(mod, procedure);
				if (exam == null) {
					duration = logicY2realR(procedure.getProcedureDuration()
					    + m_order.getETMMinutes());
				}
				else {
					duration = logicY2realR(exam.getDuration() + m_order.getETMMinutes());
				}
			}
			else
				if (procedure == null) {
					duration = 50;
				}
				else {
					duration = logicY2realR(procedure.getProcedureDuration()
					    + m_order.getETMMinutes());
				}
			return duration;
		}

		@Override
        public Rectangle getShapeBounds() {
			return m_tempBounds;
		}

		@Override
		public Rectangle getMovedBounds() {
			return m_movedBounds;
		}

		/**
		 * Always the grid, even while a drag that started in the list is running.
		 */
		@Override
        public Component getSourceComponent() {
			return m_grid;
		}

		@Override
        public void drawComponents(Graphics2D g, Rectangle visibleRectangle,
		    Rectangle movedBounds) {
			if ((m_order != null) && (isDragging() || isResizing())) {
				ScheduleGridRenderer renderer = (ScheduleGridRenderer) m_grid
				    .getGridRenderer();
				renderer.drawOrderShape(g, m_order, visibleRectangle,
				    getTempStartDate(m_tempBounds), getTempEndDate(m_tempBounds));
				if (isDragging()) {
					renderer.drawMovedBorder(g, movedBounds);
				}
			}
		}

		/**
		 * Clears the start data and mode, but leaves m_order, m_shape and the working bounds in
		 * place so that a release can still use them afterwards.
		 */
		public void cancel() {
			setMode("none");
			m_source = null;
			m_startPoint = null;
			m_startBounds = null;
			m_offset = null;
			m_resizeDirection = null;
			if (m_shape != null) {
				m_shape.setDragged(false);
			}
		}

		@Override
        public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if ("Unschedule".equalsIgnoreCase(command)
				    || "Delete Block".equalsIgnoreCase(command)) {
				doUnschedule();
			}
			else {
				ScheduleController.this.actionPerformed(e, m_order);
			}
		}

		@Override
        public void mouseDragged(MouseEvent e) {
			DBModel.updateLastAccess();
			boolean proceed = true;
			Component source = e.getComponent();
			if ((m_source != null) && (m_source != source)) {
				throw new IllegalStateException(
				    "Drag or resize operation already started on other component");
			}
			if (!((DBModel.getUserRights().indexOf('s') != -1) || (DBModel
			    .getUserRights().indexOf('A') != -1))) {
				return;
			}
			if (source instanceof JGrid) {
				// The first drag event of a gesture picks the mode: resize on a sensitive edge,
				// drag elsewhere on a shape, and pan on empty grid.
				if (isClear()) {
					OrderShape df = m_grid.findShapeAt(e.getX(), e.getY());
					if (df != null) {
						if (m_grid.isInResizeSensibleArea(df, e.getPoint())) {
							startResize(source, e.getPoint(), df.getOrder(), df);
						}
						else {
							startDrag(source, e.getPoint(), df.getOrder(), df);
						}
						// Modified shapes leave the mode at "none" and stop the event from
						// reaching the glass pane.
						if (df.isModified()) proceed = false;
					}
					else {
						startMove(e.getPoint());
					}
				}
				Point point = e.getPoint();
				if (isResizing()) {
					OrderShape df = m_grid.findShapeAt(e.getX(), e.getY());
					if (df != null)
						if (df.isModified()) proceed = false;
					handleResize(point);
				}
				else
					if (isDragging()) {
						OrderShape df = m_grid.findShapeAt(e.getX(), e.getY());
						if (df != null)
							if (df.isModified()) proceed = false;
						handleDrag(point);
					}
					else
						if (isMoving()) {
							handleMove(point);
						}
				if (proceed == true) dispatch(e);
			}
			else
				if (source instanceof JOrderList) {
					// A list drag starts only for exactly one selected Order, using a provisional
					// shape one column wide and 30 pixels high at the pointer converted to grid
					// coordinates.
					if (isClear()) {
						Point point = SwingUtilities.convertPoint(source, e.getPoint(),
						    m_grid);
						Object[] orders = m_list.getSelectedValues();
						Order or = null;
						if (orders.length != 1) return;
						if ((orders != null) && (orders[0] != null)
						    && (orders[0] instanceof Order)) {
							or = (Order) orders[0];
						}
						if (or == null) {
							return;
						}
						OrderShape df = new OrderShape(or, ScheduleController.this);
						df.width = m_grid.getColumnWidth();
						df.height = 30;
						df.x = point.x;
						df.y = point.y;
						startDrag(source, point, df.getOrder(), df);
					}
					if (isDragging()) {
						handleDrag(SwingUtilities.convertPoint(source, e.getPoint(), m_grid));
					}
					if (proceed == true) dispatch(e);
				}
		}

		@Override
        public void mouseMoved(MouseEvent e) {
			DBModel.updateLastAccess();
			if (isClear()) {
				Point point = e.getPoint();
				OrderShape df = m_grid.findShapeAt(point);
				if ((df != null) && (m_grid.isInResizeSensibleArea(df, point))) {
					m_grid.setResizeCursor();
				}
				else {
					m_grid.setDefaultCursor();
				}
				m_grid.setOverShape(df);
			}
		}

        public JMenuItem[] providePopupMenu() {
			return new JMenuItem[0];
		}

        /**
         * This version, not the provider's, is used by maybeShowPopup, and it returns nothing for
         * a modified shape, so the grid must hold a shape for the order. Blocks get "Delete Block"
         * as the last item. Orders get "Unschedule" first, and only for users with 's' or 'A' in
         * their rights.
         */
        public JMenuItem[] providePopupMenu(Context context, Object obj) {
			if (obj == null) {
				return providePopupMenu();
			}
			else {
				Order order = (Order) obj;
				Integer state = order.getStatus().getStatusCode();
				if (m_grid.getOrderShape(order).isModified()) {
					return new JMenuItem[0];
				}
				if (m_updater != null) {
					boolean isBlock = Context.BLOCK_CONTEXT.equals(context);
					java.util.List menuItems = m_updater.m_communicator.getMenu(context);
					List<JMenuItem> items = new ArrayList<JMenuItem>(1 + menuItems.size());
					// first item - "unschedule"
					JMenuItem item = new JMenuItem(isBlock ? "Delete Block"
					    : "Unschedule");
					item.setEnabled(order.isUnschedulable());
					if (!isBlock
					    && ((DBModel.getUserRights().indexOf('s') != -1) || (DBModel
					        .getUserRights().indexOf('A') != -1))) {
						items.add(item);
					}

					for (Object objectItem: menuItems) {
						Communicator.MenuItem menuItem = (Communicator.MenuItem) objectItem;
						if (menuItem == null) {items.add(null);}
						else {
							JMenuItem entry = new JMenuItem(menuItem.getName());
							entry.setEnabled(menuItem.containsState(state));
							items.add(entry);
						}
					}
					if (isBlock) {
						items.add(item);
					}
					return items.toArray(new JMenuItem[0]);
				}
				return new JMenuItem[0];
			}
		}

		/**
		 * The context follows the last pressed order, and nothing is shown when the item list is
		 * empty. Which of press or release reports isPopupTrigger depends on the platform, so both
		 * call this.
		 */
		private boolean maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				Context context = Context.EMPTY_CONTEXT;
				if ((m_order != null) && (m_order.isBlock())) {
					context = Context.BLOCK_CONTEXT;
				}
				else
					if ((m_order != null) && (!m_order.isBlock())) {
						context = Context.ORDER_CONTEXT;
					}

				JMenuItem[] items = providePopupMenu(context, m_order);
				if (items.length > 0) {
					m_menu = createPopup(items);
					m_menu.show(e.getComponent(), e.getX(), e.getY());
					return true;
				}

			}
			return false;
		}

		@Override
        public void mousePressed(MouseEvent e) {
			DBModel.updateLastAccess();
			if (e.getComponent() == m_list) {

			}
			else
				if (e.getComponent() == m_grid) {
					OrderShape dragged = m_grid.findShapeAt(e.getX(), e.getY());
					if (dragged != null) {
						startSelect(m_grid, e.getPoint(), dragged.getOrder(), dragged);
						dragged.setSelected(true);
						maybeShowPopup(e);
					}
					else {
						startSelect(m_grid, e.getPoint(), null, null);
					}
				}
			m_grid.revalidate();
			m_grid.repaint();
		}

		/**
		 * The first reason is preselected, so DBModel must supply at least one reason; the dialog
		 * returns null when the user cancels.
		 */
		private String provideReason(String reasonHeader) {
			String reasons[] = DBModel.getReasons();
			return (String) JOptionPane.showInputDialog(m_grid, reasonHeader,
			    reasonHeader, JOptionPane.QUESTION_MESSAGE, null, reasons, reasons[0]);
		}

		@Override
        public void mouseReleased(MouseEvent e) {
			DBModel.updateLastAccess();
			if (e.getComponent() == m_list) {
				Point pt = e.getPoint();
				Container panel = findPanel();
				pt = SwingUtilities.convertPoint(m_list, pt, panel);
				if (isDragging()
				    && (SwingUtilities.getDeepestComponentAt(panel, pt.x, pt.y) instanceof ScheduleGrid)) {
					// The check uses the ghost's left edge, which getBoundsOnMove sets to the
					// column start plus one, so it finds the same column.
					if (canImport(m_tempBounds.x, m_tempBounds.y, m_tempBounds.y
					    + m_tempBounds.height, m_order)) {
						Order dropOrder = m_order;
						addOrder(m_order, false, new Point(m_tempBounds.x, m_tempBounds.y));
						m_list.removeOrder(dropOrder, false);
					}
				}
			}
			else
				if (e.getComponent() == m_grid) {
					// A release with more than one click on a pressed order opens the double-click
					// page and skips any drag handling.
					if ((e.getClickCount() > 1) && (!e.isPopupTrigger()) && (m_order != null)) {
						ScheduleController.this.actionPerformed(new ActionEvent(this, 7777,
						    "DOUBLECLICK"), m_order);
					}
					else
						if (maybeShowPopup(e)) {
							// do nothing else
						}
						else {
							if (isDragging()) {
								Point pt = e.getPoint();
								Container panel = findPanel();
								pt = SwingUtilities.convertPoint(m_source, pt, panel);
								Component dest = SwingUtilities.getDeepestComponentAt(panel, pt.x,
								    pt.y);
								// Dropping a dragged shape on the order list unschedules it;
								// dropping it on the grid reschedules it, and releasing anywhere
								// else does nothing.
								if (dest instanceof JOrderList) {
									doUnschedule();
								}
								else
									if (dest instanceof ScheduleGrid) {
										doReschedule();
									}
							}
							else
								if (isResizing()) {
									doReschedule();
								}
						}
				}

			dispatch(e);
			cancel();
			m_grid.setDefaultCursor();
			m_grid.revalidate();
			m_grid.repaint();
		}

		/**
		 * Cancelling the reason dialog resets the gesture and rebuilds shapes from DBModel.
		 * Otherwise the selected shape is removed, the server is told, and the order is selected
		 * again; non-block orders go back to the list.
		 */
		private void doUnschedule() {
			String reasonHeader = "Reason of order unscheduling:";
			String reason = provideReason(reasonHeader);
			if (reason == null) { cancel(); modelChanged(); return; }
			removeOrder(m_order, true);
			unscheduleOrder(m_order, reason);
			// remove focus frame
			selectOrder(m_order, m_shape);
			if (!m_order.isBlock()) {
				m_list.addOrder(m_order);
			}
		}

		/**
		 * The shape is marked unavailable even when nothing changed. A reschedule is sent only
		 * when the bounds differ, and it may need a reason depending on the server threshold.
		 */
		private void doReschedule() {
			String reason = "";
			m_shape.setUnavaiable(true);
			int x = m_tempBounds.x;
			int upperY = m_tempBounds.y;
			int lowerY = m_tempBounds.y + m_tempBounds.height;
			if (isChanged(m_startBounds, m_tempBounds)) {
				if (shouldProvideReason(m_startBounds, m_tempBounds, m_updater.m_communicator.getReschedulingThreshold())) {
					String reasonHeader = "Reason of order rescheduling:";
					reason = provideReason(reasonHeader);
					if (reason == null) { cancel(); modelChanged(); return; }
				}
				m_grid.removeOrderShape(m_shape);
				changeOrder(m_order, new Point(x, upperY), new Point(x, lowerY), true,
				    reason);
			}
		}

		/**
		 * Any difference of a single pixel in position or size counts as a change.
		 */
		private boolean isChanged(Rectangle startBounds,
		    Rectangle tempBounds) {
			return (!tempBounds.equals(startBounds));
		}

		/**
		 * A threshold of 0 asks for a reason on any change. Moving to another modality always
		 * asks, and the modality at the start column must be non-null. Otherwise start and end
		 * times are compared in milliseconds: with a threshold of 15, a start moved by 20 minutes
		 * gives 1,200,000 > 900,000, so a reason is needed.
		 */
		private boolean shouldProvideReason(Rectangle startBounds,
		    Rectangle tempBounds, int threshold) {
      if (threshold == 0){
        return !tempBounds.equals(startBounds);
      }
      int minColumn = realX2logic(startBounds.x);
      int maxColumn = realX2logic(tempBounds.x);
      
      if (!m_model.getModalityAt(minColumn).equals(m_model.getModalityAt(maxColumn))){
        return true;
      }
      int minTime1 = realY2logic(startBounds.y);
      int maxTime1 = realY2logic(startBounds.y + startBounds.height);
      int minTime2 = realY2logic(tempBounds.y);
      int maxTime2 = realY2logic(tempBounds.y + tempBounds.height);

      long overallMinTime = m_model.getDateTimeAt(minColumn, minTime1, m_isnapSize);
      long overallMaxTime = m_model.getDateTimeAt(minColumn, maxTime1, m_isnapSize);
      long overallMinTime2 = m_model.getDateTimeAt(maxColumn, minTime2, m_isnapSize);
      long overallMaxTime2 = m_model.getDateTimeAt(maxColumn, maxTime2, m_isnapSize);
      int ms = 1000 * 60;      
      
      if (Math.abs(overallMinTime - overallMinTime2) > threshold * ms){
          return true;
      }
      if (Math.abs(overallMaxTime - overallMaxTime2) > threshold * ms){
          return true;
      }
      return false;
		}

	}
}
