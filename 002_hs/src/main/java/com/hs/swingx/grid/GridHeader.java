package com.hs.swingx.grid;

/**
 * A mutable Header holding a value with its level, position and two spans. The three-argument
 * constructor sets both spans to 1, and the copy constructor takes the value and the four numbers
 * from another Header.
 */
public class GridHeader implements Header {

    protected int m_ilevel;
    protected int m_iposition;
    protected int m_ilevelSpan;
    protected int m_ipositionSpan;

    protected Object m_value;

    public GridHeader(Header header) {
        this(header.getValue(), header.getLevel(), header.getPosition(), header.getLevelSpan(), header.getPositionSpan());
    }
    
    public GridHeader(Object o, int level, int position) {
        this(o, level, position, 1, 1);
    }

    /**
     * Spans count how many levels and positions the header covers from its own level and position;
     * the column header renderer multiplies them by cell height and column width.
     */
    public GridHeader(Object o, int level, int position, int levelSpan, int positionSpan) {
        m_ilevel = level;
        m_iposition = position;
        m_ilevelSpan = levelSpan;
        m_ipositionSpan = positionSpan;
        m_value = o;
    }

    public int getLevel() {
        return m_ilevel;
    }

    public void setLevel(int level) {
        m_ilevel = level;
    }

    public int getLevelSpan() {
        return m_ilevelSpan;
    }

    public void setLevelSpan(int levelSpan) {
        m_ilevelSpan = levelSpan;
    }

    public int getPosition() {
        return m_iposition;
    }

    public void setPosition(int position) {
        m_iposition = position;
    }

    public int getPositionSpan() {
        return m_ipositionSpan;
    }

    public void setPositionSpan(int positionSpan) {
        m_ipositionSpan = positionSpan;
    }

    public Object getValue() {
        return m_value;
    }
}
