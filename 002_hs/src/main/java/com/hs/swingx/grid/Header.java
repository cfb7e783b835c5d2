package com.hs.swingx.grid;

/**
 * A header cell value located by level and position, with spans.
 */
public interface Header {
    public Object getValue();
    public int getPosition();
    public int getPositionSpan();
    public int getLevel();
    public int getLevelSpan();
}
