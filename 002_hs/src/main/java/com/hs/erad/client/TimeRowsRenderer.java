/*
 * Paints a time ruler into a grid header: a left column of hour labels and, beside it, a column of
 * minute labels, one minute label per grid row. Painting fills the background, shades the minutes
 * area with the alternative color, draws lines across the hour column, then draws the hour text
 * and, if the minutes scale is visible, the minute text. Colors, fonts and insets fall back to
 * static defaults read from UIProperties when unset. Preferred width and height are cached until a
 * font, inset or grid header setter calls invalidateSizes. A grid header must be set before
 * painting or asking for sizes, because both read it without a null check.
 */
package com.hs.erad.client;

import com.hs.swingx.UIProperties;
import com.hs.swingx.grid.GridHeaderRenderer;
import com.hs.swingx.grid.GridModel;
import com.hs.swingx.grid.Header;
import com.hs.swingx.grid.JGridHeader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

public class TimeRowsRenderer implements GridHeaderRenderer {
	
	private static final Color defaultBackgroundColor = UIProperties.getColor("leftruler.background.color");
	private static final Color defaultAltBackgroundColor = UIProperties.getColor("leftruler.background.alternative.color");
	private static final Color defaultForegroundColor = UIProperties.getColor("leftruler.foreground.color");
	private static final Color defaultGridColor = UIProperties.getColor("leftruler.grid.color");
	private static final Font defaultMinutesFont = UIProperties.getFont("leftruler.minutes.font");
	private static final Font defaultHourFont = UIProperties.getFont("leftruler.hours.font");
	/**
	 * A top inset of -6 lifts each minute label 6 pixels above where the row top plus the ascent
	 * would put its baseline.
	 */
	private static final Insets defaultMinutesInsets = new Insets(-6, 2, 2, 2);
	private static final Insets defaultHourInsets = new Insets(0, 5, 0, 2);

	/**
	 * These metrics and the hour text box are recomputed at the start of every paint from the
	 * Graphics in use, so they hold nothing before the first paint.
	 */
	private FontMetrics m_minutesFontMetrics;
	private FontMetrics m_hourFontMetrics;
	
	private Rectangle m_hourTextRect;

	private Insets m_minutesInsets;
	private Insets m_hourInsets;
	
	private Color m_backgroundColor;
	private Color m_foregroundColor;
	private Color m_alternativeBackgroundColor;
	private Color m_gridColor;

	private Font m_minutesFont;
	private Font m_hoursFont;
	
	
	/**
	 * This flag only decides whether minute labels are painted; the preferred width does not read
	 * it.
	 */
	private boolean m_bminutesScaleVisible = true;
	private int m_ipreferredWidth;
	private int m_ipreferredHeight;
		
	private JGridHeader m_gridHeader;
	
	/**
	 * Sizes start stale so that the first size query computes them.
	 */
	public TimeRowsRenderer() {
		invalidateSizes();
	}

