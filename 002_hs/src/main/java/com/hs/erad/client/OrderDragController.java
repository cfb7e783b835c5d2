package com.hs.erad.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Represents common interface for controller handling drag actions
 * of the widget.
 * 
 *
 */
public interface OrderDragController 
{
  /** Represents direction with integer tag */
  public final class Direction 
  {
    /**
     * Pairs a display name with a java.awt.Cursor type constant. The constructor is
     * package-private, so only this package can create new directions.
     */
    private String m_direction;
    private int m_index;
    
    Direction(String direction, int index) 
    {
      m_direction = direction;
      m_index = index;
    }
    
    /**
     * Returns the Cursor type constant, for example Cursor.N_RESIZE_CURSOR, not a compass index,
     * so it can be passed to Cursor.getPredefinedCursor.
     */
    public int getDirection() 
    {
      return m_index;
    }
    
    public String toString() 
    {
      return m_direction;
    }
  }

  /** Southwest direction */
  public static final Direction SW_DIRECTION = new Direction("SW", Cursor.SW_RESIZE_CURSOR);
  /** Southeast direction */
  public static final Direction SE_DIRECTION = new Direction("SE", Cursor.SE_RESIZE_CURSOR);
  /** Northwest direction */
  public static final Direction NW_DIRECTION = new Direction("NW", Cursor.NW_RESIZE_CURSOR);
  /** Northeast direction */
  public static final Direction NE_DIRECTION = new Direction("NE", Cursor.NE_RESIZE_CURSOR);
  /** North direction */
  public static final Direction N_DIRECTION = new Direction("N", Cursor.N_RESIZE_CURSOR);
  /** South direction */
  public static final Direction S_DIRECTION = new Direction("S", Cursor.S_RESIZE_CURSOR);
  /** West direction */
  public static final Direction W_DIRECTION = new Direction("W", Cursor.W_RESIZE_CURSOR);
  /** East direction */
  public static final Direction E_DIRECTION = new Direction("E", Cursor.E_RESIZE_CURSOR);
  /** Default direction */
  public static final Direction DEFAULT_DIRECTION = 
      new Direction("DEFAULT", Cursor.DEFAULT_CURSOR);  
  /** Moves (or drags) widget direction */
  public static final Direction MOVE_DIRECTION = new Direction("MOVE", Cursor.MOVE_CURSOR);  

  /** Base class for all draging states for orderwidgets */
  class DragState
  {
    /**
     * Carries no data. States are told apart only by identity against the three constants below,
     * and the package-private constructor keeps other packages from adding states.
     */
    DragState() {}
  }

  /** Represents order drag action */
  public static final DragState DRAG_ALLOWED = new DragState();      // order can be dragged
  /** Represents order draging state that prohibits all actions */  
  public static final DragState DRAG_NOTALLOWED = new DragState();   // all drag ops are disabled
  /** Represents order draging state denoting that drag is not implemented */  
  public static final DragState DRAG_NOTIMPLEMENTED = new DragState();  // dragging not implemented yet
  
  /**
   * Plain mode names; nothing in this interface reads them.
   */
  public static final String MODE_MOVE = "move";
  public static final String MODE_DRAG = "drag";
  public static final String MODE_RESIZE = "resize";
  public static final String MODE_NONE = "none";
  
  /** Returns current draging state */
  public DragState retrieveDragState(Point mouseEventPoint);

  /** Attaches cursor and suggest shapes */
  public void attachGlassPane(Component glassPane);

  /**
   * Draws components that are exposed (by dragging or moving cursor shape over the 
   * widget. Each component may have several {@link OrderDragController.DragShapeSet} 
   * with corresponding cursor and suggested shapes.    
   * 
   * @param g2CursorShapeLayers cursor shape layers
   * @param clipRect
   * @param movedBounds
   */
  public void drawComponents(Graphics2D g2CursorShapeLayers, Rectangle clipRect, Rectangle movedBounds);
  
  /** 
   * Returns initial bounds for suggest shape draw area. Area must be in pixels
   * 
   * @return rectangle in pixels
   */
  public Rectangle getShapeBounds();

  /**
   * Returns moved bounds for suggest shape draw area. Area must be in pixels.
   * This area is used to determine clipped shape when moved, cut, dragged.
   * 
   * @return moved rectangle in pixels
   */
  public Rectangle getMovedBounds();

  /**
   * Returns component that was selected.
   * 
   * @return component that initiated drag and drop
   */
  public Component getSourceComponent();

  /**
   * Represents shape set - combination of cursor shape 
   * (for mouse following drag operation) and suggest shape
   * (draw to suggest a drop location), with a color.
   *  
   */
  public class DragShapeSet 
  {
    /**
     * Package-visible fields; any of them may be null until set.
     */
    Shape m_cursorShape;
    Shape m_suggestShape;
    Color m_color;

    /** Returns color indicating class instance */
    public Color getColor() {
      return m_color;
    }

    /** Sets color indicating class instance */
    public void setColor(Color color) {
      m_color = color;
    }
    
    /** Returns cursor shape. Value may be null.  */
    public Shape getCursorShape() {
      return m_cursorShape;
    }
    
    /** Sets cursor shape */
    public void setCursorShape(Shape cursorShape) {
      m_cursorShape = cursorShape;
    }
    
    /** Returns suggest shape. Value may be null. */
    public Shape getSuggestShape() {
      return m_suggestShape;
    }
    
    /** Sets suggest shape */
    public void setSuggestShape(Shape suggestShape) {
      m_suggestShape = suggestShape;
    }    
  } 
}
