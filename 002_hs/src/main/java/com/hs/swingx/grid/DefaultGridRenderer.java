package com.hs.swingx.grid;

import com.hs.swingx.JGrid;
import com.hs.swingx.UIProperties;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints a JGrid as a solid background over the given bounds and minor lines at every row height
 * and column width across the grid's size. getCellRect maps a row and column to pixels using the
 * same row height and column width, optionally shrunk by the margins.
 */
public class DefaultGridRenderer implements GridRenderer {
    public void paintBackground(JGrid grid, Graphics g, Rectangle bounds) {
        if (!grid.isOpaque()) {
            grid.setOpaque(true);
        }
        g.setColor(UIProperties.getColor("grid.background.color"));
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void paintGrid(JGrid grid, Graphics g) {
        g.setColor(UIProperties.getColor("grid.minorline.color"));
        Rectangle bounds = grid.getBounds();
        for (int i = 0; i <= bounds.height; i += grid.getRowHeight()) {
            g.drawLine(0, i, bounds.width - 1, i);
        }

        for (int i = 0; i <= bounds.width; i += grid.getColumnWidth()) {
            g.drawLine(i, 0, i, bounds.height - 1);
        }
    }

    protected Rectangle getCellRect(JGrid grid, int row, int column, boolean includeSpacing) {
        Rectangle r = new Rectangle();
        boolean valid = true;
        GridModel model = grid.getGridModel();

        // Out-of-range cells give a zero-size rectangle. A row past the end sits at the grid's
        // bottom, and a column past the end sits at the right edge when the grid is left-to-right.
        // A negative column in right-to-left orientation sits at the right edge.
        if (row < 0) {
            valid = false;
        } else if (row >= model.getRowCount()) {
            valid = false;
            r.y = grid.getHeight();
        } else {
            r.height = grid.getRowHeight();
            r.y = row * r.height;
        }

        if (column < 0) {
            valid = false;
            if (!grid.getComponentOrientation().isLeftToRight()) {
                r.x = grid.getWidth();
            }
        } else if (column >= model.getColumnCount()) {
            valid = false;
            if (grid.getComponentOrientation().isLeftToRight()) {
                r.x = grid.getWidth();
            }
        } else {
            r.width = grid.getColumnWidth();
            r.x = column * r.width;
        }

        if (valid && !includeSpacing) {
            // Bound the margins by their associated dimensions to prevent
            // returning bounds with negative dimensions.
            int rm = Math.min(grid.getRowMargin(), r.height);
            int cm = Math.min(grid.getColumnMargin(), r.width);
            // Each margin is split in half on both sides, so row height 20 with row margin 4 gives
            // y + 2 and height 16.
            r.setBounds(r.x + cm/2, r.y + rm/2, r.width - cm, r.height - rm);
        }
        return r;
    }
}
