package com.hs.swingx.grid;

import com.hs.swingx.JGrid;
import com.hs.swingx.UIProperties;
import com.hs.swingx.event.GridModelEvent;
import com.hs.swingx.event.GridModelListener;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A Swing component that shows a grid model's headers and relays out and repaints on each model
 * change. The orientation picks the default cell size from the left or top ruler properties. A
 * renderer paints the content, and a column header renderer is created on first paint when none is
 * set. Preferred size comes from the renderer when it reports a value other than -1, and otherwise
 * from the default cell size times the model's row or column count.
 */
public class JGridHeader extends JComponent implements GridModelListener {
    private static final long serialVersionUID = -8423538365571594616L;

    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;

    /**
     * setModel runs before the default cell sizes are read, but no renderer exists yet, so the
     * first relayout sets no preferred size.
     */
    public JGridHeader(GridModel model, int orientation) {
        m_iorientation = orientation;
        setModel(model);
        // Horizontal uses the leftruler cell sizes, and any other orientation value uses the
        // topruler ones.
        if (m_iorientation == ORIENTATION_HORIZONTAL) {
            m_idefaultRowHeight = UIProperties.getInt("leftruler.cell.height.int");
            m_idefaultColumnWidth = UIProperties.getInt("leftruler.cell.width.int");
        } else {
            m_idefaultRowHeight = UIProperties.getInt("topruler.cell.height.int");
            m_idefaultColumnWidth = UIProperties.getInt("topruler.cell.width.int");
        }
    }

    /**
     * This method is called once by the JGridHeader constructor to register
     * itself as a listener to model's, e.g. renderers are updated as when 
     * the model's state changes.
     */
    public void setModel(GridModel newModel) {
        if (newModel == null) {
            throw new IllegalArgumentException("Cannot set a null GridModel");
        } else if (m_model != newModel) {
            GridModel oldModel = m_model;
            if (oldModel != null) {
                oldModel.removeGridModelListener(this);
            }
            m_model = newModel;
            m_model.addGridModelListener(this);

            // A default event triggers the same relayout as a real model change, and then "model"
            // property listeners hear of the swap.
            gridModelChanged(new GridModelEvent(newModel));
            firePropertyChange("model", oldModel, m_model);
        }
    }

    /**
     * Invoked when this's model's state changes.
     */
    public void gridModelChanged(GridModelEvent e) {
        revalidateAndRepaint();
    }

    public JGrid getGrid() {
        return m_grid;
    }

    public void setGrid(JGrid grid) {
        JGrid oldGrid = m_grid;
        m_grid = grid;
        firePropertyChange("grid", oldGrid, m_grid);
    }

    public int getPreferredHeight() {
        // The renderer's height is used only when horizontal, so a vertical header with 24 rows of
        // 15 pixels reports 360.
        if (m_iorientation == ORIENTATION_HORIZONTAL && m_defaultRenderer != null && m_defaultRenderer.getPreferredHeight() != -1) {
            return m_defaultRenderer.getPreferredHeight();
        } 
        return getDefaultRowHeight() * m_model.getRowCount();
    }

    public int getPreferredWidth() {
        if (m_iorientation == ORIENTATION_VERTICAL && m_defaultRenderer != null && m_defaultRenderer.getPreferredWidth() != -1) {
            return m_defaultRenderer.getPreferredWidth();
        } 
        return getDefaultColumnWidth() * m_model.getColumnCount();
    }

    public Dimension getPreferredSize() {
        int i_preferredWidth = getPreferredWidth();
        int i_preaferredHeight = getPreferredHeight();
        Dimension dim = new Dimension(i_preferredWidth, i_preaferredHeight);
        return dim;
    }

    /**
     * Creates and binds the default renderer on first paint if none was set; both flags passed are
     * false.
     */
    protected void paintComponent(Graphics g) {
        if (m_defaultRenderer == null) {
            m_defaultRenderer = new DefaultGridColumnsHeaderRenderer();
            m_defaultRenderer.setGridHeader(this);
        }
        m_defaultRenderer.paintGridHeader(g, false, false);
    }

    public GridModel getModel() {
        return m_model;
    }
    
    public GridHeaderRenderer getRenderer() {
        return m_defaultRenderer;
    }

    public void setRenderer(GridHeaderRenderer renderer) {
        if (renderer == null) { 
            // Null installs a fresh default renderer with no property change event.
            m_defaultRenderer = new DefaultGridColumnsHeaderRenderer();
            m_defaultRenderer.setGridHeader(this);
        } else if (m_defaultRenderer != renderer) {
            GridHeaderRenderer rendererOld = m_defaultRenderer;
            // The old renderer is detached before the new one is bound, so the replaced renderer
            // no longer refers to this header.
            if (rendererOld != null) {
                rendererOld.setGridHeader(null);
            }
            m_defaultRenderer = renderer;
            m_defaultRenderer.setGridHeader(this);
            firePropertyChange("defaultRenderer", rendererOld, m_defaultRenderer);
        }
        revalidateAndRepaint();
    }

    /**
     * For each dimension the renderer reports as -1, uses the default cell size times the model's
     * count. With no renderer, the stored preferred size is left as it is.
     */
    private void revalidateAndRepaint() {
        if (m_defaultRenderer != null) {
            int i_preferredWidth = m_defaultRenderer.getPreferredWidth();
            int i_preaferredHeight = m_defaultRenderer.getPreferredHeight();
            int i_width = getDefaultColumnWidth() * m_model.getColumnCount();
            int i_height =  getDefaultRowHeight() * m_model.getRowCount();
            setPreferredSize(new Dimension(i_preferredWidth == -1 ? i_width : i_preferredWidth, i_preaferredHeight == -1 ? i_height : i_preaferredHeight));
        }
        revalidate();
        repaint();
    }
    
    public int getDefaultColumnWidth() {
        return m_idefaultColumnWidth;
    }

    /**
     * No relayout happens here, so the new value is used at the next size query or model change.
     */
    public void setDefaultColumnWidth(int width) {
        m_idefaultColumnWidth = width;
    }

    public int getDefaultRowHeight() {
        return m_idefaultRowHeight;
    }

    public void setDefaultRowHeight(int height) {
        m_idefaultRowHeight = height;
    }

    
    protected GridModel m_model;
    protected GridHeaderRenderer m_defaultRenderer;
    protected JGrid m_grid;
    protected int m_idefaultColumnWidth;
    protected int m_idefaultRowHeight;    
    
    private int m_iorientation;
}
