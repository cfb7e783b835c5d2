/*
 * Builds a scheduling screen: a toolbar on top, a split pane holding order and patient detail tabs
 * beside a scrollable schedule grid with row and column headers, and a right column with a date
 * picker above tabs for a facility and modality check tree and a list of unscheduled orders. The
 * constructor wires a ScheduleGridModel, a ScheduleController and the given ScheduleModelUpdater
 * together and builds the layout. It then scrolls the grid, on the event thread, to a saved point
 * or to the operating start hour. The check tree is the shared selection state: selectNode spreads
 * a state down and up the tree and copies the checked items into DBModel, and changeModalitiesList
 * reloads the grid's orders for the visible dates. View settings such as mode, sort order, scale,
 * tab indices, info visibility and follow-order are read from DBModel statics at build time and
 * written back when the user changes them.
 */
package com.hs.erad.client;

import com.hs.erad.model.Facility;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;
import com.hs.erad.model.Patient;
import com.hs.erad.model.Procedure;
import com.hs.swingx.JGrid;
import com.hs.swingx.ResizablePanel;
import com.hs.swingx.calendar.JCalendar;
import com.hs.swingx.grid.JGridHeader;
import com.hs.swingx.table.CheckNode;
import com.hs.swingx.table.CheckRenderer;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;
import com.hs.util.ThreeStateBoolean;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves as the ActionListener for every toolbar button that makeNavigationButton creates, and
 * dispatches on the action command strings declared below.
 */
