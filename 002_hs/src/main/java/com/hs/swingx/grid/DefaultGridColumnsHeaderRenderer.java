package com.hs.swingx.grid;

import com.hs.swingx.UIProperties;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Paints the column header strip of a JGridHeader. It fills the background, then draws a bordered
 * cell with centred text for each header of the model. Cells sit on a grid whose column width
 * comes from the header's JGrid and whose cell height comes from UIProperties. setGridHeader must
 * be called before painting, because every step reads the header component.
 */
public class DefaultGridColumnsHeaderRenderer implements GridHeaderRenderer {
    public void paintGridHeader(Graphics g, boolean withminute, boolean withproperties) {
        if (!m_gridHeader.isOpaque()) {
            m_gridHeader.setOpaque(true);
        }
        Color background = UIProperties.getColor("leftruler.background.color");
        Color foreground = UIProperties.getColor("leftruler.foreground.color");

        g.setColor(background);
        g.fillRect(0, 0, m_gridHeader.getWidth(), m_gridHeader.getHeight());
        Rectangle bounds = m_gridHeader.getBounds();
        bounds.y = 0;
        bounds.x = 0;
        g.setColor(foreground);
        int i_columnwidth = m_gridHeader.getGrid().getColumnWidth(); 
        int iPosition = 0;
        int iLevel = 0;
        int i_cellHeight = UIProperties.getInt("leftruler.cell.height.int");
        g.setFont(UIProperties.getFont("leftruler.minutes.font"));
        GridModel model = m_gridHeader.getModel();
        for (iLevel = 0; iLevel < model.getColumnHeaderLevelCount(); iLevel++) {
            for (iPosition = 0; iPosition < model.getColumnCount(); iPosition++) {
                Header header = model.getColumnHeader(iLevel, iPosition);
                // A header that spans several positions or levels is returned for each cell it
                // covers, so drawing only where its own level and position match draws it once,
                // from its top-left cell.
                if (header.getLevel() == iLevel && header.getPosition() == iPosition ) {
                    g.drawRect(iPosition * i_columnwidth + 1, iLevel * i_cellHeight, i_columnwidth * header.getPositionSpan(), i_cellHeight * header.getLevelSpan());
                    Rectangle txtRect = getTextRectangle(header.getValue(), g);
                    // Centring offsets are computed here, for example column width 40, span 2 and
                    // text width 30 give cellx = (80 - 30) / 2 = 25; txtRect's x and y are always
                    // 0.
                    int cellx = (i_columnwidth * header.getPositionSpan() - txtRect.width) / 2; 
                    int celly = (i_cellHeight * header.getLevelSpan() - txtRect.height) / 2;
                    // The baseline is the centred text top plus the font height, raised by a fifth
                    // of that height.
                    g.drawString(header.getValue().toString(), 1+ iPosition * i_columnwidth + txtRect.x + cellx, iLevel * i_cellHeight + celly + txtRect.y + txtRect.height - txtRect.height / 5);
                }
            }
        }
    }

    private Rectangle getTextRectangle(Object value, Graphics g) {
        FontMetrics fm = g.getFontMetrics(g.getFont());
        int i_height   = fm.getHeight();
        int i_width    = fm.stringWidth(value.toString());
        return new Rectangle(i_width, i_height);
    }

    public int getPreferredHeight() {
        return -1;
    }

    public int getPreferredWidth() {
        return -1;
    }

    public JGridHeader getGridHeader() {
        return m_gridHeader;
    }
    
    public void setGridHeader(JGridHeader gridHeader) {
        m_gridHeader = gridHeader;
    }

    private JGridHeader m_gridHeader;
}
