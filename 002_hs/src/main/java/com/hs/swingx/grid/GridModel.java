package com.hs.swingx.grid;

import com.hs.swingx.event.GridModelListener;

/**
 * Describes grid dimensions and header layout, plus listener registration. Headers are looked up
 * by level and position, and the column header renderer draws a cell only where the returned
 * header's own level and position match the lookup.
 */
public interface GridModel {
    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract int getMajorColumnsCount();

    public abstract int getMinorColumnsCount();

    public abstract int getMajorRowsCount();

    public abstract int getMinorRowsCount();

    public abstract int getSubColumnsCount();

    public abstract int getSubRowsCount();

    public abstract int getRowHeaderLevelCount();

    public abstract int getColumnHeaderLevelCount();

    public abstract Header getRowHeader(int level, int position);

    public abstract Header getColumnHeader(int level, int position);
    
    public abstract void addGridModelListener(GridModelListener l);

    public abstract void removeGridModelListener(GridModelListener l);
}