	public void paintGridHeader(Graphics g, boolean vertical, boolean horizontal) {
		
		// The header is made opaque because the whole header area is filled below, so Swing need
		// not paint what lies behind it.
		if (!m_gridHeader.isOpaque()) {
			m_gridHeader.setOpaque(true);
		}
		
		Graphics2D g2;
		Color gridColor, foregroundColor;
		Font hourFont, minutesFont;
		Insets hourInsets, minutesInsets;
		GridModel model;
		
		int hourLevel = 0;
		int minutesLevel = 1;
		
		g.setColor(getBackgroundColor());
		
		g.fillRect(0, 0, m_gridHeader.getWidth(), m_gridHeader.getHeight());
		
		Rectangle rect = m_gridHeader.getBounds();
		rect.y = 0;
		rect.x = 0;
		
		g2 = (Graphics2D) g;
		gridColor = getGridColor();
		foregroundColor = getForegroundColor();
		hourFont = getHoursFont();
		minutesFont = getMinutesFont();
		hourInsets = getHourInsets();
		minutesInsets = getMinutesInsets();
		m_minutesFontMetrics = g2.getFontMetrics(minutesFont);
		m_hourFontMetrics = g2.getFontMetrics(hourFont);
		// Only the width is used: the hour column spans it plus the left and right hour insets,
		// e.g. 5 + 14 + 2 = 21 px with default insets and a 14 px wide "00".
		m_hourTextRect = getTextRectangle("00", m_hourFontMetrics);
		
		g.setColor(getAlternativeBackgroundColor());
		// Everything right of the hour column gets the alternative color, even when minute labels
		// are hidden.
		g.fillRect(m_hourTextRect.width + hourInsets.left + hourInsets.right,
				   0,
				   m_gridHeader.getWidth() - (m_hourTextRect.width + hourInsets.left + hourInsets.right), 
				   m_gridHeader.getHeight());
		
		model = m_gridHeader.getModel();

		g2.setColor(gridColor);
		for (int i = 0; i < model.getRowCount(); i++) {
			// A line is drawn only where the hour header's position equals the row index, so rows
			// that report another position get none; y is the row's top edge, e.g. row 4 at height
			// 15 gives 60.
			if (model.getRowHeader(hourLevel, i).getPosition() == i) {
				g2.drawLine(3, i * m_gridHeader.getGrid().getRowHeight(), m_hourTextRect.width + hourInsets.left + hourInsets.right - 3, i * m_gridHeader.getGrid().getRowHeight());
			}
		}
		// One more line at row count times row height closes the bottom of the last row.
		g2.drawLine(3, model.getRowCount() * m_gridHeader.getGrid().getRowHeight(), m_hourTextRect.width + hourInsets.left + hourInsets.right - 3, model.getRowCount() * m_gridHeader.getGrid().getRowHeight());
		
		g2.setFont(hourFont);
		g2.setColor(foregroundColor);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < model.getRowCount(); i++) {
			Header header = model.getRowHeader(hourLevel, i);
			if (header.getPosition() == i) {
				// Baseline is row top plus top inset plus ascent, so the glyphs' top sits the top
				// inset below the row line.
				g2.drawString(header.getValue().toString(), hourInsets.left, i * m_gridHeader.getGrid().getRowHeight()
						+ hourInsets.top + m_hourFontMetrics.getAscent());
			}
		}
		
