/*
 * Defines what a ResizablePanel needs from its owner: snapped bounds for a move or a resize, a
 * time text for a rectangle, popup menu items, handling of menu and double-click commands,
 * unscheduling with a reason, and whether an object may be dragged. The nested Direction type
 * pairs a short name with an AWT cursor constant. Because its constructor is package-private, code
 * outside this package can use only the constants declared here.
 */
package com.hs.swingx;

import com.hs.erad.client.Context;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

public interface SnapProvider
{
    /**
     * Corner directions are defined, but ResizablePanel only ever produces W, E, N, S, MOVE and
     * DEFAULT.
     */
    public static final Direction SW_DIRECTION = new Direction("SW", Cursor.SW_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of south-east.
     */
    public static final Direction SE_DIRECTION = new Direction("SE", Cursor.SE_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of north-west.
     */
    public static final Direction NW_DIRECTION = new Direction("NW", Cursor.NW_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of north-east.
     */
    public static final Direction NE_DIRECTION = new Direction("NE", Cursor.NE_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of north.
     */
    public static final Direction N_DIRECTION = new Direction("N", Cursor.N_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of south.
     */
    public static final Direction S_DIRECTION = new Direction("S", Cursor.S_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of west.
     */
    public static final Direction W_DIRECTION = new Direction("W", Cursor.W_RESIZE_CURSOR);

    /**
     * Constant indicates the direction of east.
     */
    public static final Direction E_DIRECTION = new Direction("E", Cursor.E_RESIZE_CURSOR);

    /**
     * Constant indiactes as a default direction.
     */
    public static final Direction DEFAULT_DIRECTION = new Direction("DEFAULT", Cursor.DEFAULT_CURSOR);

    /**
     * Used as the cursor while an item is moved, and returned by ResizablePanel's direction lookup
     * during a move.
     */
    public static final Direction MOVE_DIRECTION = new Direction("MOVE", Cursor.MOVE_CURSOR);

    public int getMinimumHeight();

    /**
     * ResizablePanel passes the pointer and the drag start point in its own coordinates, and its
     * minimum height as the last argument.
     */
    public Rectangle getBoundsOnMove(Object object, Rectangle currentBounds, Point dropPoint, Point dragStartedAt,
        int iresolution);

    /**
     * The direction is the handle picked when the resize started and stays fixed for the whole
     * gesture.
     */
    public Rectangle getBoundsOnResize(Object object, Direction direction, Rectangle currentBounds, Point dropPoint,
        int iresolution);

    public String getTimeFor(Rectangle bounds);

    /**
     * The reason may be null when the user cancels the input dialog.
     */
    public void unschedule(Object object, String s);

    public JMenuItem[] providePopupMenu(Context context);
    public JMenuItem[] providePopupMenu(Context context, Object object);
    public void actionPerformed(ActionEvent e, Object object);
    /**
     * ResizablePanel checks this before starting a move or resize, on every drag step, on mouse
     * moves and when painting the markers.
     */
    public boolean canBeDragged(Object object);

    public static final class Direction
    {
        private final String m_sdirection;
        private final int m_iindex;

        Direction(String direction, int iindex)
        {
            m_sdirection = direction;
            m_iindex = iindex;
        }

        /**
         * Returns the java.awt.Cursor type, ready for Cursor.getPredefinedCursor.
         */
        public int getDirection()
        {
            return m_iindex;
        }

        @Override
        public String toString()
        {
            return m_sdirection;
        }
    }
}
