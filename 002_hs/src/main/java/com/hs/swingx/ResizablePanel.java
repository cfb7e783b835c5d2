/*
 * Draws one schedulable item as a rounded, gradient-filled box with an animated dashed border, and
 * lets the user move it, resize it from edge handles, open a context menu, double-click it or
 * delete it with the Delete key. On the first drag event the panel picks a mode: resize when the
 * pointer is on a handle, move otherwise. Every later drag asks the SnapProvider for the new
 * bounds, so all snapping and limits live in the provider. Bounds are snapshotted when focus is
 * gained. When a gesture finishes with m_bprocessing set, fireResizeFinished compares the snapshot
 * with the current bounds and, only if they differ, asks for a reason and notifies the resize
 * listener. A Swing timer that runs only while the panel is displayable shifts the dash phase to
 * animate the border.
 */
package com.hs.swingx;

import com.hs.erad.client.Context;
import com.hs.swingx.event.RescheduleEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * The panel is also the ActionListener of its own popup menu items, through actionPerformed below.
 */
public class ResizablePanel extends JPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Side in pixels of the black square drawn at each resizable edge; it sizes only the drawn
     * marker, while the hit area comes from m_iSensibleAreaSize.
     */
    private static final int MOVABLE_AREA_SIZE = 5;

    /**
     * Divisibility encodes the axes: a multiple of 2 allows horizontal resizing and a multiple of
     * 3 allows vertical resizing, so 6 allows both, and 0 is excluded explicitly by the checks.
     */
    public static final int HORIZONTAL_RESIZEABLE = 2;
    public static final int VERTICAL_RESIZEABLE = 3;
    public static final int BOTH_RESIZEABLE = 6;
    public static final int NONE_RESIZEABLE = 0;

    /**
     * Handle size used by hit testing; paintComponent recomputes it from the current height on
     * every paint, so the initial 10 applies only until the first paint.
     */
    private int m_iSensibleAreaSize = 10;
    private int m_iresizeableDirection;
    /**
     * Overwritten from SnapProvider.getMinimumHeight on every drag step, so the constructor value
     * lasts only until the first drag.
     */
    private int m_iminHeight;

    /**
     * Bounds when focus was last gained or when the last reported change was accepted;
     * fireResizeFinished compares against it to decide whether anything changed.
     */
    Rectangle m_startBounds;

    private SnapProvider m_provider;
    private ActionListener m_listener;
    ToolTipManager m_toolTipManager;
    private Color m_gradientStartColor;
    private Color m_gradientEndColor;

    /**
     * m_bresizing and m_bdragging are never both true, because startResize and startMove each
     * clear the other.
     */
    boolean m_bresizing;
    boolean m_bdragging;
    /**
     * Set by processRemove so that focus loss and mouse release do not report a resize while the
     * item is being unscheduled.
     */
    boolean m_bdeleting;
    /**
     * Gate for fireResizeFinished: a finish path sets it just before firing and fireResizeFinished
     * clears it, so each gesture reports at most once.
     */
    boolean m_bprocessing;

    SnapProvider.Direction m_resizeDirection;
    String m_slabel;
    Point m_dragStartedAt;
    Object m_object;
    JPopupMenu m_menu;

    /**
     * Dash phase for the border, stepped by the timer through 0 to 8; with a 5 on, 4 off dash the
     * pattern repeats every 9 pixels, so the animation loops without a jump.
     */
    float m_foffset = 0;
    String m_sreason;

    /**
     * Copied from the press event; maybeShowPopup treats it like isPopupTrigger and resets it once
     * the menu is shown.
     */
    boolean m_bpopupTrigger = false;
    Timer m_timer;

    /**
     * @param resizeableDirection ResizablePanel.HORIZONTAL_RESIZEABLE, ResizablePanel.VERTICAL_RESIZEABLE
     * or ResizablePanel.BOTH_RESIZEABLE
     */
    public ResizablePanel(String label, int resizeableDirection, final Object object, final SnapProvider provider, final int minHeight)
    {
        m_iresizeableDirection = resizeableDirection;
        m_provider = provider;
        m_slabel = label;
        m_object = object;
        m_iminHeight = minHeight;
        m_bprocessing = false;

        // Mouse moves only update the cursor to hint at what a drag would do there; the drag
        // itself is routed to onMouseDrag.
        addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseDragged(MouseEvent me)
            {
                onMouseDrag(me.getPoint());
            }

            @Override
            public void mouseMoved(MouseEvent me)
            {
                // Items the provider refuses to drag get a hand cursor everywhere; otherwise the
                // cursor type comes from the Direction under the pointer, which is
                // DEFAULT_DIRECTION away from the handles.
                if (!provider.canBeDragged(object))
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                else
                {
                    setCursor(Cursor.getPredefinedCursor(getResizeDirection(me.getPoint()).getDirection()));
                }
            }
        });

        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                // Captures the starting bounds on gaining focus, so the later comparison in
                // fireResizeFinished measures only changes made since then.
                setFont(UIProperties.getFont("grid.label.font"));
                repaint();
                m_startBounds = getBounds();
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                // Focus loss is not treated as the end of an edit while the popup menu is open or
                // a removal is in progress; even then fireResizeFinished reports only if
                // m_bprocessing is still set.
                if (!m_menu.isVisible() && !m_bdeleting)
                {
                    repaint();
                    fireResizeFinished();
                }
            }
        });

        // Menu items come from the provider for the order context and this object, and createPopup
        // wires each of them back to this panel's actionPerformed.
        m_menu = createPopup(provider.providePopupMenu(Context.ORDER_CONTEXT, m_object));
        add(m_menu);

        addMouseListener(new MouseAdapter()
        {
            private boolean maybeShowPopup(MouseEvent e)
            {
                // Opens the menu at the click position if this event or the remembered press was a
                // popup trigger, and returns whether it did so mouseReleased can skip finishing.
                if (e.isPopupTrigger() || m_bpopupTrigger)
                {
                    m_menu.show(e.getComponent(), e.getX(), e.getY());
                    m_bpopupTrigger = false;

                    return true;
                }

                return false;
            }

            public void mousePressed(MouseEvent e)
            {
                System.out.println("Trigger " + e.isPopupTrigger());
                // Focus is requested on every press; when focus moves here, focusGained takes the
                // bounds snapshot.
                m_bpopupTrigger = e.isPopupTrigger();
                requestFocus();
                maybeShowPopup(e);
            }

            public void finish(MouseEvent e)
            {
                // Sets m_bprocessing before firing so fireResizeFinished will compare bounds; this
                // is skipped while the menu is shown or a delete is under way.
                if (!m_menu.isVisible() && !m_bdeleting)
                {
                    m_bprocessing = true;
                    repaint();
                    fireResizeFinished();
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                // A release ends whichever drag mode onMouseDrag started and then reports the
                // change.
                if (m_bresizing)
                {
                    stopResize(e.getPoint());
                    finish(e);
                }
                else if (m_bdragging)
                {
                    stopMove(e.getPoint());
                    finish(e);
                }

                // Multi-click releases that are not popup triggers go to the provider as a
                // DOUBLECLICK command with id 7777; the event source is the mouse adapter, not the
                // panel.
                if (e.getClickCount() > 1 && !e.isPopupTrigger())
                {
                    provider.actionPerformed(new ActionEvent(this, 7777, "DOUBLECLICK"), object);
                }

                System.out.println("Click count " + e.getClickCount());
                System.out.println("Trigger " + e.isPopupTrigger());

                // A single click either opens the popup or, if it is not a trigger, runs finish,
                // which sends nothing when the bounds are unchanged.
                if (e.getClickCount() == 1)
                {
                    if (!maybeShowPopup(e))
                    {
                        finish(e);
                    }
                }
            }
        });

        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                // The Delete key starts the same unschedule flow as the Unschedule menu item.
                if (e.getKeyCode() == KeyEvent.VK_DELETE)
                {
                    processRemove();
                }
            }
        });

        setOpaque(true);

        int delay = 50; // milliseconds
        ActionListener taskPerformer = new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Each 50 ms tick advances the dash phase by one; reaching 9 wraps it to 0, giving
                // the cycle 0 to 8.
                m_foffset++;

                if (m_foffset > 8)
                {
                    m_foffset = 0;
                }

                repaint();
            }
        };

        // Taken before any layout; focusGained replaces it with the real bounds.
        m_startBounds = getBounds();

        m_timer = new Timer(delay, taskPerformer);
        // ToolTipManager is a shared singleton, so these delays apply to every tooltip in the
        // application, not only this panel; the dismiss delay is 60 seconds.
        m_toolTipManager = ToolTipManager.sharedInstance();
        m_toolTipManager.setEnabled(true);
        m_toolTipManager.setInitialDelay(0);
        m_toolTipManager.setReshowDelay(0);
        m_toolTipManager.setDismissDelay(60000);
        m_toolTipManager.setLightWeightPopupEnabled(true);
        m_toolTipManager.registerComponent(this);
    }

    /**
     * Programmatic end of an edit, like the mouse path but clearing m_bprocessing afterwards,
     * because fireResizeFinished clears it only when a listener is set.
     */
    public void finish()
    {
        if (!m_bdeleting)
        {
            m_bprocessing = true;
            repaint();
            fireResizeFinished();
            m_bprocessing = false;
        }
    }

    /**
     * Handles the popup menu items: the Unschedule command, matched ignoring case, goes through
     * processRemove, and any other command is passed to the provider together with this panel's
     * object.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        requestFocus();

        if ("Unschedule".equalsIgnoreCase(e.getActionCommand()))
        {
            processRemove();
        }
        else
        {
            m_provider.actionPerformed(e, m_object);
        }
    }

    /**
     * A null entry in the array becomes a separator; every other item gets this panel as its
     * action listener.
     */
    private JPopupMenu createPopup(JMenuItem[] menuItems)
    {
        JPopupMenu menu = new JPopupMenu();

        for (int i = 0; i < menuItems.length; i++)
        {
            if (menuItems[i] == null)
            {
                menu.addSeparator();
            }
            else
            {
                menu.add(menuItems[i]).addActionListener(this);
            }
        }

        return menu;
    }

    /**
    * Template method that handles mouse drag operation.
    *
    * @param p
    *            the current mouse point.
    */
    public void onMouseDrag(Point p)
    {
        // start resizing if we are in resize-sensible area but not resized
        if (isInResizeSensibleArea(p) && !m_bresizing && !m_bdragging)
        {
            // Handles take priority; because isInMovableSensibleArea is the exact complement of
            // the handle test, the first drag event starts one of the two modes unless
            // canBeDragged refuses.
            startResize(p);
        }
        // start moving if we are neither resizing nor moving yet
        else if (isInMovableSensibleArea(p) && !m_bresizing && !m_bdragging)
        {
            startMove(p);
        }

        // Once a mode is set, every further drag updates the bounds even after the pointer leaves
        // the handle area.
        if (m_bresizing || m_bdragging)
        {
            handleDrag(p);
        }
    }

    public Object getObject()
    {
        return m_object;
    }

    /**
     * @param p the point the event was dropped into our component
     * @param e a MOUSE_DRAGGED event instance that was recieved by our parent.
     */
    public void delegateMouseDrag(Point p, MouseEvent e)
    {
        System.out.println("Drag delegated");

        /*
         * proxy MOUSE_DRAG events so we can simulate a drag starting in
         * our component
         */
        MouseEvent me = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), p.x, p.y, e.getClickCount(), false);
        requestFocus();

        // Calls each registered motion listener directly with an event rebuilt on this panel and
        // the given point, so the panel behaves as if the drag had started inside it.
        MouseMotionListener[] mml = getMouseMotionListeners();

        for (int i = 0; i < mml.length; i++)
        {
            mml[i].mouseDragged(me);
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        // The border animation runs only while the panel is displayable, and removeNotify stops
        // the timer so a removed panel does not keep repainting.
        m_timer.start();
    }

    @Override
    public void removeNotify()
    {
        m_timer.stop();
        super.removeNotify();
    }

    public void setResizeListener(ActionListener listener)
    {
        m_listener = listener;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        // Shrinks the handles on short panels: with a size of 10 and a height of 14, 14 < 20 gives
        // 14 / 2 - 1 = 6; a later paint at a height of 30 gives min(10, 15) = 10 again.
        if (getBounds().height < (2 * m_iSensibleAreaSize))
        {
            m_iSensibleAreaSize = ((getBounds().height / 2) - 1);
        }
        else
        {
            m_iSensibleAreaSize = Math.min(10, getBounds().height / 2);
        }

        if (m_iresizeableDirection == ResizablePanel.NONE_RESIZEABLE)
        {
            m_iSensibleAreaSize = 0;
        }

        // When no end color was set, it is derived once from the start color and then kept, so
        // setGradientStartColor must be called before the first paint.
        if (m_gradientEndColor == null)
        {
            m_gradientEndColor = m_gradientStartColor.brighter();
        }

        Graphics2D g2d = (Graphics2D) g;

        RenderingHints hints = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHints(hints);

        FontMetrics fm = g2d.getFontMetrics(getFont());

        // The gradient runs from the lighter end color at the top to the start color at the
        // bottom.
        g2d.setPaint(new GradientPaint(0, 0, m_gradientEndColor, 0, getHeight(), m_gradientStartColor));
        g2d.fillRoundRect(0, 0, getWidth(), getHeight(), 4, 4);
        g2d.setColor(UIProperties.getColor("grid.order.border.color"));

        float[] dash1 = { 5.0f, 4.0f };
        // The dash pattern stays fixed and only the phase changes between paints, which makes the
        // border appear to march.
        g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dash1, m_foffset));
        g2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 4, 4);
        // The caption is the provider's time text for the current bounds, a dash, then the label,
        // drawn with its baseline one pixel below the font ascent.
        g2d.drawString(m_provider.getTimeFor(getBounds()) + " - " + m_slabel, 2, fm.getAscent() + 1);

        // Edge markers appear only for draggable items and only on the axes the resize mode
        // allows.
        if (m_provider.canBeDragged(m_object))
        {
            if (isHorizontalResizable())
            {
                drawResizeableIndicator(g, getLeftResizeableIndicatorLocation());
                drawResizeableIndicator(g, getRightResizeableIndicatorLocation());
            }

            if (isVerticalResizable())
            {
                drawResizeableIndicator(g, getTopResizeableIndicatorLocation());
                drawResizeableIndicator(g, getBottomResizeableIndicatorLocation());
            }
        }
    }

    void processRemove()
    {
        // Marks the panel as deleting before the dialog, so the focus loss the dialog causes does
        // not report a resize; a cancelled dialog passes null to the provider.
        m_bdeleting = true;

        String s = provideReason("Reason of order unscheduling:");

        m_provider.unschedule(m_object, s);
    }

    void startResize(Point p)
    {
        if (m_provider.canBeDragged(m_object))
        {
            // Locks in the handle under the press point, and handleDrag uses this direction for
            // the whole gesture.
            m_resizeDirection = getResizeDirection(p);
            m_bresizing = true;
            m_bdragging = false;
        }
    }

    void stopResize(Point p)
    {
        if (m_bresizing)
        {
            m_resizeDirection = SnapProvider.DEFAULT_DIRECTION;
            m_bresizing = false;
        }
    }

    void startMove(Point p)
    {
        if (m_provider.canBeDragged(m_object))
        {
            m_bdragging = true;
            m_bresizing = false;

            // Copies the press point so later moves are measured against where the drag began.
            m_dragStartedAt = new Point(p);
            setCursor(Cursor.getPredefinedCursor(SnapProvider.MOVE_DIRECTION.getDirection()));
        }
    }

    void stopMove(Point p)
    {
        if (m_bdragging)
        {
            m_resizeDirection = SnapProvider.DEFAULT_DIRECTION;
            m_bdragging = false;
            m_dragStartedAt = null;
        }
    }

    void handleDrag(Point p)
    {
        if (m_provider.canBeDragged(m_object))
        {
            Rectangle current = getBounds();

            // The minimum height is re-read from the provider each step and passed as the last
            // argument of both bounds calculations.
            m_iminHeight = m_provider.getMinimumHeight();

            if (m_bresizing)
            {
                // The provider computes the new bounds from the current rectangle and the pointer
                // in panel coordinates, so snapping and limits are decided there.
                setBounds(m_provider.getBoundsOnResize(m_object, m_resizeDirection, current, p, m_iminHeight));
            }
            else if (m_bdragging)
            {
                setBounds(m_provider.getBoundsOnMove(m_object, current, p, m_dragStartedAt, m_iminHeight));
            }

            // During the drag the tooltip shows the provider's time text for the new bounds.
            setToolTipText(m_provider.getTimeFor(getBounds()));

            repaint();
            // The parent is repainted too, so the area the panel just left is redrawn.
            getParent().repaint();
        }
    }

    public void fireResizeFinished()
    {
        // Runs only when a listener is set and m_bprocessing is set, then clears the flag so
        // repeated calls from focus loss and release report once.
        if ((m_listener != null) && m_bprocessing)
        {
            m_bprocessing = false;

            // Equal bounds mean a click without movement, so no reason is asked for and no event
            // is sent.
            boolean bchanged = !m_startBounds.equals(getBounds());

            if (bchanged)
            {
                m_sreason = provideReason("Reason of order rescheduling:");
                // The event carries the reason, which is null if the dialog was cancelled, and the
                // changed flag, which is always true here.
                m_listener.actionPerformed(new RescheduleEvent(this, 0, "RESIZE FINISHED", m_sreason, bchanged));
                // Updates the snapshot in place so the next comparison starts from the accepted
                // bounds.
                m_startBounds.setBounds(getBounds());
            }
        }
    }

    private String provideReason(String info)
    {
        return JOptionPane.showInputDialog(info);
    }

    private boolean isHorizontalResizable()
    {
        // Modes 2 and 6 pass and 3 fails because 3 % 2 = 1; NONE is checked first because 0 is
        // divisible by any number.
        return m_iresizeableDirection != NONE_RESIZEABLE && m_iresizeableDirection % 2 == 0;
    }

    private boolean isVerticalResizable()
    {
        // Modes 3 and 6 pass and 2 fails because 2 % 3 = 2.
        return m_iresizeableDirection != NONE_RESIZEABLE && m_iresizeableDirection % 3 == 0;
    }

    protected void drawResizeableIndicator(Graphics g, Point topLeft)
    {
        g.setColor(Color.BLACK);
        g.fillRect(topLeft.x, topLeft.y, MOVABLE_AREA_SIZE, MOVABLE_AREA_SIZE);
    }

    protected Point getLeftResizeableIndicatorLocation()
    {
        int iLeft = 0;
        // Markers are centered on their edge; for a height of 40 the top is (40 - 5) / 2 = 17.
        int iTop = (getHeight() - MOVABLE_AREA_SIZE) / 2;

        return new Point(iLeft, iTop);
    }

    protected Point getRightResizeableIndicatorLocation()
    {
        int iLeft = getWidth() - MOVABLE_AREA_SIZE;
        int iTop = (getHeight() - MOVABLE_AREA_SIZE) / 2;

        return new Point(iLeft, iTop);
    }

    protected Point getTopResizeableIndicatorLocation()
    {
        int iLeft = (getWidth() - MOVABLE_AREA_SIZE) / 2;
        int iTop = 0;

        return new Point(iLeft, iTop);
    }

    protected Point getBottomResizeableIndicatorLocation()
    {
        int iLeft = (getWidth() - MOVABLE_AREA_SIZE) / 2;
        int iTop = getHeight() - MOVABLE_AREA_SIZE;

        return new Point(iLeft, iTop);
    }

    /*
     * Checks whether the point lies on one of the resize handles of the
     * JComponent.
     *
     * @param   p   the event point.
     */
    protected boolean isInResizeSensibleArea(Point p)
    {
        // Each handle is a box twice as wide as it is tall, centered on its edge: with a width of
        // 100, a height of 40 and a size of 10, the left handle covers x 0..20 and y 15..25, and
        // the top one covers x 40..60 and y 0..10.
        int iSensibleWidth = m_iSensibleAreaSize * 2;
        int iSensibleHeight = m_iSensibleAreaSize;
        int iWidth = getWidth();
        int iHeight = getHeight();
        int iTopBottomAreaLeft = (iWidth - iSensibleWidth) / 2;
        int iRightLeftAreaTop = (iHeight - iSensibleHeight) / 2;
        boolean bcan = false;

        // W_DIRECTION, E_DIRECTION
        if (isHorizontalResizable())
        {
            bcan = bcan || isInside(p, 0, iRightLeftAreaTop, iSensibleWidth, iSensibleHeight);
            bcan = bcan || isInside(p, iWidth - iSensibleWidth, iRightLeftAreaTop, iSensibleWidth, iSensibleHeight);
        }

        // N_DIRECTION, S_DIRECTION
        if (isVerticalResizable())
        {
            bcan = bcan || isInside(p, iTopBottomAreaLeft, 0, iSensibleWidth, iSensibleHeight);
            bcan = bcan || isInside(p, iTopBottomAreaLeft, iHeight - iSensibleHeight, iSensibleWidth, iSensibleHeight);
        }

        return bcan;
    }

    protected boolean isInMovableSensibleArea(Point p)
    {
        // Every point outside the handles counts as movable, so there is no dead zone.
        return !isInResizeSensibleArea(p);
    }

    /*
     * Checks which boundary of the JComponent the mouse is pressed on. Only
     * W_DIRECTION, E_DIRECTION, N_DIRECTION, S_DIRECTION, MOVE_DIRECTION or
     * DEFAULT_DIRECTION can be returned.
     *
     * @param   p   the event point.
     */
    protected SnapProvider.Direction getResizeDirection(Point p)
    {
        int iSensibleWidth = m_iSensibleAreaSize * 2;
        int iSensibleHeight = m_iSensibleAreaSize;
        int iWidth = getWidth();
        int iHeight = getHeight();
        int iTopBottomAreaLeft = (iWidth - iSensibleWidth) / 2;
        int iRightLeftAreaTop = (iHeight - iSensibleHeight) / 2;

        // W_DIRECTION, E_DIRECTION
        if (isHorizontalResizable())
        {
            // Checked in the order W, E, N, S, and the first match wins.
            if (isInside(p, 0, iRightLeftAreaTop, iSensibleWidth, iSensibleHeight))
            {
                return SnapProvider.W_DIRECTION;
            }
            else if (isInside(p, iWidth - iSensibleWidth, iRightLeftAreaTop, iSensibleWidth, iSensibleHeight))
            {
                return SnapProvider.E_DIRECTION;
            }
        }

        // N_DIRECTION, S_DIRECTION
        if (isVerticalResizable())
        {
            if (isInside(p, iTopBottomAreaLeft, 0, iSensibleWidth, iSensibleHeight))
            {
                return SnapProvider.N_DIRECTION;
            }
            else if (isInside(p, iTopBottomAreaLeft, iHeight - iSensibleHeight, iSensibleWidth, iSensibleHeight))
            {
                return SnapProvider.S_DIRECTION;
            }
        }

        // Off the handles, the result is MOVE_DIRECTION while a move is running and
        // DEFAULT_DIRECTION otherwise.
        if (m_bdragging)
        {
            return SnapProvider.MOVE_DIRECTION;
        }
        else
        {
            return SnapProvider.DEFAULT_DIRECTION;
        }
    }

    private boolean isInside(Point p, int left, int top, int width, int height)
    {
        // Both ends are inclusive, so a box of width 20 spans 21 pixels.
        return ((p.x >= left) && (p.x <= (left + width))) && ((p.y >= top) && (p.y <= (top + height)));
    }

    Color getGradientEndColor()
    {
        return m_gradientEndColor;
    }

    public void setGradientEndColor(Color gradientEndColor)
    {
        m_gradientEndColor = gradientEndColor;
    }

    Color getGradientStartColor()
    {
        return m_gradientStartColor;
    }

    public void setGradientStartColor(Color gradientStartColor)
    {
        m_gradientStartColor = gradientStartColor;
    }
}
