/*
 * Paints a two-row grid header in which one row shows date columns and the other shows modality
 * columns with their facility; the model's calendar order decides which row is on top. Each
 * colour, font and inset falls back to a UIProperties default while its instance field is null.
 * Setters either repaint, or recompute sizes and then repaint, through the attached JGridHeader.
 * calculatePreferredHeight sets the item and date row heights that paintGridHeader reads back as
 * row heights and tops, so it must run (through getPreferredHeight or a font or inset setter)
 * before painting gives the rows a non-zero height.
 */
package com.hs.erad.client;

import com.hs.erad.model.Facility;
import com.hs.erad.model.ModalityInterface;
import com.hs.swingx.UIProperties;
import com.hs.swingx.grid.GridHeaderRenderer;
import com.hs.swingx.grid.Header;
import com.hs.swingx.grid.JGridHeader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/**
 * This is the default grid header renderer that renders both a modalities heading and a dates heading.
 */
public class DateColumnsRenderer implements GridHeaderRenderer {

   // Class-level constants.
   private static final Color DEFAULTBACKGROUNDCOLOR = UIProperties.getColor("topruler.background.color");
   private static final Color DEFAULTALTBACKGROUNDCOLOR = UIProperties.getColor("topruler.background.gradient.start.color");
   private static final Color DEFAULTALTBACKGROUNDCOLOR2 = UIProperties.getColor("topruler.background.gradient.end.color");
   private static final Color DEFAULTFOREGROUNDCOLOR = UIProperties.getColor("topruler.foreground.color");
   private static final Color DEFAULTALTFOREGROUNDCOLOR = UIProperties.getColor("topruler.foreground.alternative.color");
   private static final Color DEFAULTGRIDCOLOR = UIProperties.getColor("topruler.grid.color");
   private static final Font  DEFAULTNUMERICALDATEFONT = UIProperties.getFont("topruler.numericaldate.font");
   private static final Font  DEFAULTLITERALDATEFONT = UIProperties.getFont("topruler.literaldate.font");
   private static final Font  DEFAULTITEMFONT = UIProperties.getFont("topruler.item.font");
   /**
    * Insets are top, left, bottom, right in pixels. Date and item top and bottom insets add to row
    * heights in calculatePreferredHeight, left insets shift the drawn text, and item left plus
    * right widen each preferred column.
    */
   private static final Insets DEFAULTNUMERICALDATEINSETS = new Insets(4, 1, 4, 1);
   private static final Insets DEFAULTLITERALDATEINSETS = new Insets(3, 2, 3, 2);
   private static final Insets DEFAULTITEMINSETS = new Insets(3, 2, 3, 2);
   
   /**
    * Per-instance overrides of the defaults; while a field is null its getter returns the class
    * default, so setting it back to null restores the default.
    */
   private Insets m_literalDateInsets;
   private Insets m_numericalDateInsets;
   private Insets m_itemInsets;
   private Color m_backgroundColor;
   private Color m_foregroundColor;
   private Color m_alternativeBackgroundColor;
   private Color m_alternativeBackgroundColor2;
   private Color m_alternativeForegroundColor;
   private Color m_gridColor;
   private Font m_literalDateFont;
   private Font m_numericalDateFont;
   private Font m_itemFont;
   /**
    * Written both by the size calculations (from the component) and at the start of each paint
    * (from the Graphics), so the last writer wins.
    */
   private FontMetrics m_literalDateFontMetrics;
   private FontMetrics m_numericalDateFontMetrics;
   private FontMetrics m_itemFontMetrics;

   // Instance-level variables.
   private int m_ipreferredWidth = -1;
   private int m_ipreferredHeight = -1;
   private JGridHeader m_gridHeader;
   /**
    * Modality row and date row heights, written only by calculatePreferredHeight; they stay zero
    * until it first runs.
    */
   private int m_preferredItemsHeight;
   private int m_preferredDatesHeight;

   /**
    * Creates a new Modalities grid header renderer.
    * 
    */
   public DateColumnsRenderer() {
   }

