package com.hs.swingx;

import com.hs.swingx.event.GridModelEvent;
import com.hs.swingx.grid.DefaultGridRenderer;
import com.hs.swingx.grid.GridModel;
import com.hs.swingx.grid.GridRenderer;
import com.hs.swingx.grid.JGridHeader;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * This is a GUI component to display a grid of cells.
 */
public class JGrid extends JComponent {
  private static final long serialVersionUID = 4519571867074179004L;
  protected GridModel m_gridModel;
  protected JGridHeader m_columnsHeader;
  protected JGridHeader m_rowsHeader;
  protected GridRenderer m_gridRenderer;
  protected int m_iminColumnWidth;
  protected int m_iminRowHeight;
  protected boolean m_bdragEnabled;
  private int m_imaxUnitIncrement = 1;

  /**
   * Constructs a grid with a predefined {@link GridModel}.
   * 
   * @param gridModel The model to use.
   */
  public JGrid(GridModel gridModel) {
    // The model is set first, so a null model throws IllegalArgumentException before any other
    // field is initialised.
    setGridModel(gridModel);
    m_iminColumnWidth = UIProperties.getInt("topruler.cell.width.int"); //$NON-NLS-1$
    // Integer division then multiplication rounds the configured height down to a multiple of 5;
    // for example, 23 becomes 20.
    m_iminRowHeight = UIProperties.getInt("leftruler.cell.height.int") / 5 * 5; //$NON-NLS-1$
    init();
    updateUI();
  }

