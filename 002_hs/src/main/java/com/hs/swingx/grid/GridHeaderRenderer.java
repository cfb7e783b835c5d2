package com.hs.swingx.grid;

import java.awt.Graphics;

/**
 * Paints the JGridHeader it is bound to; a preferred size of -1 makes the header use its own
 * computed size.
 */
public interface GridHeaderRenderer {
    public void paintGridHeader(Graphics g, boolean withminute, boolean withproperties);
    public int  getPreferredWidth();
    public int  getPreferredHeight();
    public void setGridHeader(JGridHeader grid);
    public JGridHeader getGridHeader();
}