   public JGridHeader getGridHeader() {
      return m_gridHeader;
   }
   
   /**
    * Clears the cached sizes for the new header. Every repaint, size and paint method dereferences
    * this field, so it has to be set before any of them is called.
    */
   public void setGridHeader(JGridHeader gridHeader) {
      m_gridHeader = gridHeader;
      invalidateSizes();
   }
   
   public int getPreferredHeight() {
      m_ipreferredHeight = calculatePreferredHeight();
      return m_ipreferredHeight;
   }

   public int getPreferredWidth() {
      // Example: 5 model columns at a preferred column width of 144 pixels give 720.
      m_ipreferredWidth = m_gridHeader.getModel().getColumnCount() * calculatePreferredColumnWidth();
      return m_ipreferredWidth;
   }
   
   public Color getAlternativeBackgroundColor() {
      return (m_alternativeBackgroundColor == null) ? 
         DEFAULTALTBACKGROUNDCOLOR : 
         m_alternativeBackgroundColor;
   }
   
   public Color getAlternativeBackgroundColor2() {
      return (m_alternativeBackgroundColor2 == null) ? 
         DEFAULTALTBACKGROUNDCOLOR2 : 
         m_alternativeBackgroundColor2;
   }
   
   /**
    * Colours affect no size, so colour setters only repaint; passing null reverts to the default
    * colour.
    */
   public void setAlternativeBackgroundColor(Color alternativeBackgroundColor) {
      m_alternativeBackgroundColor = alternativeBackgroundColor;
      repaintHeader();
   }
   
   public Color getAlternativeForegroundColor() {
      return (m_alternativeForegroundColor == null) ? 
         DEFAULTALTFOREGROUNDCOLOR : 
         m_alternativeForegroundColor;
   }
   
   public void setAlternativeForegroundColor(Color alternativeForegroundColor) {
      m_alternativeForegroundColor = alternativeForegroundColor;
      repaintHeader();
   }
   
   public Color getBackgroundColor() {
      return (m_backgroundColor == null) ? 
         DEFAULTBACKGROUNDCOLOR : 
         m_backgroundColor;
   }

   public void setBackgroundColor(Color backgroundColor) {
      m_backgroundColor = backgroundColor;
      repaintHeader();
   }
   
   public Color getForegroundColor() {
      return (m_foregroundColor == null) ? 
         DEFAULTFOREGROUNDCOLOR : 
         m_foregroundColor;
   }
      
   public void setForegroundColor(Color foregroundColor) {
      m_foregroundColor = foregroundColor;
      repaintHeader();
   }
   
   public Color getGridColor() {
      return (m_gridColor == null) ? 
         DEFAULTGRIDCOLOR : 
         m_gridColor;
   }
   
   public void setGridColor(Color gridColor) {
      m_gridColor = gridColor;
      repaintHeader();
   }

   public Insets getItemInsets() {
      return (m_itemInsets == null) ?
         DEFAULTITEMINSETS : 
         m_itemInsets;
   }
   
   /**
    * Fonts and insets change row heights, so their setters go through resizeHeader instead of a
    * plain repaint.
    */
   public void setItemInsets(Insets itemInsets) {
      m_itemInsets = itemInsets;
      resizeHeader();
   }

   public Font getItemFont() {
      return (m_itemFont == null) ? DEFAULTITEMFONT : m_itemFont;
   }
   
   public void setItemFont(Font itemFont) {
      m_itemFont = itemFont;
      resizeHeader();
   }
   
   public Font getLiteralDateFont() {
      return (m_literalDateFont == null) ? DEFAULTLITERALDATEFONT : m_literalDateFont;
   }
   
   public void setLiteralDateFont(Font literalDateFont) {
      m_literalDateFont = literalDateFont;
      resizeHeader();
   }

   public Insets getLiteralDateInsets() {
      return (m_literalDateInsets == null) ?
         DEFAULTLITERALDATEINSETS :
         m_literalDateInsets;
   }