		// Returning here keeps the hour labels and shading but leaves the minutes column blank.
		if (!isMinutesScaleVisible()) {
			return;
		}
		g2.setFont(minutesFont);
		for (int i = 0; i < model.getRowCount(); i++) {
			Header header = model.getRowHeader(minutesLevel, i);
			// Rows with no minute header, or whose header's position differs from the row index,
			// show "00".
			if (header == null || header.getPosition() != i) {
				// x is the hour column width plus the minutes left inset; with default insets the
				// baseline is row top - 6 + ascent.
				g2.drawString("00", m_hourTextRect.width + hourInsets.left + hourInsets.right + minutesInsets.left, i * m_gridHeader.getGrid().getRowHeight()
						+ minutesInsets.top + m_minutesFontMetrics.getAscent());
			} else {
				g2.drawString(header.getValue().toString(), m_hourTextRect.width + hourInsets.left + hourInsets.right + minutesInsets.left, i * m_gridHeader.getGrid().getRowHeight()
						+ minutesInsets.top + m_minutesFontMetrics.getAscent());
			}
		}
		
	}
	
	/**
	 * Rectangle at the origin with the string's advance width and the font height plus 2.
	 */
	private Rectangle getTextRectangle(String s, FontMetrics fm){
	    int height = fm.getHeight();
	    int width = fm.stringWidth(s);
	    Rectangle r = new Rectangle(width,height+2);
	    return r;
	}

	
	/**
	 * Each getter returns the instance value when set and the static default otherwise, so passing
	 * null to a setter restores the default.
	 */
	public Color getBackgroundColor() {
		return m_backgroundColor == null ? defaultBackgroundColor : m_backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		m_backgroundColor = backgroundColor;
	}

	public Color getForegroundColor() {
		return m_foregroundColor == null ? defaultForegroundColor : m_foregroundColor;
	}

	public void setForegroundColor(Color foregroundColor) {
		m_foregroundColor = foregroundColor;
	}

	public Color getGridColor() {
		return m_gridColor == null ? defaultGridColor : m_gridColor;
	}

	public void setGridColor(Color gridColor) {
		m_gridColor = gridColor;
	}

	public Font getHoursFont() {
		return m_hoursFont == null ? defaultHourFont : m_hoursFont;
	}

	/**
	 * Font and inset setters clear cached sizes; color setters do not, as sizes come only from
	 * fonts and insets.
	 */
	public void setHoursFont(Font hoursFont) {
		m_hoursFont = hoursFont;
		invalidateSizes();
	}

	public Font getMinutesFont() {
		return m_minutesFont == null ? defaultMinutesFont : m_minutesFont;
	}

	public void setMinutesFont(Font minutesFont) {
		m_minutesFont = minutesFont;
		invalidateSizes();
	}

	public static Font getDefaultHourFont() {
		return defaultHourFont;
	}

	public static Font getDefaultMinutesFont() {
		return defaultMinutesFont;
	}

	public static Color getDefaultGridColor() {
		return defaultGridColor;
	}

	public static Color getDefaultBackgroundColor() {
		return defaultBackgroundColor;
	}

	public static Color getDefaultForegroundColor() {
		return defaultForegroundColor;
	}

	public Insets getHourInsets() {
		return m_hourInsets == null ? defaultHourInsets : m_hourInsets;
	}

	public void setHourInsets(Insets hourInsets) {
		m_hourInsets = hourInsets;
		invalidateSizes();
	}

	public Insets getMinutesInsets() {
		return m_minutesInsets == null ? defaultMinutesInsets : m_minutesInsets;
	}

	public void setMinutesInsets(Insets minutesInsets) {
		m_minutesInsets = minutesInsets;
		invalidateSizes();
	}

	public static Insets getDefaultHourInsets() {
		return defaultHourInsets;
	}

	public static Insets getDefaultMinutesInsets() {
		return defaultMinutesInsets;
	}

	public boolean isMinutesScaleVisible() {
		return m_bminutesScaleVisible;
	}

	public void setMinutesScale(boolean minuteScaleVisible) {
		m_bminutesScaleVisible = minuteScaleVisible;
	}

	public int calculatePreferredRowHeight() {
		
		Insets insets = getMinutesInsets();
		FontMetrics fm = m_gridHeader.getFontMetrics(getMinutesFont());
		
		// With default minutes insets and an ascent of 10 this gives 2 + 10 + 2 = 14.
		return insets.bottom + fm.getAscent() + insets.bottom;
	}
	
	public int getPreferredHeight() {
		
		if (m_ipreferredHeight == -1) {
			// The cached value stays until invalidateSizes runs, even if the row count later
			// changes.
			m_ipreferredHeight = m_gridHeader.getModel().getRowCount() * calculatePreferredRowHeight();
		}
		
		return m_ipreferredHeight;
	}

	public int getPreferredWidth() {
		
		Insets insets;
		FontMetrics fm;
		
		if (m_ipreferredWidth == -1) {
			m_ipreferredWidth = 0;
			
			insets = getHourInsets();
			fm = m_gridHeader.getFontMetrics(getHoursFont());
			m_ipreferredWidth += (insets.left + insets.right) + fm.stringWidth("00");
			
			// The minutes column is added only for exactly two row header levels, e.g. 21 + (2 +
			// 2) + 14 = 39 with default insets and "00" 14 px wide in both fonts.
			if (m_gridHeader.getModel().getRowHeaderLevelCount() == 2) {
				insets = getMinutesInsets();
				fm = m_gridHeader.getFontMetrics(getMinutesFont());
				m_ipreferredWidth += (insets.left + insets.right) + fm.stringWidth("00");
			}
		}
		return m_ipreferredWidth;
	}

	public JGridHeader getGridHeader() {
		return m_gridHeader;
	}

	public void setGridHeader(JGridHeader gridHeader) {
		m_gridHeader = gridHeader;
		invalidateSizes();
	}
	
	protected void invalidateSizes() {
		m_ipreferredWidth = -1;
		m_ipreferredHeight = -1;
	}

	public Color getAlternativeBackgroundColor() {
		return m_alternativeBackgroundColor == null ? defaultAltBackgroundColor : m_alternativeBackgroundColor;
	}

	public void setAlternativeBackgroundColor(Color alternativeBackgroundColor) {
		m_alternativeBackgroundColor = alternativeBackgroundColor;
	}

	public static Color getDefaultAltBackgroundColor() {
		return defaultAltBackgroundColor;
	}
	
}