  private void init() {
    setLayout(null);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  /**
   * Sets a new model
   * 
   * @param gridModel Model to set
   */
  public void setGridModel(GridModel gridModel) {
    if (gridModel == null) {
      throw new IllegalArgumentException("Cannot set a null GridModel"); //$NON-NLS-1$
    }
    if (m_gridModel != gridModel) {
      m_gridModel = gridModel;
      gridChanged(new GridModelEvent(m_gridModel));
    }
  }

  /**
   * Returns the grid model
   * 
   * @return Current model
   */
  public GridModel getGridModel() {
    return m_gridModel;
  }

  private void gridChanged(GridModelEvent event) {
  }

  /**
   * @see JComponent#paintComponent(Graphics)
   */
  protected void paintComponent(Graphics graphics) {
    // paint background first
    Rectangle rect = graphics.getClipBounds();
    // The renderer is created lazily, so getGridRenderer can return null until the first paint or
    // a call to setGridRenderer.
    if (m_gridRenderer == null) {
      m_gridRenderer = new DefaultGridRenderer();
    }
    m_gridRenderer.paintBackground(this, graphics, rect);
    // With no rows or no columns only the background is painted.
    if ((m_gridModel.getRowCount() > 0) && (m_gridModel.getColumnCount() > 0)) {
      m_gridRenderer.paintGrid(this, graphics);
    }
  }

  /** @return the margin between rows in pixels */
  public int getRowMargin() {
    return 0;
  }

  /** @return the margin between columns in pixels */
  public int getColumnMargin() {
    return 0;
  }

  /**
   * Returns the width of a single column in pixels. The returned value assumes that columns are
   * sized equaly.
   */
  public int getColumnWidth() {
    // The divisor falls back to 1 for an empty model to avoid division by zero. The result is
    // never below the minimum width; for example, 300 pixels over 4 columns gives 75.
    int icolWidth = getBounds().width / (m_gridModel.getColumnCount() == 0 ? 1 : m_gridModel.getColumnCount());
    return Math.max(getMinColumnWidth(), icolWidth);
  }

  /**
   * Returns the height of a single row in pixels. The returned value assumes that rows are sized
   * equaly.
   */
  public int getRowHeight() {
    int irowHeight = getBounds().height / (m_gridModel.getRowCount() == 0 ? 1 : m_gridModel.getRowCount());
    return Math.max(getMinRowHeight(), irowHeight);
  }

  public int getMinColumnWidth() {
    return m_iminColumnWidth;
  }

  public int getMinRowHeight() {
    return m_iminRowHeight;
  }

  /**
   * Returns the row index that contains given y point in pixels.
   */
  protected int rowAtPoint(Point point) {
    // Rows are located by the minimum row height, not by getRowHeight; for example, with a minimum
    // of 20, y = 45 falls in row 2.
    int irow = point.y / getMinRowHeight();
    // Integer division truncates toward zero, so only points at least one full row above the top
    // give a negative index here.
    if (irow < 0) {
      return -1;
    }
    // Points below the last row also return -1.
    if (irow >= getGridModel().getRowCount()) {
      return -1;
    }
    return irow;
  }

  /**
   * Returns the column index that contains given x point in pixels.
   */
  protected int columnAtPoint(Point point) {
    int icolumn = point.x / getColumnWidth();
    if (icolumn < 0) {
      return -1;
    }
    if (icolumn >= getGridModel().getColumnCount()) {
      return -1;
    }
    return icolumn;
  }

  /**
   * The preferred size is the minimum size, computed from the MinColumnWidth and MinRowHeight
   * properties.
   */
  public Dimension getPreferredSize() {
    return getMinimumSize();
  }

  public Dimension getMinimumSize() {
    // Cell minimums times counts; for example, 5 columns of minimum width 40 give 200 pixels.
    int width = getMinColumnWidth() * m_gridModel.getColumnCount();
    int height = getMinRowHeight() * m_gridModel.getRowCount();
    return new Dimension(width, height);
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  public JGridHeader getRowsHeader() {
    return m_rowsHeader;
  }

  public void setRowsHeader(JGridHeader rr) {
    if (m_rowsHeader != rr) {
      // The old header is detached before the new one is attached, and listeners receive both
      // values. Passing null only detaches.
      JGridHeader tmp = m_rowsHeader;
      if (tmp != null) {
        tmp.setGrid(null);
      }
      m_rowsHeader = rr;
      if (rr != null) {
        rr.setGrid(this);
      }
      firePropertyChange("rowsHeader", tmp, rr); //$NON-NLS-1$
    }
  }

  public JGridHeader getColumnsHeader() {
    return m_columnsHeader;
  }

  public void setColumnsHeader(JGridHeader rr) {
    if (m_columnsHeader != rr) {
      JGridHeader tmp = m_columnsHeader;
      if (tmp != null) {
        tmp.setGrid(null);
      }
      m_columnsHeader = rr;
      if (m_columnsHeader != null) {
        m_columnsHeader.setGrid(this);
      }
      firePropertyChange("columnsHeader", tmp, m_columnsHeader); //$NON-NLS-1$
    }
  }

  public void setDragEnabled(boolean drag) {
    m_bdragEnabled = drag;
  }

  public boolean getDragEnabled() {
    return m_bdragEnabled;
  }

  public GridRenderer getGridRenderer() {
    return m_gridRenderer;
  }

  public void setGridRenderer(GridRenderer gridRenderer) {
    // Null restores a DefaultGridRenderer, so after this call the renderer is never null.
    if (gridRenderer == null) {
      m_gridRenderer = new DefaultGridRenderer();
    }
    else {
      m_gridRenderer = gridRenderer;
    }
    repaint();
  }

  /**
   * @see Scrollable#getScrollableBlockIncrement(Rectangle, int, int)
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    if (orientation == SwingConstants.HORIZONTAL) {
      // A block moves one visible extent less m_imaxUnitIncrement, which is 1, so one pixel of the
      // previous view stays in sight.
      return visibleRect.width - m_imaxUnitIncrement;
    }
    return visibleRect.height - m_imaxUnitIncrement;
  }

  /**
   * @see Scrollable#getScrollableTracksViewportHeight()
   */
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  /**
   * @see Scrollable#getScrollableTracksViewportWidth()
   */
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }

  /**
   * @see Scrollable#getScrollableUnitIncrement(Rectangle, int, int)
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    if (orientation == SwingConstants.HORIZONTAL) {
      // A unit scroll moves by one current column width or row height.
      return getColumnWidth();
    }
    return getRowHeight();
  }
}