   public void setLiteralDateInsets(Insets literalDateInsets) {
      m_literalDateInsets = literalDateInsets;
      resizeHeader();
   }

   public Font getNumericalDateFont() {
      return (m_numericalDateFont == null) ? DEFAULTNUMERICALDATEFONT : m_numericalDateFont;
   }

   public void setNumericalDateFont(Font numericalDateFont) {
      m_numericalDateFont = numericalDateFont;
      resizeHeader();
   }
 
   public Insets getNumericalDateInsets() {
      return (m_numericalDateInsets == null) ? DEFAULTNUMERICALDATEINSETS : m_numericalDateInsets;
   }
   
   public void setNumericalDateInsets(Insets numericalDateInsets) {
      m_numericalDateInsets = numericalDateInsets;
      resizeHeader();
   }
   
   public static Color getDefaultAltBackgroundColor() {
      return DEFAULTALTBACKGROUNDCOLOR;
   }
   
   public static Color getDefaultAltForegroundColor() {
      return DEFAULTALTFOREGROUNDCOLOR;
   }
   
   public static Color getDefaultBackgroundColor() {
      return DEFAULTBACKGROUNDCOLOR;
   }
   
   public static Color getDefaultForegroundColor() {
      return DEFAULTFOREGROUNDCOLOR;
   }
   
   public static Color getDefaultGridColor() {
      return DEFAULTGRIDCOLOR;
   }
   
   public static Font getDefaultItemFont() {
      return DEFAULTITEMFONT;
   }
   
   public static Insets getDefaultItemInsets() {
      return DEFAULTITEMINSETS;
   }
   
   public static Font getDefaultLiteralDateFont() {
      return DEFAULTLITERALDATEFONT;
   }
   
   public static Insets getDefaultLiteralDateInsets() {
      return DEFAULTLITERALDATEINSETS;
   }
   
   public static Font getDefaultNumericalDateFont() {
      return DEFAULTNUMERICALDATEFONT;
   }
   
   public static Insets getDefaultNumericalDateInsets() {
      return DEFAULTNUMERICALDATEINSETS;
   }
   
   protected void invalidateSizes() {
      m_ipreferredWidth = -1;
      m_ipreferredHeight = -1;
   }
   
   /**
    * Order matters: calculatePreferredHeight refreshes m_preferredItemsHeight and
    * m_preferredDatesHeight before the repaint, so the next paint uses row heights that match the
    * new fonts and insets.
    */
   private void resizeHeader() {
      invalidateSizes();
      calculatePreferredHeight();
      repaintHeader();
   }

   private void repaintHeader() {
      m_gridHeader.repaint();
   }
   
