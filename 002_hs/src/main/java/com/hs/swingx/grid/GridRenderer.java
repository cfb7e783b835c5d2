package com.hs.swingx.grid;

import com.hs.swingx.JGrid;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Two painting steps for a JGrid: background within given bounds, then grid lines.
 */
public interface GridRenderer {
    public void paintBackground(JGrid grid, Graphics g, Rectangle bounds);
    public void paintGrid(JGrid grid, Graphics g);
}