public class ClientGUIPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 6563070353277957362L;

    /**
     * Action commands for the calendar view buttons; actionPerformed maps each one to a
     * SchedulerConstants calendar mode.
     */
    private static final String CALENDAR_DAY = "CALENDAR_DAY";
    private static final String CALENDAR_WEEK5 = "CALENDAR_WEEK5";
    private static final String CALENDAR_WEEK7 = "CALENDAR_WEEK7";
    private static final String CALENDAR_MONTH = "CALENDAR_MONTH";
    
    /**
     * Action commands for the two sort toggles; they map to ORDER_ITEM_DATE and ORDER_DATE_ITEM in
     * changeCalendarOrder.
     */
    private static final String CALENDAR_BY_TYPE = "CALENDAR_BY_TYPE";
    private static final String CALENDAR_BY_DATE = "CALENDAR_BY_DATE";
    
    /**
     * Commands for undo, redo, block creation and the info pane toggle; only the last two have
     * buttons in addButtons.
     */
    private static final String CALENDAR_UNDO = "CALENDAR_UNDO";
    private static final String CALENDAR_REDO = "CALENDAR_REDO";
    private static final String CALENDAR_NEW  = "CALENDAR_NEW";
    private static final String INFO_SHOW     = "INFO_SHOW";
    
    /**
     * Commands for the grid time-scale toggles; each maps to the SchedulerConstants minute scale
     * with the same number.
     */
    private static final String SHOW_INTERVAL_15 = "SHOW_INTERVAL_15";
    private static final String SHOW_INTERVAL_20 = "SHOW_INTERVAL_20";
    private static final String SHOW_INTERVAL_30 = "SHOW_INTERVAL_30";
    private static final String SHOW_INTERVAL_60 = "SHOW_INTERVAL_60";

    /**
     * Receives the controller as its result and warning listener, and carries out page navigation,
     * list changes and block creation for this panel.
     */
    ScheduleModelUpdater m_updater;

    JGridHeader m_leftHeader;
    JGridHeader m_topHeader;
    ScheduleGridModel m_gridModel;
    ScheduleController m_controller;
    JCalendar m_calendarPanel;
    OrderTransferHandler m_transferHandler;
    MouseListener      m_listener;

    JComboBox    m_comboBox;

    JList        m_modalitiesList;
    JTabbedPane   m_infoPanel;
    JTabbedPane  m_ordersPanel;

    ScheduleGrid m_grid;
    
    JScrollPane m_scroll;
    JSplitPane  m_splitPane;
    
    ResizablePanel m_orderComponent;

    /**
     * Static, so it outlives any single panel instance. saveSelectedFacilities fills it when
     * Follow order is switched on, and restoreSelectedFacilities empties it after the saved checks
     * are put back.
     */
    static List<CheckNode> m_savedTree;
    
    
    String m_currentStatusFilter    = "ALL STATUSES";
    String m_currentProcedureFilter = "ALL PROCEDURES";
    
    OrderInformationPanel   m_orderInformationPanel;
    PatientInformationPanel m_patientInformationPanel;

    NodeSelectionListener m_nodeListener;
    JSpinner          m_gridSpinner;
    
    JCheckBox         m_gridcb;

    JTree m_tree;
    int   m_igridSize;
    
    OrdersListModel m_listModel;

    JButton m_filterButton;

    JButton m_listButton;
    JButton m_listsButton;

    JButton m_sortButton;
    JLabel  m_labelAmount;
    
    JOrderList   m_ordersList;
    JCheckBox    m_filterCheckBox;
    /**
     * Its text follows DBModel's selected list through the selectedListChanged callback registered
     * in makePendingOrdersPanel.
     */
    JLabel        m_selectedListLabel = new JLabel();
    JComboBox      m_selectedListCombo;

    /**
     * The updater gets the controller as listener before any GUI exists. m_orderComponent must
     * exist before createAndShowGUI, because createGrid adds it to the grid.
     */
    public ClientGUIPanel(ScheduleModelUpdater updater) {
        m_updater = updater;
        m_controller = new ScheduleController();
        m_updater.setResultListener(m_controller);
        m_updater.setWarningListener(m_controller);
        
        // Mode, order and scale come from the values DBModel keeps, so the grid reopens in the
        // last view. The modality list starts empty and is first filled by changeModalitiesList at
        // the end of createAndShowGUI.
        m_gridModel = new ScheduleGridModel(
                Locale.getDefault(),
                new ArrayList(),
                DBModel.getCalendarMode(),
                DBModel.getCalendarOrder(),
                0, 24,
                DBModel.getCalendarScale());

        // Placeholder drag preview with no order attached; createGrid adds it to the grid hidden,
        // and a drag gesture replaces the field with a real preview.
        m_orderComponent = new ResizablePanel("", 0, null, m_controller.m_snapProvider, 0);
        
            
        // Created only by the first panel; later panels reuse the same static list and any nodes
        // saved in it.
        if(m_savedTree == null)
            m_savedTree = new ArrayList();


        createAndShowGUI();
        // The 100 ms sleep followed by invokeLater places the scroll after the constructor has
        // returned and after the event work queued so far. Scrolling inside the constructor would
        // act on a grid that is not yet laid out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                    // An interrupt is only printed; the scroll below is still posted.
                    System.out.println(e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null point other than the origin is taken as a saved scroll
                        // position; the filter, sort and list buttons store it before leaving this
                        // page.
                        Point p = DBModel.getCalendarPoint();
                        int ypos = 0;
                        if(p != null && (new Point(0,0)).equals(p) != true) {
                            ypos = (int)p.getY();
                        }
                        else {
                            // With no saved position, the grid opens at the model's operating-from
                            // hour, which the controller turns into a pixel offset. A saved point
                            // of exactly (0,0) also takes this path, so the view opens at that
                            // hour rather than at the top.
                            int hour = m_gridModel.getOperatingFrom();
                            ypos = m_controller.logicY2real(hour);
                        }


                        // Starting from the current visible rectangle keeps its width and height,
                        // so only the origin moves.
                        Rectangle r = m_grid.getVisibleRect();



                        // The x comes from the saved point whenever one exists, including (0,0);
                        // otherwise it stays at the current horizontal scroll.
                        if(p != null)
                            r.x = (int)p.getX();
                        r.y = ypos;

                        m_grid.scrollRectToVisible(r);
                        m_grid.revalidate();
                        m_scroll.repaint();
                    }
                });
            }


        }).start();



    }

    /**
     * Exposes the controller's drag controller, which makePendingOrdersPanel also attaches to the
     * orders list as a mouse and motion listener.
     */
    public OrderDragController getDragController() {
        return m_controller.getDragController();
    }

    /**
     * Returns a panel laid out in five rows and one column with a 3-pixel vertical gap.
     */
    protected JPanel createLabelsGrid() {
        return new JPanel(new GridLayout(5, 1, 0, 3));
    }

    /**
     * Requires m_transferHandler and m_orderComponent to be set already; createAndShowGUI creates
     * the handler first for this reason. Both headers and the grid share m_gridModel, so any
     * change the controller makes to the model shows in all three.
     */
    private JComponent createGrid() {

        m_topHeader = new JGridHeader(m_gridModel, 2);
        m_topHeader.setRenderer(new DateColumnsRenderer());


        m_leftHeader = new JGridHeader(m_gridModel, 1);
        m_leftHeader.setRenderer( new TimeRowsRenderer());

        m_grid = new ScheduleGrid(m_gridModel);
        m_grid.setGridRenderer(new ScheduleGridRenderer());
        m_grid.setColumnsHeader(m_topHeader);
        m_grid.setRowsHeader(m_leftHeader);
        m_grid.setTransferHandler(m_transferHandler);
        // The hidden preview panel lives inside the grid so it can be positioned in grid
        // coordinates while an order is dragged over it.
        m_grid.add(m_orderComponent);
        m_orderComponent.setVisible(false);


        // The controller is wired only after m_grid exists, because setGrid needs the finished
        // grid.
        m_controller.setUpdater(m_updater);
        m_controller.setModel(m_gridModel);
        m_controller.setGrid(m_grid);
        m_controller.setSnapToGrid(true);


        // Lets the controller react to DBModel changes; the panel adds a second listener of its
        // own in makePendingOrdersPanel.
        DBModel.getInstance().addModelListener(m_controller);


        // The grid's preferred size equals the headers' extents, so the scroll pane can reach
        // every column and every time row.
        int width = m_topHeader.getPreferredSize().width;
        int height = m_leftHeader.getPreferredSize().height;

        m_grid.setPreferredSize(new Dimension(width, height));

        // Filler panels for the scroll pane corners, given the same light blue as the header area.
        JPanel ll1 = new JPanel();
        ll1.setBackground(new Color(144, 172, 248));
        JPanel ll2 = new JPanel();
        ll2.setBackground(new Color(144, 172, 248));

        JPanel lr1 = new JPanel();
        lr1.setBackground(new Color(144, 172, 248));
        JPanel lr2 = new JPanel();
        lr2.setBackground(new Color(144, 172, 248));

        m_scroll = new JScrollPane(m_grid);
        m_scroll.setColumnHeaderView(m_topHeader);
        m_scroll.setRowHeaderView(m_leftHeader);
        m_scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, ll1);
        m_scroll.setCorner(JScrollPane.UPPER_RIGHT_CORNER, lr1);
        m_scroll.setViewportBorder(BorderFactory.createLineBorder(Color.black));
        m_scroll.setAutoscrolls(true);

        // Vertical scrolling moves 5 px per arrow click and 60 px per page. Horizontal scrolling
        // moves one minimum column width per click and three per page; for example, a 100 px
        // minimum gives steps of 100 px and 300 px.
        m_scroll.getVerticalScrollBar().setBlockIncrement(60);
        m_scroll.getVerticalScrollBar().setUnitIncrement(5);
        m_scroll.getHorizontalScrollBar().setBlockIncrement(m_grid.getMinColumnWidth() * 3);
        m_scroll.getHorizontalScrollBar().setUnitIncrement(m_grid.getMinColumnWidth());

        return m_scroll;

    }

    /**
     * All grid order loads in this class pass through here to the controller.
     */
    private void setOrders(Collection<Order> orders) {
        m_controller.setOrders(orders);
    }

    /**
     * Keeps a single visible selection. A click that comes from the grid clears the list
     * selection; any other sender clears the grid's selected shape. A null order also blanks the
     * patient tab.
     */
    protected void showOrderInformation(Object sender, Order order)
    {
        if(!(sender instanceof JGrid))
            m_grid.setSelectedShape(null);
        else
            m_ordersList.clearSelection();

        // Needs the panels built by createOrderInformationPane and createPatientInformationPane,
        // both of which run inside createAndShowGUI.
        m_orderInformationPanel.setOrder(order);
        if(order != null)
            showPatientInformation(order.getPatient());
        else
            showPatientInformation(null);
    }

    protected void showPatientInformation(Patient patient)
    {
        m_patientInformationPanel.setPatient(patient);
    }

    /**
     * Stores the panel in a field so showOrderInformation can update it later.
     */
    protected Component createOrderInformationPane() {
        m_orderInformationPanel = new OrderInformationPanel();
        m_orderInformationPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_orderInformationPanel.setBackground(new Color(204, 204, 204));
        m_orderInformationPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
        return m_orderInformationPanel;
    }

    /**
     * Stores the panel so showPatientInformation can update it.
     */
    protected Component createPatientInformationPane() {
        m_patientInformationPanel = new PatientInformationPanel();
        m_patientInformationPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        m_patientInformationPanel.setBackground(new Color(204, 204, 204));
        return m_patientInformationPanel;
    }

    protected JTabbedPane createInformationPane()
    {
        final JTabbedPane tabbedPane = new JTabbedPane();
        Component panel1 = createOrderInformationPane();
        Component panel2 = createPatientInformationPane();

        tabbedPane.addTab ("Order", panel1);
        tabbedPane.addTab ("Patient", panel2);
        // Restores the last chosen tab from DBModel; the listener below writes every later change
        // back.
        tabbedPane.setSelectedIndex(DBModel.getCalendarInfoTabIndex());

        tabbedPane.addChangeListener (new ChangeListener() {
            public void stateChanged (ChangeEvent evt) {
                DBModel.setCalendarInfoTabIndex(tabbedPane.getSelectedIndex());
            }
        }); 
        
        tabbedPane.setBackground (new Color(204,204,204));
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        tabbedPane.setFont(new Font("Arial", Font.BOLD, 11));
        
        return tabbedPane;
    }

    protected JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar ();
        addButtons(toolBar);

        toolBar.setFloatable (false);
        toolBar.setOpaque (true);
        toolBar.setBackground(new Color(204, 204, 204));
        toolBar.setMargin(new Insets(3,3,3,3));
        return toolBar;
    }

    /**
     * Each toggle is created already selected. ButtonGroup.add leaves only the first button of a
     * group selected, and the setSelected calls then move the group's choice to the button that
     * matches DBModel. Calling setSelected does not fire actionPerformed, so restoring these
     * states does not change the view a second time.
     */
    protected void addButtons(JToolBar toolBar) {
        AbstractButton button = null;
        //first group
        
        ButtonGroup group = new ButtonGroup();
        // Day, work week and week form one exclusive group; the chosen button picks the grid's
        // calendar mode through actionPerformed.
        button = makeNavigationButton("co-1", CALENDAR_DAY,   "Day", "Day", true);
        toolBar.add(button);
        group.add(button);
        button.setSelected(DBModel.getCalendarMode() == SchedulerConstants.CALENDAR_MODE_DAY);

        button = makeNavigationButton("co-5", CALENDAR_WEEK5, "Work Week", "Work Week", true);
        toolBar.add(button);
        group.add(button);
        button.setSelected(DBModel.getCalendarMode() == SchedulerConstants.CALENDAR_MODE_WEEK5);

        button = makeNavigationButton("co-7", CALENDAR_WEEK7, "Week", "Week", true);
        toolBar.add(button);
        group.add(button);
        button.setSelected(DBModel.getCalendarMode() == SchedulerConstants.CALENDAR_MODE_WEEK);
        //end first group
        
        toolBar.addSeparator();
        
        // The two sort toggles form their own group, independent of the mode group.
        ButtonGroup groupo = new ButtonGroup();
        //second group
        button = makeNavigationButton("cm-1", CALENDAR_BY_DATE, "Order by date", "By date", true);
        groupo.add(button);
        button.setSelected(DBModel.getCalendarOrder() == SchedulerConstants.ORDER_DATE_ITEM);
        toolBar.add(button);

        button = makeNavigationButton("cm-2", CALENDAR_BY_TYPE, "Order by modality", "By modality", true);
        groupo.add(button);
        button.setSelected(DBModel.getCalendarOrder() == SchedulerConstants.ORDER_ITEM_DATE);
        toolBar.add(button);
        //end second group

        toolBar.addSeparator();
        
        // The four interval toggles form a third group; only one scale can be active at a time.
        ButtonGroup gr1 = new ButtonGroup();
        
        button = makeNavigationButton("cm-15", SHOW_INTERVAL_15, "Set interval to 15 minutes", "15 minutes", true);
        gr1.add(button);
        button.setSelected(DBModel.getCalendarScale() == SchedulerConstants.MINUTE_SCALE_15);
        toolBar.add(button);

        button = makeNavigationButton("cm-20", SHOW_INTERVAL_20, "Set interval to 20 minutes", "20 minutes", true);
        gr1.add(button);
        button.setSelected(DBModel.getCalendarScale() == SchedulerConstants.MINUTE_SCALE_20);
        toolBar.add(button);

        button = makeNavigationButton("cm-30", SHOW_INTERVAL_30, "Set interval to 30 minutes", "30 minutes", true);
        gr1.add(button);
        button.setSelected(DBModel.getCalendarScale() == SchedulerConstants.MINUTE_SCALE_30);
        toolBar.add(button);
        
        button = makeNavigationButton("cm-60", SHOW_INTERVAL_60, "Set interval to 60 minutes", "60 minutes", true);
        gr1.add(button);
        button.setSelected(DBModel.getCalendarScale() == SchedulerConstants.MINUTE_SCALE_60);
        toolBar.add(button);

        toolBar.addSeparator();        

        // Not in any group, so it toggles on its own; its state follows DBModel.isCalendarInfo.
        button = makeNavigationButton("info", INFO_SHOW, "Show/hide information pane", "Info show/hide", true);
        button.setSelected(DBModel.isCalendarInfo());
        toolBar.add(button);
        
        toolBar.addSeparator();
        
        // A plain button, because block creation is a one-off action rather than a persistent
        // state.
        toolBar.add(makeNavigationButton("new", CALENDAR_NEW, "Create block", "Create block", false));
    }

    /**
     * Returns null after logging the path when the image is missing, so callers must accept a
     * button without an icon.
     */
    protected ImageIcon getIcon(String name) {
        String imgLocation = "/com/hs/erad/client/images/" + name;
        URL imageURL = getClass().getResource(imgLocation);
        if (imageURL != null) {
            return new ImageIcon(imageURL);
        } else {
            System.err.println("Resource not found: " + imgLocation);
            return null;
        }
    }

    /**
     * One shared instance of ButtonCreator; makePendingOrdersPanel uses it for the list, filter
     * and sort buttons.
     */
    public static final ButtonCreator BUTTONMAKER = new ButtonCreator();

    public static class ButtonCreator {
        /**
         * Looks up three images from imageName: the base .gif, plus -pressed.gif and -roll.gif
         * variants. The pressed image doubles as the selected icon. Each missing image is logged
         * and skipped. These buttons get no action command or listener here; callers attach their
         * own.
         */
        protected JButton makeUsualButton(String imageName, String toolTipText) {
            String imgLocation = "/com/hs/erad/client/images/" + imageName + ".gif";
            String imgLocationPressed = "/com/hs/erad/client/images/" + imageName + "-pressed.gif" ;
            String imgLocationRoll = "/com/hs/erad/client/images/" + imageName + "-roll.gif" ;

            URL imageURL = ClientGUIPanel.class.getResource(imgLocation);
            URL imageURLPress = ClientGUIPanel.class.getResource(imgLocationPressed);
            URL imageURLRoll = ClientGUIPanel.class.getResource(imgLocationRoll);

            JButton button = new JButton();
            //Look and feel
            button.setMargin(new Insets(0,0,0,0));
            button.setIconTextGap(0);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setOpaque(true);
            button.setBackground(new Color(204, 204, 204));
            button.setToolTipText(toolTipText);

            if(imageURL != null) {
                button.setIcon(new ImageIcon(imageURL));
            } else {
                // Without a base image, the label is the text after the first '-': "btn-filter"
                // shows "filter". A name with no '-' gives indexOf -1, so the substring starts at
                // 0 and the whole name is shown.
                button.setText(imageName.substring(imageName.indexOf('-') + 1));
                System.err.println("Resource not found: " + imgLocation);
            }


            if(imageURLPress != null) {
                ImageIcon icon = new ImageIcon(imageURLPress);
                button.setPressedIcon(icon);
                button.setSelectedIcon(icon);
            }
            else
                System.err.println("Resource not found: " + imgLocationPressed);


            if(imageURLRoll != null)
                button.setRolloverIcon(new ImageIcon(imageURLRoll));
            else
                System.err.println("Resource not found: " + imgLocationRoll);


            return button;
        }
    }

    /**
     * Uses the same three-image naming as makeUsualButton, but registers this panel as the
     * listener and sets actionCommand so actionPerformed can dispatch. altText serves both as the
     * icon description and as the label when the base image is missing.
     */
    protected AbstractButton makeNavigationButton(String imageName,
                                                 String actionCommand,
                                                 String toolTipText,
                                                 String altText, boolean toggle) {
        String imgLocation = "/com/hs/erad/client/images/" + imageName + ".gif";
        String imgLocationPressed = "/com/hs/erad/client/images/" + imageName + "-pressed.gif" ;
        String imgLocationRoll = "/com/hs/erad/client/images/" + imageName + "-roll.gif" ;

        URL imageURL = this.getClass().getResource(imgLocation);
        URL imageURLPress = this.getClass().getResource(imgLocationPressed);
        URL imageURLRoll = this.getClass().getResource(imgLocationRoll);

        AbstractButton button;
        // Toggle buttons start selected; addButtons depends on ButtonGroup and setSelected to
        // settle the final state.
        if(toggle)
            button = new JToggleButton("", true);
        else
            button = new JButton();

        button.setActionCommand(actionCommand);
        button.setToolTipText(toolTipText);
        button.addActionListener(this);
        //Look and feel
        button.setMargin(new Insets(0,0,0,0));
        button.setIconTextGap(0);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder());



        if(imageURL != null) {
            button.setIcon(new ImageIcon(imageURL, altText));
        } else {
            button.setText(altText);
            System.err.println("Resource not found: " + imgLocation);
        }


        if(imageURLPress != null) {
            ImageIcon icon = new ImageIcon(imageURLPress, altText) ;
            button.setPressedIcon(icon);
            button.setSelectedIcon(icon);
        }
        else
            System.err.println("Resource not found: " + imgLocationPressed);


        if(imageURLRoll != null)
            button.setRolloverIcon(new ImageIcon(imageURLRoll, altText));
        else
            System.err.println("Resource not found: " + imgLocationRoll);


        return button;
    }


    /**
     * The order of steps matters. The transfer handler must exist before createGrid, m_grid must
     * exist before createTabbedPane builds the orders panel (its listeners and the restore step
     * use it), and the facility tree built inside createTabbedPane must exist before
     * checkModalities.
     */
    void createAndShowGUI() {
        m_transferHandler = new OrderTransferHandler();
        setLayout(new BorderLayout());

        setBorder(BorderFactory.createEmptyBorder());

        JPanel gridPanel = new JPanel (new BorderLayout ());
        JComponent grid = createGrid ();

        m_infoPanel = createInformationPane();
        // Restores whether the info tabs were shown last time.
        m_infoPanel.setVisible(DBModel.isCalendarInfo());

        m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        m_splitPane.setLeftComponent(m_infoPanel);
        m_splitPane.setRightComponent(grid);

        m_splitPane.setOneTouchExpandable(false);
        m_splitPane.setDividerSize(4);


        // Minimum sizes limit how far the divider can move in either direction.
        grid.setMinimumSize(new Dimension(400, 100));
        m_infoPanel.setMinimumSize(new Dimension(200,150));

        gridPanel.add (m_splitPane, BorderLayout.CENTER);

        m_controller.setParentPanel(this);

        add (gridPanel, BorderLayout.CENTER);

        JToolBar toolBar = createToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover (true);
        add(toolBar, BorderLayout.PAGE_START);

        JPanel rightPanel = new JPanel(new BorderLayout ());
        m_calendarPanel = new JCalendar();
        m_calendarPanel.addLocaleStateListener (m_controller);
        m_ordersPanel = createTabbedPane();

        rightPanel.add (m_calendarPanel, BorderLayout.NORTH);
        rightPanel.add (m_ordersPanel, BorderLayout.CENTER);
        add (rightPanel, BorderLayout.EAST);


        setBackground (new Color(204,204,204));
        grid.setBackground(new Color(204,204,204));
        rightPanel.setBackground(new Color(204,204,204));
        gridPanel.setBackground(new Color(204,204,204));

        // First checks the tree to match DBModel's saved selection, or checks everything when
        // nothing is saved. Then it loads the grid with the modalities that are now checked.
        checkModalities();
        changeModalitiesList(m_nodeListener.getSelectedModalities());

        // A day of -1 means no saved date, so the picker keeps its default.
        if(DBModel.getCalendarDay() != -1)
            m_calendarPanel.setSelectedDate(DBModel.getCalendarYear(),
                    DBModel.getCalendarMonth(),
                    DBModel.getCalendarDay());
        
        // The saved date is applied before the controller is registered as date-selection
        // listener, so any notice sent by that call does not reach the controller. The select call
        // afterwards runs with the listener in place.
        m_calendarPanel.addDateSelectionListener(m_controller);
        m_calendarPanel.select();
    }

    /**
     * Rebuilds DBModel's selected modalities from the tree. It clears them first, then adds every
     * fully checked modality node and every fully checked facility that has no modality children.
     * The root is never added, and neither is a facility that has children.
     */
    void syncSelectedNodes() {
        DBModel.cleanSelectedModalities();
        Enumeration nodes = ((CheckNode)m_tree.getModel().getRoot()).breadthFirstEnumeration();
        while(nodes.hasMoreElements()) {
            CheckNode node = (CheckNode)nodes.nextElement();
            CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];
            if(pathNode.getState() == ThreeStateBoolean.TRUE) {
                if(pathNode.getUserObject() instanceof ModalityInterface)
                    DBModel.addSelectedModality((ModelObject)pathNode.getUserObject());
                else {
                    if(pathNode.getUserObject() instanceof Facility) {
                        if(pathNode.children().hasMoreElements() != true)
                           DBModel.addSelectedModality((ModelObject)pathNode.getUserObject());
                    }
                }
            }
        }
    }

    /**
     * When DBModel holds a saved selection, each matching modality node, and each matching
     * childless facility, is checked through selectNode, which also fixes parent states and syncs
     * DBModel. Nodes not in the list keep their current state.
     */
    void checkModalities() {
        List list = DBModel.getSelectedModalities();
        if(list.size() > 0) {
            //check
            Enumeration en = ((CheckNode)m_tree.getModel().getRoot()).breadthFirstEnumeration();
            while(en.hasMoreElements()) {
                CheckNode node = (CheckNode)en.nextElement();
                CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];
                if(pathNode.getUserObject() instanceof ModalityInterface) {
                    if(list.contains(pathNode.getUserObject()))
                        this.selectNode(pathNode, ThreeStateBoolean.TRUE);
                }
                else {
                    if(pathNode.getUserObject() instanceof Facility) {
                        if(pathNode.children().hasMoreElements() != true && list.contains(pathNode.getUserObject()))
                            this.selectNode(pathNode, ThreeStateBoolean.TRUE);
                    }

                }
            }
        }
        else {
            // With nothing saved, the root is checked, which checks the whole tree; the result is
            // then written back to DBModel.
            this.selectNode((CheckNode)m_tree.getModel().getRoot(), ThreeStateBoolean.TRUE);
            syncSelectedNodes();

        }
        m_tree.revalidate();
        m_tree.repaint();

    }

    /**
     * Rebuilds the list from DBModel's unscheduled orders, keeping only those that match the grid
     * model's current filter, and refreshes the count label.
     */
    void filterOrders() {
        m_listModel.clear();
        Collection orders = DBModel.getInstance().getUnscheduledOrders();

        Iterator it = orders.iterator();
        while(it.hasNext()) {
            Order order = (Order)it.next();
            if(m_controller.getModel().getFilter().isMatch(order))
                m_listModel.addElement(order);
        }
        m_labelAmount.setText(String.valueOf(m_listModel.getSize()));
    }

    /**
     * False while updateLists repopulates the combo. The changes it makes to the model can fire
     * the combo's action listener, which would otherwise send a list change to the updater for
     * each item.
     */
    boolean dispatchComboEvents;
    
    /**
     * Refills the combo from DBModel.getLists and selects DBModel's current list; dispatch is
     * switched back on only after the selection is set.
     */
    public void updateLists()
    {
        dispatchComboEvents = false;
        DefaultComboBoxModel model = (DefaultComboBoxModel)m_selectedListCombo.getModel();
        model.removeAllElements();
        for(String list : DBModel.getLists()) {
            model.addElement(list);
        }
        m_selectedListCombo.setSelectedItem(DBModel.getSelectedList());
        dispatchComboEvents = true;
    }

    /**
     * Needs m_grid and m_controller to exist already: the button listeners read the grid's visible
     * rectangle, and the restore step at the end clears its selected shape.
     */
    protected Component makePendingOrdersPanel() {

        JPanel root = new JPanel (new BorderLayout()); // order panel

        m_listModel = new OrdersListModel();
        m_listModel.addOrders(DBModel.getInstance().getUnscheduledOrders());

        m_ordersList = new JOrderList(m_listModel, m_controller);
        m_ordersList.setTransferHandler(m_transferHandler);
        
        m_currentStatusFilter = "ALL STATUSES";

        m_ordersList.setFont(new Font("Arial", Font.PLAIN, 11));
        OrderListCellRenderer orderListCellRenderer = new OrderListCellRenderer();
        m_ordersList.setCellRenderer(orderListCellRenderer);
        JScrollPane ordersScrollPane = new JScrollPane (m_ordersList);

        JPanel topPanel = new JPanel(new BorderLayout()); // top panel
        JPanel topPanelLeft  = new JPanel(new BorderLayout());
        JPanel topPanelRight = new JPanel(new GridLayout(1, 3, 1, 0));

        JPanel bottomPanel = new JPanel(new BorderLayout(2,0));

        topPanel.setBackground(new Color(204, 204, 204));
        topPanelLeft.setBackground(new Color(204, 204, 204));
        topPanel.add(topPanelRight, BorderLayout.EAST);
        topPanel.add(topPanelLeft, BorderLayout.CENTER);
        topPanelRight.setBackground(new Color(204, 204, 204));
        bottomPanel.setBackground(new Color(204, 204, 204));
        ordersScrollPane.setBackground(new Color(204, 204, 204));
        
        
        
       
        // Each navigation button stores the grid's visible origin in DBModel before leaving, so
        // the constructor's delayed scroll can return to the same spot.
        m_filterButton = BUTTONMAKER.makeUsualButton("btn-filter", "Edit filter");
        m_filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
                m_updater.goToFiltersPage();
            }
        });
        

        m_sortButton = BUTTONMAKER.makeUsualButton("btn-sort", "Change sort order");
        m_sortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
                m_updater.goToSortPage();
            }
        });
        
        
        m_listButton = BUTTONMAKER.makeUsualButton("btn-list", "List");
        m_listButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DBModel.setCalendarPoint(m_grid.getVisibleRect().getLocation());
                m_updater.goToListPage();
            }
        });

        topPanelRight.add(m_listButton);
        topPanelRight.add(m_filterButton);
        topPanelRight.add(m_sortButton);

        m_selectedListCombo = new JComboBox(new DefaultComboBoxModel());
        // The first fill happens before the action listener is added, so it cannot submit a
        // change.
        updateLists();

        m_selectedListCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object[] objects = m_selectedListCombo.getSelectedObjects();
                // Only the first selected item is sent, and only outside updateLists.
                if(dispatchComboEvents && objects != null && objects.length > 0)
                    m_updater.submitChangeList(objects[0].toString());
            }
        });


        topPanelLeft.add(m_selectedListCombo, BorderLayout.CENTER);


        // Acts only when exactly one order is selected and the press is a single click. It then
        // applies follow-order, shows the order's details and records it as DBModel's selected
        // order.
        m_ordersList.addMouseListener(new MouseAdapter()
        {
                public void mousePressed(MouseEvent e)
                {
                    Object[] values = m_ordersList.getSelectedValues();
                    if(values.length != 1)
                        return;

                    if(e.getClickCount() == 1) {
                        performFollowOrder(values[0], true);
                        e.consume();
                        showOrderInformation(e.getSource(), (Order)values[0]);
                        DBModel.setSelectedOrder((Order)values[0]);
                    }
                }
        });


        
        // On every model change, the list is refiltered and DBModel's selected order is selected
        // and scrolled into view again, but only while it is still unscheduled.
        DBModel.getInstance().addModelListener(new DBModelListener(){
            public void modelChanged() {
                filterOrders();
                m_labelAmount.setText(String.valueOf(m_listModel.getSize()));
                Order order = DBModel.getSelectedOrder();

                if(order != null) {
                    if(!order.getStatus().isScheduled())
                        m_ordersList.setSelectedValue(order, true);
                }
            }

            public void selectedListChanged() {
                m_selectedListLabel.setText(DBModel.getSelectedList());
            }
        });


        m_ordersList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
            }
        });
        
        
        // The controller's drag controller receives both press and motion events from the list,
        // which lets it begin an order drag from there.
        m_ordersList.addMouseMotionListener(m_controller.orderDragController);
        m_ordersList.addMouseListener(m_controller.orderDragController);
        


        
        m_filterCheckBox = new JCheckBox("Follow order");
        m_filterCheckBox.setSelected(DBModel.getFollowOrder());
        
        // Checking the box saves the tree's checked nodes and then lets the selected order drive
        // the grid and tree. Unchecking restores the saved checks, reloads the grid for them, and
        // calls performFollowOrder with false, which updates only the grid's suitable-modality
        // markers. The new state is stored in DBModel, and DBModel's selection is resynced on
        // every item event.
        m_filterCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                  ItemSelectable pressed = e.getItemSelectable();

                  if(m_filterCheckBox.equals(pressed)) {
                      if(m_filterCheckBox.isSelected()) {
                          // Saved before performFollowOrder rewrites the modality checks, so that
                          // unchecking can put them back.
                          saveSelectedFacilities();
                          
                          Object[] values = m_ordersList.getSelectedValues();
                          if(values.length == 1) {
                            performFollowOrder(values[0], true);
                            showOrderInformation(m_ordersList, (Order)values[0]);
                          }
                      }
                      else {
                          restoreSelectedFacilities();
                          changeModalitiesList(m_nodeListener.getSelectedModalities());
                          
                          Object[] values = m_ordersList.getSelectedValues();
                          if(values.length == 1) {
                            performFollowOrder(values[0], false);
                          }
                      }
                      DBModel.setFollowOrder(m_filterCheckBox.isSelected());
                  }
                  syncSelectedNodes();
            }
        });

        JLabel jl = new JLabel("Orders:", JLabel.LEADING);
        m_labelAmount =new JLabel();
        jl.setFont(new Font("Arial", Font.PLAIN, 11));
        m_labelAmount.setFont(new Font("Arial", Font.PLAIN, 11));
        m_filterCheckBox.setFont(new Font("Arial", Font.PLAIN, 11));
        m_filterCheckBox.setBackground(new Color(204, 204, 204));
        m_filterCheckBox.setOpaque(true);

        // The count starts at the size of the list as first filled; filterOrders and the model
        // listener keep it current afterwards.
        m_labelAmount = new JLabel(String.valueOf(m_listModel.getSize()));
        bottomPanel.add(jl, BorderLayout.WEST);
        bottomPanel.add(m_labelAmount, BorderLayout.CENTER);
        bottomPanel.add(m_filterCheckBox, BorderLayout.EAST);
        JPanel toppan = new JPanel(new GridLayout(2, 1, 0, 0));
        toppan.add(topPanel);
        toppan.add(bottomPanel);

        root.add (ordersScrollPane, BorderLayout.CENTER);
        root.add(toppan, BorderLayout.NORTH);

        // Restores a selected order left from a previous page only if it is still unscheduled. The
        // grid shape is cleared so the list holds the single selection.
        Order order = DBModel.getSelectedOrder();
        if(order != null) {
            if(!order.getStatus().isScheduled()) {
                m_grid.setSelectedShape(null);
                m_ordersList.setSelectedValue(order, true);
                performFollowOrder(order);
                showOrderInformation(m_ordersList, order);
            }
        }

        return root;

    }

    /**
     * Shorthand that applies follow-order with the flag set, so the grid follows whenever the
     * checkbox is on.
     */
    void performFollowOrder(Object ord)
    {
        performFollowOrder(ord, true);
    }

    /**
     * Appends every fully checked node, from the root down to the modalities. Nothing is cleared
     * first; only restoreSelectedFacilities empties the list.
     */
    void saveSelectedFacilities()
    {
        
        Enumeration nodes = ((CheckNode)m_tree.getModel().getRoot()).breadthFirstEnumeration();
        while(nodes.hasMoreElements()) {
            CheckNode node = (CheckNode)nodes.nextElement();
            CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];
            if(pathNode.getState() == ThreeStateBoolean.TRUE)
                m_savedTree.add(pathNode);
        }
    }

    /**
     * Nodes are matched by user object rather than by node identity. Matching nodes are checked;
     * unmatched modality nodes are unchecked; unmatched facilities and the root get their states
     * recomputed from their children by selectNode. The saved list is then emptied.
     */
    void restoreSelectedFacilities()
    {
        // the saved nodes may come from the tree before the applet page was loaded again
        List saved = new ArrayList();
        for(CheckNode savedNode : m_savedTree)
            saved.add(savedNode.getUserObject());
        Enumeration nodes = ((CheckNode)m_tree.getModel().getRoot()).breadthFirstEnumeration();
        while(nodes.hasMoreElements()) {
            CheckNode node = (CheckNode)nodes.nextElement();
            CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];
            if(saved.contains(pathNode.getUserObject()))
                selectNode(pathNode, ThreeStateBoolean.TRUE);
            else if(pathNode.getUserObject() instanceof ModalityInterface)
                selectNode(pathNode, ThreeStateBoolean.FALSE);
        }
        m_savedTree.clear();
    }

    /**
     * Anything other than an Order clears the grid's suitable-modality marking for today. For an
     * order, the full follow step (moving the date, narrowing the grid and tree) runs only when
     * the checkbox is on and flag is true. Every order call ends by passing the order's modality
     * and the procedure's modalities to the grid model.
     */
    void performFollowOrder(Object ord, boolean flag)
    {
        if(!(ord instanceof Order)) {
            m_gridModel.setSuitableModalities(null, null, DateTimeUtilities.extractDate(DBModel.getServerTime()));
            return;
        }

        Order order = (Order)ord;
        int dayOfMonth = 0;
        int monthOfYear = 0;
        int year = 0;

        ModalityInterface setModality = order.getModality();
        long currentDate = DateTimeUtilities.extractDate(DBModel.getServerTime());
        Procedure procedure = order.getProcedure();
        ModalityInterface modalities[] = DBModel.getInstance().getModalitiesByProcedure(procedure);
        List depModalities = new ArrayList();

        if(m_filterCheckBox.isSelected() && flag) {

            // Only a scheduled start later than the current-date value moves the picker; an order
            // starting at or before that value leaves the date alone.
            if(order.getScheduledStartTime() > currentDate) {
                dayOfMonth = DateTimeUtilities.getDay(order.getScheduledStartTime());
                monthOfYear = DateTimeUtilities.getMonth(order.getScheduledStartTime());
                year = DateTimeUtilities.getYear(order.getScheduledStartTime());
                m_calendarPanel.setSelectedDate(year, monthOfYear, dayOfMonth);
            }

            // Combines the procedure's modalities with the order's own modality; duplicates are
            // skipped only for the order's modality.
            depModalities.addAll(Arrays.asList(modalities));
            if(setModality != null && !depModalities.contains(setModality))
                depModalities.add(setModality);


            // The grid's modality list is set before reading first date and count, so the order
            // load uses the model's updated state.
            m_gridModel.setModalitiesList(depModalities);

            long firstDate = m_gridModel.getFirstDate();
            int datesCount = m_gridModel.getDatesCount();
            
            setOrders(DBModel.getInstance().getOrdersFor(firstDate, datesCount, depModalities));

            // Sets the tree to match the grid: every modality node becomes checked or unchecked
            // depending on whether it is in depModalities. Each selectNode call recomputes
            // ancestors and resyncs DBModel.
            Enumeration nodes = ((CheckNode)m_tree.getModel().getRoot()).breadthFirstEnumeration();
            while(nodes.hasMoreElements()) {
                CheckNode node = (CheckNode)nodes.nextElement();
                CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];
                if(pathNode.getUserObject() instanceof ModalityInterface)
                    selectNode(pathNode, depModalities.contains(pathNode.getUserObject()) 
                            ? ThreeStateBoolean.TRUE :ThreeStateBoolean.FALSE);
            }
        }
        m_gridModel.setSuitableModalities(setModality, modalities, currentDate);
    }

    /**
     * Builds a three-level tree: an "All facilities" root, one node per facility, and one node per
     * modality under its facility, all starting unchecked. The list collects nodes in creation
     * order, so nodes[0] is the root. NodeSelectionListener handles both clicks and selection
     * changes. This must run before checkModalities.
     */
    protected Component makeFacilityTreePanel() {

        JPanel root = new JPanel (new BorderLayout());

        Facility facilities[] = DBModel.getInstance().getFacilities();

        List list = new ArrayList();

        CheckNode top = new CheckNode("All facilities");
        list.add(top);

        for(int i = 0; i < facilities.length; ++i) {
            CheckNode facilityNode = new CheckNode(facilities[i], true, ThreeStateBoolean.FALSE);
            top.add(facilityNode);
            list.add(facilityNode);

            ModalityInterface modalityInterfaces[] = DBModel.getInstance().getModalitiesForFacility(
                    facilities[i]).toArray(new ModalityInterface[0]);
            for(int j = 0; j < modalityInterfaces.length; ++j) {
                CheckNode modalityNode = new CheckNode(modalityInterfaces[j], false, ThreeStateBoolean.FALSE);
                list.add(modalityNode);
                facilityNode.add(modalityNode);
            }
        }

        CheckNode nodes[] = (CheckNode[])list.toArray(new CheckNode[0]);

        m_tree = new JTree(nodes[0]);
        m_tree.setCellRenderer(new CheckRenderer());
        // Single selection, so a click affects one path at a time.
        m_tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        m_tree.putClientProperty("JTree.lineStyle", "Angled");

        m_nodeListener = new NodeSelectionListener(m_tree, top);
        m_tree.addMouseListener(m_nodeListener);
        m_tree.addTreeSelectionListener(m_nodeListener);
        m_tree.setFont(new Font("Arial", Font.BOLD, 11));
        JScrollPane scroll = new JScrollPane(m_tree);

        root.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        root.add(scroll, BorderLayout.CENTER);
        return root;

    }


    /**
     * Gives the same state to every node that the breadth-first enumeration returns from this
     * node, so a whole subtree flips together.
     */
    private static void selectNodeDown(CheckNode node, ThreeStateBoolean flag) {

        for (Enumeration nodes = node.breadthFirstEnumeration(); nodes.hasMoreElements();) {
            ((CheckNode) nodes.nextElement()).setState(flag);
        }    
    }

    /**
     * Starts from the given value and combines it with each direct child's state through
     * ThreeStateBoolean.and. A node with no children simply returns the starting value.
     */
    private static ThreeStateBoolean evaluateNodeSelection(CheckNode node, ThreeStateBoolean parent) {
        Enumeration children = node.children();
        ThreeStateBoolean result = parent;

        while(children.hasMoreElements()) {
            CheckNode cn = (CheckNode)children.nextElement();
            result = result.and(cn.getState());
        }
        return result;
    }

    /**
     * Walks from the node's parent up to the root. Each ancestor's state is the result for the
     * level below combined with all of that ancestor's children. For a modality under a facility
     * under the root, the path has length 3: the facility is computed first (i=1), then the root
     * (i=0). A lone root has a path of length 1 and is left unchanged.
     */
    private static void selectNodeUp(CheckNode node, ThreeStateBoolean flag) {

        TreeNode path[] = node.getPath();
        ThreeStateBoolean s = flag;
        if(path.length < 2)
            return;

        for(int i = path.length - 2; i >= 0; --i) {
            node = (CheckNode)path[i];
            s = evaluateNodeSelection(node, s);
            node.setState(s);
        }
    }

    /**
     * A modality only updates its ancestors. A facility first pushes its state down to its
     * modalities, then updates the root from them. Any other node, such as the root, only pushes
     * down. Every call ends by copying the checks into DBModel.
     */
    public void selectNode(CheckNode checkNode, ThreeStateBoolean flag) {

        checkNode.setState(flag);
        Object node = checkNode.getUserObject();
        if(node instanceof ModalityInterface) {
            selectNodeUp(checkNode, flag);
        }
        else
            if(node instanceof Facility) {
                selectNodeDown(checkNode, flag);
                selectNodeUp(checkNode, flag);
            }
            else
            {
                selectNodeDown(checkNode, flag);
            }

        syncSelectedNodes();
    }

    /**
     * Connects the check tree to the grid: both clicks and tree selection changes reload the grid
     * with the checked modalities.
     */
    class NodeSelectionListener extends MouseAdapter implements TreeSelectionListener
    {
        JTree m_tree_;
        CheckNode m_root;
        
        public void valueChanged(TreeSelectionEvent e) {
            Collection modalities = getSelectedModalities();
            changeModalitiesList(modalities);
        }
        
        NodeSelectionListener(JTree tree, CheckNode root) {
            m_tree_ = tree;
            m_root = root;
        }

        /**
         * Maps the click point to a row. A click on a row moves that node to its next check state
         * and spreads the change through selectNode. A click outside any row yields a null path
         * and changes nothing, but the grid is still reloaded.
         */
        public void mouseClicked(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            int row = m_tree_.getRowForLocation(x, y);
            TreePath path = m_tree_.getPathForRow(row);
            if (path != null) {
                CheckNode node = (CheckNode)path.getLastPathComponent();
                ThreeStateBoolean flag = node.getState();
                flag = flag.nextBooleanState();
                selectNode(node, flag);
                ((DefaultTreeModel)m_tree_.getModel()).nodeChanged(node);
                m_tree_.revalidate();
                m_tree_.repaint();
            }

            Collection modalities = getSelectedModalities();
            changeModalitiesList(modalities);
            
        }

        /**
         * Collects only modality nodes in the fully checked state. Unlike syncSelectedNodes, it
         * ignores facilities, so a checked facility with no modalities adds nothing to the grid.
         */
        Collection<ModalityInterface> getSelectedModalities() {
            Collection selected = new ArrayList();

            Enumeration nodes = m_root.breadthFirstEnumeration();
            while(nodes.hasMoreElements()) {
                CheckNode node = (CheckNode)nodes.nextElement();
                CheckNode pathNode = (CheckNode)node.getPath()[node.getPath().length - 1];

                if(pathNode.getUserObject() instanceof ModalityInterface) {
                    if(pathNode.getState() == ThreeStateBoolean.TRUE)
                        selected.add(pathNode.getUserObject());
                }
            }

            return selected;
        }
    }

    /**
     * The facility tree is built before the orders panel. The chosen tab is restored from DBModel
     * and every change is written back.
     */
    protected JTabbedPane createTabbedPane () {
        final JTabbedPane tabbedPane = new JTabbedPane();
        Component panel1 = makeFacilityTreePanel ();
        Component panel2 = makePendingOrdersPanel ();
        panel2.setBackground(new Color(204,204,204));
        tabbedPane.setPreferredSize (new Dimension(200,200));

        tabbedPane.addTab("Facilities", panel1);
        tabbedPane.addTab("Orders", panel2);
        tabbedPane.setSelectedIndex(DBModel.getCalendarListTabIndex());

        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged (ChangeEvent evt) {
                DBModel.setCalendarListTabIndex(tabbedPane.getSelectedIndex());
            }
        });

        tabbedPane.setBackground (new Color(204,204,204));
        tabbedPane.setFont(new Font("Arial", Font.BOLD, 11));

        return tabbedPane;
    }

    /**
     * Commands without a matching branch are ignored. The toggles in each group send their command
     * when clicked, and the view then changes through the controller.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if(CALENDAR_DAY.equals(cmd)){
            changeCalendarMode(SchedulerConstants.CALENDAR_MODE_DAY);
        } else if(CALENDAR_WEEK5.equals(cmd)) {
            changeCalendarMode(SchedulerConstants.CALENDAR_MODE_WEEK5);
        } else if(CALENDAR_WEEK7.equals(cmd)) {
            changeCalendarMode(SchedulerConstants.CALENDAR_MODE_WEEK);
        } else if(CALENDAR_MONTH.equals(cmd)) {
            changeCalendarMode(SchedulerConstants.CALENDAR_MODE_DAY);
        } else if(CALENDAR_BY_DATE.equals(cmd)) {
            changeCalendarOrder(SchedulerConstants.ORDER_DATE_ITEM);
        } else if(CALENDAR_BY_TYPE.equals(cmd)) {
            changeCalendarOrder(SchedulerConstants.ORDER_ITEM_DATE);
        } else if(CALENDAR_UNDO.equals(cmd)) {
            undo();
        } else if(CALENDAR_REDO.equals(cmd)) {
            redo();
        } else if(CALENDAR_NEW.equals(cmd)) {
            createBlock();
        } else if(INFO_SHOW.equals(cmd)) {
            changeInfoPanelVisibility();
        } else if(SHOW_INTERVAL_15.equals(cmd)) {
            changeCalendarMinutesScale(SchedulerConstants.MINUTE_SCALE_15);
        }else if(SHOW_INTERVAL_20.equals(cmd)) {
            changeCalendarMinutesScale(SchedulerConstants.MINUTE_SCALE_20);
        } else if(SHOW_INTERVAL_30.equals(cmd)) {
            changeCalendarMinutesScale(SchedulerConstants.MINUTE_SCALE_30);
        } else if(SHOW_INTERVAL_60.equals(cmd)) {
            changeCalendarMinutesScale(SchedulerConstants.MINUTE_SCALE_60);
        }
    }

    private void undo() {
    }

    private void redo() {
    }

    /**
     * The dialog is application-modal, so setVisible blocks until it closes. On success, each
     * entry is printed to standard output, but a block is requested from the updater only when the
     * data contains a "devprocID" key.
     */
    private void createBlock() {

        BlockNewPanel blockPanel = new BlockNewPanel(DBModel.getInstance().getBlockableExamsList());
        blockPanel.setTitle("Create block");
        blockPanel.setBackground(new Color(204,204,204));
        blockPanel.setFont(new Font("Tahoma", Font.BOLD, 11));
        blockPanel.pack();
        blockPanel.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        blockPanel.setLocationRelativeTo(this);
        blockPanel.setVisible(true);

        if(blockPanel.m_success) {
            Map  data = blockPanel.getData();
            Set keys = data.keySet();
            for(String key : (Set<String>)keys) {
                System.out.println("" + key + ": " + data.get(key));
            }
            if(data.containsKey("devprocID")) {
                m_updater.createBlock(data);
            }

        }

    }

    /**
     * Flips visibility and stores it in DBModel. Showing restores the divider's last location;
     * hiding moves the divider to 0 so the grid takes the full width.
     */
    private void changeInfoPanelVisibility() {
        m_infoPanel.setVisible(!m_infoPanel.isVisible());
        DBModel.setCalendarInfo(m_infoPanel.isVisible());
        if(m_infoPanel.isVisible()) {
            m_splitPane.setDividerLocation(m_splitPane.getLastDividerLocation());
        }
        else {
            m_splitPane.setDividerLocation(0);
        }
        
    }

    /**
     * The controller changes the mode first, so the model's first date and date count reflect the
     * new span before the orders are reloaded for the current modalities. The date picker switches
     * to the same selection mode.
     */
    private void changeCalendarMode(int newMode) {
        m_controller.changeCalendarMode(newMode);
        m_calendarPanel.setSelectionMode(newMode);
        
        long firstDate = m_gridModel.getFirstDate();
        int datesCount = m_gridModel.getDatesCount();
        
        setOrders(DBModel.getInstance().getOrdersFor(firstDate, datesCount, m_gridModel.getModalities()));
    }

    /**
     * Only the controller acts; no orders are reloaded here, unlike a change of mode.
     */
    private void changeCalendarOrder(int newOrder) {
        m_controller.changeCalendarOrder(newOrder);
    }
    
    private void changeCalendarMinutesScale(int scale) {
        m_controller.changeCalendarMinutesScale(scale);
    }
    
    /**
     * Sets the grid's modalities, then loads the orders for those modalities over the model's
     * visible date range. The tree listener, construction and the Follow order checkbox all funnel
     * through here.
     */
    void changeModalitiesList(Collection<ModalityInterface> list)
    {
        m_gridModel.setModalitiesList(list);

        long firstDate = m_gridModel.getFirstDate();
        int datesCount = m_gridModel.getDatesCount();
        setOrders(DBModel.getInstance().getOrdersFor(firstDate, datesCount, list));
    }

    /**
     * Registers itself as a move-only drag gesture recognizer on the orders list.
     */
    class OrderDragSource implements DragGestureListener, DragSourceListener {

        OrderDragSource() {
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(m_ordersList, DnDConstants.ACTION_MOVE, this);
        }

        /**
         * Starts a drag only for a single selected Order that is unscheduled. It replaces
         * m_orderComponent with a hidden preview labelled with the patient's long-form name, whose
         * height is the order's duration in minutes converted by logicY2real.
         */
        public void dragGestureRecognized(DragGestureEvent event)
        {
            Object[] values = m_ordersList.getSelectedValues();
            if(values.length != 1)
                return;

            if(values[0] != null && (values[0] instanceof Order)) {
                Order order = (Order)values[0];
                if(order.isUnscheduled()) {

                    OrderTransferable transferable = new OrderTransferable(order);
                    
                    int size = m_controller.logicY2real(order.getDurationMinutes());

                    m_orderComponent = new ResizablePanel(PatientNameFormatter.formatLong(
                            order.getPatient().getPatientName()),
                            0, 
                            order,
                            m_controller.m_snapProvider,
                            size);
                    m_orderComponent.setVisible(false);

                    event.startDrag(null, transferable, this);
                }
            }
        }

        public void dragEnter(DragSourceDragEvent event) {
        }

        public void dragOver(DragSourceDragEvent event) {
        }

        public void dropActionChanged(DragSourceDragEvent event) {
        }

        public void dragExit(DragSourceEvent event) {
        }

        public void dragDropEnd(DragSourceDropEvent event) {
        }
    }

    /**
     * A move-only drop target on the grid. While an order is dragged over the grid, it shows
     * m_orderComponent as a preview and hands the drop location to the controller.
     */
    class OrderDropTarget implements DropTargetListener {

        DropTarget dropTarget;
        boolean acceptableType;

        OrderDropTarget() {
            dropTarget = new DropTarget(m_grid, DnDConstants.ACTION_MOVE, this, true, null);
        }

        public void dragOver(DropTargetDragEvent event) {
            event.acceptDrag(DnDConstants.ACTION_MOVE);
            // Places the preview one pixel right of and below the cursor and keeps its current
            // size.
            m_orderComponent.setVisible(true);
            m_orderComponent.setBounds((int)event.getLocation().getX() + 1, 
                    (int)event.getLocation().getY() + 1,
                    m_orderComponent.getWidth(),
                    m_orderComponent.getHeight());
            m_orderComponent.repaint();
        }

        public void dropActionChanged(DropTargetDragEvent event) {
            event.acceptDrag(DnDConstants.ACTION_MOVE);

        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void drop(DropTargetDropEvent event) {
            // Only drops whose action includes the move bit are handed to the controller, with the
            // preview's order and the drop point; all other drops are rejected.
            if ((event.getDropAction() & DnDConstants.ACTION_MOVE) != 0) {
                m_orderComponent.setVisible(false);
                m_controller.doDrop((Order)m_orderComponent.getObject(), event.getLocation());
            }
            else
                event.rejectDrop();
        }

        public void dragEnter(DropTargetDragEvent event ) {
            checkTransferType(event);
            event.acceptDrag(DnDConstants.ACTION_MOVE);
        }

        /**
         * Records in acceptableType whether the drag carries the order data flavor.
         */
        void checkTransferType(DropTargetDragEvent event)
        {
            acceptableType =
                    event.isDataFlavorSupported(OrderDataFlavor.getDataFlavor());

        }
    }

    public static void main(String[] args)
    {
    }


}