   /**
    * Paints the grid header (ruler).
    * 
    * The ruler has two rows of headers, one presenting dates and the
    * other presenting modalities; which row is on top depends on the
    * calendar order of the model.
    * - Borders are drawn around every header cell first.
    * - Modalities are drawn with a gradient background and show the
    *   modality and its facility on two lines.
    * - Dates show a literal date and a numeric date on two lines.
   */
  public void paintGridHeader(Graphics g, boolean move, boolean basicLayout) {
      int columnWidth;
      String monthDay;
      Rectangle monthDimensions;

      // The whole header area is filled with the background colour just below, so the component is
      // marked opaque and Swing need not paint what lies behind it.
      if (!m_gridHeader.isOpaque()) {
         m_gridHeader.setOpaque(true);
      }

      g.setColor(getBackgroundColor());
      g.fillRect(0, 0, m_gridHeader.getWidth(), m_gridHeader.getHeight());

      Rectangle r = m_gridHeader.getBounds();
      r.x = 0;
      r.y = 0;

      // Painting uses the grid's actual column width, not calculatePreferredColumnWidth.
      columnWidth = m_gridHeader.getGrid().getColumnWidth();

      Graphics2D g2 = (Graphics2D)g;
      Color gridColor = getGridColor();
      Color foregroundColor = getForegroundColor();
      Font itemFont = getItemFont();
      Font literalDateFont = getLiteralDateFont();
      Font numericalDateFont = getNumericalDateFont();
      Insets itemInsets = getItemInsets();
      Insets literalDateInsets = getLiteralDateInsets();
      Insets numericalDateInsets = getNumericalDateInsets();
      GradientPaint gradient;
      DateHeader dateHeader;

      // Metrics come from the painting Graphics, so measured text widths match what drawString
      // renders.
      m_itemFontMetrics = g2.getFontMetrics(itemFont);
      m_literalDateFontMetrics = g2.getFontMetrics(literalDateFont);
      m_numericalDateFontMetrics = g2.getFontMetrics(numericalDateFont);
      // The numeric date line is centred by the width of "00" rather than by its own text, so each
      // numeric label starts at the same offset in columns of equal span.
      monthDay = "00";
      monthDimensions = getTextRectangle(monthDay, m_numericalDateFontMetrics);
      
      // The cast assumes a ScheduleGridModel, which supplies the calendar order and the header
      // found at each level and column.
      ScheduleGridModel rhmodel = (ScheduleGridModel)m_gridHeader.getModel();

      // Render borders around each header cell.
      g2.setColor(gridColor);
      
      // Index 0 is the top row and 1 the bottom row; with two slots, the level loop below relies
      // on the model having at most two header levels.
      int[] heights = new int[2];
      int[] tops = new int[2];   // Where the rows are drawn from the top.

      // Border for each header cell.
      {
        // Calendar order 1: dates on top, modalities below.
        if (rhmodel.getCalendarOrder() == SchedulerConstants.ORDER_DATE_ITEM) {
            // Heights
            heights[0] = m_preferredDatesHeight;
            heights[1] = m_preferredItemsHeight;
            // Tops, positions from the top.
            tops[0] = 0;  // Known to be zero.
            // Example: with a dates height of 38 and an items height of 36, the date row spans 0
            // to 38 and the modality row starts at 38; in the other order the modality row spans 0
            // to 36 and the dates start at 36.
            tops[1] = m_preferredDatesHeight;
        } else {
            // Heights
            heights[0] = m_preferredItemsHeight;
            heights[1] = m_preferredDatesHeight;
            // Tops, position from the top.
            tops[0] = 0; // Known to be zero.
            tops[1] = m_preferredItemsHeight;
        }

        for (int rowheadercount = 0; rowheadercount < rhmodel.getRowHeaderLevelCount(); rowheadercount++) {
            int per_row_rect_height = heights[rowheadercount];
            int row_rect_top = tops[rowheadercount];

          for (int columncount = 0; columncount < rhmodel.getColumnCount(); columncount++) {
            Header rowheader = rhmodel.getColumnHeader(rowheadercount, columncount);
            // A header is skipped unless this cell is its own starting level and position, so a
            // header found at several cells gets at most one rectangle, sized by its position
            // span.
            if ((rowheader.getLevel() != rowheadercount) || (rowheader.getPosition() != columncount)) {
              continue;
            }

            // Example: column 2 of width 80 with a span of 3 gives a rectangle at x=160 that is
            // 240 pixels wide.
            g.drawRect(columncount * columnWidth,
                              row_rect_top,
                              columnWidth * rowheader.getPositionSpan(),
                              per_row_rect_height);
          }
        }
      }

      // Rendering information headers
      g2.setColor(foregroundColor);
      // Text antialiasing applies to every string drawn after this point.
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      // Top row headers:
      {
          // The top row always starts at y=0.
          int row_rect_height = heights[0];
          int row_rect_top = tops[0];

        for (int columncount = 0; columncount < rhmodel.getColumnCount(); columncount++) {
            Header rowheader = rhmodel.getColumnHeader(0, columncount);
            if ((rowheader.getLevel() != 0) || (rowheader.getPosition() != columncount)) {
              continue;
            }

            // Rendering date headers when dates are primary.
            if (rhmodel.getCalendarOrder() == SchedulerConstants.ORDER_DATE_ITEM) {
                // In date-first order each level-0 header is cast to DateHeader; title 0 is the
                // literal date and title 1 the numeric date.
                dateHeader = (DateHeader)rowheader;
                
                // Text to display:
                String s1 = dateHeader.getTitleAt(0);
                String s2 = dateHeader.getTitleAt(1);
               
                // Number of pixels used by the text:
                Rectangle monthRectangle = getTextRectangle(s1, m_literalDateFontMetrics);
                
                // Add extra pixels to center text:
                int extra_pixels_for_right_justification = ((columnWidth * dateHeader.getPositionSpan()) - monthRectangle.width);
                // Example: a column 80 wide with span 1 and a 50-pixel title leaves 30 extra
                // pixels, so the text starts 15 pixels in, plus the left inset; a title wider than
                // the cell gets 0 and starts at the inset.
                int x_right_justify = extra_pixels_for_right_justification >= 0 ? 
                      extra_pixels_for_right_justification / 2 : 0;
                      
                // The baseline is the row top plus the literal top inset plus the font ascent, so
                // the glyphs begin just below the inset.
                int y = row_rect_top + literalDateInsets.top + m_literalDateFontMetrics.getAscent();
                
                // Rendering first date header (literal date):
                g2.setFont(literalDateFont);
                g2.drawString(s1,
                           + x_right_justify 
                           + columncount * columnWidth 
                           + literalDateInsets.left
                           , y);

                // Rendering second date header (numeric date), centered by the width of "00":
                y += numericalDateInsets.top + m_numericalDateFontMetrics.getAscent();
                // The second baseline lies one numeric top inset plus one numeric ascent below the
                // first; the centring width is that of "00", not that of s2.
                monthRectangle = monthDimensions;
                
                // Add extra pixels to center text:
                extra_pixels_for_right_justification = ((columnWidth * dateHeader.getPositionSpan()) - monthRectangle.width);
                x_right_justify = extra_pixels_for_right_justification >= 0 ? 
                      extra_pixels_for_right_justification / 2 : 0;
  
                g2.setFont(numericalDateFont);
                g2.drawString(s2,
                      + x_right_justify
                      + columncount * columnWidth
                      + numericalDateInsets.left, y);
            } else {
            
                // Rendering modalities headers if modalities are primary and dates not.
                ModalityInterface modality = (ModalityInterface)rowheader.getValue();
                // Modality headers carry a ModalityInterface as their value; its text goes on the
                // first line and its facility's text on the second.
                Facility facility = modality.getFacility();
    
                // Draw gradient rect as column header background.
                gradient = new GradientPaint(1 + columncount * columnWidth, row_rect_height / 2,
                        getAlternativeBackgroundColor2(),
                        1 + columncount * columnWidth, row_rect_height,
                        getAlternativeBackgroundColor());
                // The gradient runs vertically from the row's middle (second alternative colour)
                // to its bottom (first alternative colour); GradientPaint is acyclic by default,
                // so the upper half is solid in the second colour. The fill starts one pixel right
                // of and below the border, so the border's left and top lines stay visible.
                // Coordinates omit the row top because the top row starts at zero.
                g2.setPaint(gradient);
    
                // Draw the background rect with gradient brush.
                g2.fillRect(1 + columncount * columnWidth, 1,
                        columnWidth * rowheader.getPositionSpan() - 1, row_rect_height - 1);
    
                // Draw the column header details.
                g2.setColor(foregroundColor);
    
                int extra_pixels_for_right_justification;
                String ordercaptiontext = modality.toString();
                Rectangle ordercaptiontextrect = getTextRectangle(ordercaptiontext, m_itemFontMetrics);
                String facilitytext = facility.toString();
                Rectangle facilitytextrect = getTextRectangle(facilitytext, m_itemFontMetrics);
    
                // Each line is centred on its own width across the spanned columns, in the same
                // way as the date titles.
                extra_pixels_for_right_justification = columnWidth * rowheader.getPositionSpan() - ordercaptiontextrect.width;
                int x_right_justify = extra_pixels_for_right_justification >= 0 ? extra_pixels_for_right_justification / 2 : 0;
                // This baseline is measured from y=0 because this is the top row.
                int y = itemInsets.top + m_itemFontMetrics.getAscent();
    
                g2.setFont(itemFont);
                g2.drawString(ordercaptiontext,
               + columncount * columnWidth 
               + itemInsets.left
               + x_right_justify
               , y);
    
                extra_pixels_for_right_justification = columnWidth * rowheader.getPositionSpan() - facilitytextrect.width;
                x_right_justify = extra_pixels_for_right_justification >= 0 ? extra_pixels_for_right_justification / 2 : 0;
                // The facility line sits one top inset plus one ascent below the modality line;
                // bottom insets only count toward the preferred height.
                y += itemInsets.top + m_itemFontMetrics.getAscent();
    
                g2.drawString(facilitytext,
               + columncount * columnWidth
               + itemInsets.left
               + x_right_justify
               , y);
            }
        }
      }

      // Bottom row headers:
      {
        // The bottom row starts at tops[1], which equals the top row's height.
        int row_rect_height = heights[1];
        int row_rect_top = tops[1];

        for (int columncount = 0; columncount < rhmodel.getColumnCount(); columncount++) {
          Header rowheader = rhmodel.getColumnHeader(1, columncount);
          if ((rowheader.getLevel() != 1) || (rowheader.getPosition() != columncount)) {
            continue;
          }

          // In date-first order the bottom row holds modalities; otherwise it holds dates.
          if (rhmodel.getCalendarOrder() == SchedulerConstants.ORDER_DATE_ITEM) {
              // Rendering modalities headers if modalities are secondary.
              ModalityInterface modality = (ModalityInterface)rowheader.getValue();
              Facility facility = modality.getFacility();

              // Draw gradient rect as column header background.
              gradient = new GradientPaint(1 + columncount * columnWidth, row_rect_top + (row_rect_height / 2),
                      getAlternativeBackgroundColor2(),
                      1 + columncount * columnWidth, row_rect_top + row_rect_height,
                      getAlternativeBackgroundColor());
              // Same gradient as in the top row, shifted down by row_rect_top.
              g2.setPaint(gradient);

              // Draw the background.
              g2.fillRect(1 + columncount * columnWidth, row_rect_top + 1, columnWidth * rowheader.getPositionSpan() - 1, row_rect_height - 1);

              // Draw the column header details.
              g2.setColor(foregroundColor);

              int extra_pixels_for_right_justification;
              String ordercaptiontext = modality.toString();
              Rectangle ordercaptiontextrect = getTextRectangle(ordercaptiontext, m_itemFontMetrics);
              String facilitytext = facility.toString();
              Rectangle facilitytextrect = getTextRectangle(facilitytext, m_itemFontMetrics);

              extra_pixels_for_right_justification = columnWidth * rowheader.getPositionSpan() - ordercaptiontextrect.width;
              int x_right_justify = extra_pixels_for_right_justification >= 0 ? extra_pixels_for_right_justification / 2 : 0;
              // Unlike the top-row case, baselines add row_rect_top so the text sits in the lower
              // row.
              int y = row_rect_top + itemInsets.top + m_itemFontMetrics.getAscent();

              g2.setFont(itemFont);
              g2.drawString( ordercaptiontext,
                                        columncount * columnWidth + itemInsets.left + x_right_justify,
                                        y);

              extra_pixels_for_right_justification = columnWidth * rowheader.getPositionSpan() - facilitytextrect.width;
              x_right_justify = extra_pixels_for_right_justification >= 0 ? extra_pixels_for_right_justification / 2 : 0;
              y += itemInsets.top + m_itemFontMetrics.getAscent();

              g2.drawString( facilitytext,
                                        columncount * columnWidth + itemInsets.left + x_right_justify, 
                                        y);
              } else {
                  // Rendering date header (lower row) when dates are secondary.
                dateHeader = (DateHeader)rowheader;
                  
                // Text to display:
                String s1 = dateHeader.getTitleAt(0);
                String s2 = dateHeader.getTitleAt(1);
               
                // Number of pixels used by the text:
                Rectangle monthRectangle = getTextRectangle(s1, m_literalDateFontMetrics);
                
                // Add extra pixels to center text:
                int extra_pixels_for_right_justification = ((columnWidth * dateHeader.getPositionSpan()) - monthRectangle.width);
                int x_right_justify = extra_pixels_for_right_justification >= 0 ? 
                      extra_pixels_for_right_justification / 2 : 0;
     
                // Dates are drawn exactly as in the top row, moved down by row_rect_top through
                // this baseline.
                int y = row_rect_top + literalDateInsets.top + m_literalDateFontMetrics.getAscent();
                
                // Rendering first date header (literal date):
                g2.setFont(literalDateFont);
                g2.drawString(s1,
                           + x_right_justify 
                           + columncount * columnWidth 
                           + literalDateInsets.left
                           , y);
     
                // Rendering second date header (numeric date), centered by the width of "00":
                y += numericalDateInsets.top + m_numericalDateFontMetrics.getAscent();
                monthRectangle = monthDimensions;
                
                // Add extra pixels to center text:
                extra_pixels_for_right_justification = ((columnWidth * dateHeader.getPositionSpan()) - monthRectangle.width);
                x_right_justify = extra_pixels_for_right_justification >= 0 ? 
                      extra_pixels_for_right_justification / 2 : 0;
     
                g2.setFont(numericalDateFont);
                g2.drawString(s2,
                      + x_right_justify 
                      + columncount * columnWidth 
                      + numericalDateInsets.left
                      , y
                      );
          }
        }
      }
   }

   /**
    * Sums insets and font ascent once per text line: the modality row has two item-font lines, and
    * the date row has one literal line and one numeric line. Example with default insets and
    * ascents of 12 (item), 13 (literal) and 11 (numeric): items = 2*(3+3+12) = 36, dates =
    * (3+3+13)+(4+4+11) = 38, total 74. Font descent is not included.
    */
   private int calculatePreferredHeight() {
      // Uses the component's metrics because no Graphics is available outside painting.
      m_itemFontMetrics = m_gridHeader.getFontMetrics(getItemFont());
      m_literalDateFontMetrics = m_gridHeader.getFontMetrics(getLiteralDateFont());
      m_numericalDateFontMetrics = m_gridHeader.getFontMetrics(getNumericalDateFont());

      Insets itemInsets = getItemInsets();
      Insets literalDateInsets = getLiteralDateInsets();
      Insets numericalDateInsets = getNumericalDateInsets();

      // start is zero, so it adds nothing to any height.
      int start = 0;
      m_preferredItemsHeight = itemInsets.top + start + itemInsets.bottom + m_itemFontMetrics.getAscent();
      m_preferredItemsHeight += start + itemInsets.top + itemInsets.bottom + m_itemFontMetrics.getAscent();
      m_preferredDatesHeight = literalDateInsets.top + start + literalDateInsets.bottom + m_literalDateFontMetrics.getAscent();
      m_preferredDatesHeight += numericalDateInsets.top + start + numericalDateInsets.bottom + m_numericalDateFontMetrics.getAscent();

      return m_preferredDatesHeight + m_preferredItemsHeight;
   }

  // Column width fits twenty digits in the item font plus the item insets.
  private int calculatePreferredColumnWidth() {
      // Example: with a 7-pixel digit width and the default item insets, 140 + 2 + 2 = 144 pixels.
      m_itemFontMetrics = m_gridHeader.getFontMetrics(getItemFont());
      Insets itemInsets = getItemInsets();
      return m_itemFontMetrics.stringWidth("00000000000000000000") + itemInsets.left + itemInsets.right;
  }
  
   private Rectangle getTextRectangle(String text, FontMetrics fontMetrics) {
      // The painting code reads only the width; the height is the font's line height plus two.
      int textHeight = fontMetrics.getHeight();
      int textWidth = fontMetrics.stringWidth(text);

      Rectangle rect = new Rectangle(textWidth, textHeight + 2);
      return rect;
   }

}
