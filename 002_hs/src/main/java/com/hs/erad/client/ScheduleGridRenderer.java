/*
 * Paints a schedule grid and the orders placed on it. paintBackground shades each column by the
 * modality's working day and operating hours, and by whether the column matches the preferable or
 * suitable modalities. paintGrid draws the row and column lines and then calls paintOrders, so the
 * order shapes land on top of the lines. Each order is drawn as a rounded rectangle filled with a
 * vertical gradient. The gradient colours come from static maps keyed by status code and are read
 * through getStartGradientColor and getEndGradientColor. paintOrders also caches font metrics in
 * instance fields, and drawOrderShape reads them, so paintOrders must run on this instance before
 * drawOrderShape.
 */
package com.hs.erad.client;

import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.Order;
import com.hs.erad.model.Patient;
import com.hs.swingx.JGrid;
import com.hs.swingx.UIProperties;
import com.hs.swingx.grid.GridRenderer;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Renderer for the schedule.
 */
public class ScheduleGridRenderer implements GridRenderer {
    private static final Font DEFAULTLABELFONT =
        UIProperties.getFont("grid.label.font");
    private static final Font ALTDEFAULTLABELFONT =
        UIProperties.getFont("grid.label.smaller.font");
    /**
     * Padding between a shape's edge and its label, which gives 2 pixels on every side.
     */
    private static final Insets INSETS = new Insets(2, 2, 2, 2);

    /**
     * Normal gradient colours for each status code. These maps are filled only in the static block
     * below and are read-only afterwards.
     */
    private static Map<Integer, Color> STARTCOLORS = new HashMap<Integer,
        Color> ();
    private static Map<Integer, Color> ENDCOLORS = new HashMap<Integer,
        Color> ();
    /**
     * Colours used instead of the normal ones once an order's scheduled end has passed. Only three
     * status codes have entries here, and every other code keeps its normal colour after it ends.
     */
    private static Map<Integer, Color> PASSEDSTARTCOLORS = new HashMap<Integer,
        Color> ();
    private static Map<Integer, Color> PASSEDENDCOLORS = new HashMap<Integer,
        Color> ();
    /**
     * Returned for any status code that has no entry in the colour maps, including a null code.
     */
    private static final Color UNDEFINEDCOLOR =
        UIProperties.getColor("grid.order.undefined.color");
    private static final Color PREFERABLEBGCOLOR =
        UIProperties.getColor("grid.background.preferable.color");
    private static final Color SUITABLEBGCOLOR =
        UIProperties.getColor("grid.background.suitable.color");
    private static final Color NOTSUITABLEBGCOLOR =
        UIProperties.getColor("grid.background.notsuitable.color");
    private static final Color UNAVAILABLEBGCOLOR =
        UIProperties.getColor("grid.background.unavailable.color");

    private static final Color BORDERCOLOR =
        UIProperties.getColor("grid.order.border.color");
    private static final Color LABELCOLOR =
        UIProperties.getColor("grid.order.label.color");
    private static final Color MOUSEOVERBORDERCOLOR =
        UIProperties.getColor("grid.order.border.mouseover.color");
    private static final Color UNAVAILABLECOLOR1 =
        UIProperties.getColor("order.unavailable.graident.start.color");
    private static final Color UNAVAILABLECOLOR2 =
        UIProperties.getColor("order.unavailable.graident.end.color");
    /**
     * A fixed colour rather than one loaded from UIProperties, unlike the other colours.
     */
    private static final Color MOVEDBORDERCOLOR = new Color(180, 153, 153);
    private static final Color STARTBLOCKCOLOR = UIProperties.getColor(
        "block.graident.start.color");
    private static final Color ENDBLOCKCOLOR = UIProperties.getColor(
        "block.graident.end.color");

    /**
     * Both sets of metrics are null until paintOrders first runs, because they can only be built
     * from a live Graphics2D.
     */
    private FontMetrics labelFontMetrics;
    private FontMetrics altLabelFontMetrics;
    // Gradient colors keyed by order status code
    static {
        STARTCOLORS.put(new Integer(-80),
                        UIProperties.getColor("order.ordered.graident.start.color"));
        STARTCOLORS.put(new Integer(-40),
                        UIProperties.getColor("order.scheduled.graident.start.color"));
        STARTCOLORS.put(new Integer(-35),
                        UIProperties.getColor("order.cancelled.graident.start.color"));
        STARTCOLORS.put(new Integer(-30),
                        UIProperties.getColor("order.checkedin.graident.start.color"));
        STARTCOLORS.put(new Integer(-20),
                        UIProperties.getColor("order.inprogress.graident.start.color"));
        STARTCOLORS.put(new Integer(-5),
                        UIProperties.getColor("order.completed.graident.start.color"));
        STARTCOLORS.put(new Integer(0),
                        UIProperties.getColor("order.unviewed.graident.start.color"));
        STARTCOLORS.put(new Integer(5),
                        UIProperties.getColor("order.checkedout.graident.start.color"));
        STARTCOLORS.put(new Integer(20),
                        UIProperties.getColor("order.viewed.graident.start.color"));
        STARTCOLORS.put(new Integer(50),
                        UIProperties.getColor("order.read.graident.start.color"));
        STARTCOLORS.put(new Integer(60),
                        UIProperties.getColor("order.dictated.graident.start.color"));
        STARTCOLORS.put(new Integer(80),
                        UIProperties.getColor("order.preliminary.graident.start.color"));
        STARTCOLORS.put(new Integer(100),
                        UIProperties.getColor("order.final.graident.start.color"));


        ENDCOLORS.put(new Integer(-80),
                      UIProperties.getColor("order.ordered.graident.end.color"));
        ENDCOLORS.put(new Integer(-40),
                      UIProperties.getColor("order.scheduled.graident.end.color"));
        ENDCOLORS.put(new Integer(-35),
                      UIProperties.getColor("order.cancelled.graident.end.color"));
        ENDCOLORS.put(new Integer(-30),
                      UIProperties.getColor("order.checkedin.graident.end.color"));
        ENDCOLORS.put(new Integer(-20),
                      UIProperties.getColor("order.inprogress.graident.end.color"));
        ENDCOLORS.put(new Integer(-5),
                      UIProperties.getColor("order.completed.graident.end.color"));
        ENDCOLORS.put(new Integer(0),
                      UIProperties.getColor("order.unviewed.graident.end.color"));
        ENDCOLORS.put(new Integer(5),
                      UIProperties.getColor("order.checkedout.graident.end.color"));
        ENDCOLORS.put(new Integer(20),
                      UIProperties.getColor("order.viewed.graident.end.color"));
        ENDCOLORS.put(new Integer(50),
                      UIProperties.getColor("order.read.graident.end.color"));
        ENDCOLORS.put(new Integer(60),
                      UIProperties.getColor("order.dictated.graident.end.color"));
        ENDCOLORS.put(new Integer(80),
                      UIProperties.getColor("order.preliminary.graident.end.color"));
        ENDCOLORS.put(new Integer(100),
                      UIProperties.getColor("order.final.graident.end.color"));

        PASSEDSTARTCOLORS.put(new Integer(-40),
                              UIProperties.getColor(
                                  "order.scheduled.passed.graident.start.color"));
        PASSEDSTARTCOLORS.put(new Integer(-35),
                              UIProperties.getColor(
                                  "order.cancelled.passed.graident.start.color"));
        PASSEDSTARTCOLORS.put(new Integer(-30),
                              UIProperties.getColor(
                                  "order.checkedin.passed.graident.start.color"));
        PASSEDENDCOLORS.put(new Integer(-40),
                            UIProperties.getColor(
                                "order.scheduled.passed.graident.end.color"));
        PASSEDENDCOLORS.put(new Integer(-35),
                            UIProperties.getColor(
                                "order.cancelled.passed.graident.end.color"));
        PASSEDENDCOLORS.put(new Integer(-30),
                            UIProperties.getColor(
                                "order.checkedin.passed.graident.end.color"));
    }

    public ScheduleGridRenderer() {
    }

    /**
     * Override base paintBackground. Paint appointment grid with different
     * colors for preferable/suitable modalities/closed for the divisions.
     */
    @Override
    public void paintBackground(final JGrid grid, Graphics g, Rectangle clipRect) {
        // The background below fills every pixel, so the grid is marked opaque to match what it
        // paints.
        if (!grid.isOpaque()) {
          grid.setOpaque(true);
        }

        ScheduleGrid scheduleGrid = (ScheduleGrid) grid;
        ScheduleGridModel gridModel = (ScheduleGridModel) scheduleGrid.
            getGridModel();
        ScheduleController controller = scheduleGrid.getController();
        ModalityInterface[] suitableModalities = gridModel.
            getSuitableModalities();
        ModalityInterface preferableModality = gridModel.getPreferableModality();
        int x = 0;
        // The full pixel width and height, used to paint the unavailable colour across the whole
        // grid before the columns are drawn over it.
        int gw = scheduleGrid.getBounds().width;
        int gh = scheduleGrid.getBounds().height;
        int w = scheduleGrid.getColumnWidth();
        int cc = gridModel.getColumnCount();

        // Anything outside a column's operating band keeps this colour, which covers hours before
        // opening and after closing.
        g.setColor(UNAVAILABLEBGCOLOR);
        g.fillRect(0, 0, gw, gh);
        // When there are no columns the loop never runs, so the gw / cc step is never evaluated.
        for (int c = 0; c < cc; c++) {
            int dw = DateTimeUtilities.getDayOfWeek(gridModel.getDateAt(c));
            ModalityInterface modality = gridModel.getModalityAt(c);

            // Converts the modality's operating window for this weekday into pixel rows. The pair
            // sets the vertical extent of the band painted below.
            int starty = controller.logicY2real(modality.getOperatingFrom(dw));
            int endy = controller.logicY2real(modality.getOperatingTo(dw));
            // Grey color for not working day or get color for appropriate
            // modality
            if (!modality.isWorkingDay(dw - 1)) {
                g.setColor(UNAVAILABLEBGCOLOR);
            }
            else {
                // The preferable check comes first, so a column that matches both the preferable
                // modality and a suitable one is shaded as preferable.
                if ( (preferableModality != null) &&
                        gridModel.isHeaderContain(c, preferableModality)) {
                    g.setColor(PREFERABLEBGCOLOR);
                }
                else if ( (suitableModalities != null) &&
                         (gridModel.isHeaderContain(c, suitableModalities))) {
                    g.setColor(SUITABLEBGCOLOR);
                }
                else {
                    // White color when user doesn't have information about
                    // appropriate modalities.
                    g.setColor(NOTSUITABLEBGCOLOR);
                }
            }
            // The height is one pixel short of the band, which leaves a one-pixel gap at its
            // bottom. A zero or negative height, where closing is not after opening, paints
            // nothing.
            g.fillRect(x, starty, w, endy - starty - 1);
            // Column origins step by the total width divided by the column count. Only the fill
            // width comes from getColumnWidth. For example, 700 pixels over 7 columns puts the
            // columns at x = 0, 100, 200 and so on.
            x += gw / cc;
        }
    }

    /**
     * Override base paintGrid.
     */
    @Override
    public void paintGrid(JGrid grid, Graphics g) {
        g.setColor(UIProperties.getColor("grid.minorline.color"));

        // Paint grid
        Rectangle bounds = grid.getBounds();
        // Horizontal lines are drawn every row height, including y = 0. A line also falls on the
        // bottom edge when the height is an exact multiple of the row height.
        for (int y = 0; y <= bounds.height; y += grid.getRowHeight()) {
            g.drawLine(0, y, bounds.width - 1, y);
        }
        for (int x = 0; x <= bounds.width; x += grid.getColumnWidth()) {
            g.drawLine(x, 0, x, bounds.height - 1);
        }

        // Paint orders
        paintOrders(grid, g);
    }

    /**
     * Paint all appointments.
     *
     * @param grid
     * @param g Graphics2D
     */
    void paintOrders(JGrid grid, Graphics g) {
        ScheduleGrid scheduleGrid = (ScheduleGrid) grid;
        ScheduleGridModel gridModel = (ScheduleGridModel) scheduleGrid.
            getGridModel();
        ScheduleController controller = scheduleGrid.getController();

        // Sets how many columns and minute divisions each pixel represents, recomputed from the
        // current bounds on every paint. For example, 5 columns over 500 pixels gives an X scale
        // of 0.01.
        controller.setScaleX( (double) gridModel.getColumnCount() /
                             grid.getBounds().width);
        controller.setScaleY( (double) gridModel.getMinutesDivisionsCount() /
                             grid.getBounds().height);
        Color gradientColor1 = null;
        Color gradientColor2 = null;

        Graphics2D g2 = (Graphics2D) g;
        g2.setFont(DEFAULTLABELFONT);
        RenderingHints rh = new RenderingHints(RenderingHints.
                                               KEY_ALPHA_INTERPOLATION,
                                               RenderingHints.
                                               VALUE_ALPHA_INTERPOLATION_QUALITY);
        rh.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHints(rh);
        // Caches the metrics for both label fonts. The height checks further down use them, and so
        // does drawOrderShape.
        labelFontMetrics = g2.getFontMetrics(DEFAULTLABELFONT);
        altLabelFontMetrics = g2.getFontMetrics(ALTDEFAULTLABELFONT);

        String label = null;
        Patient patient = null;

        g2.setColor(Color.BLACK);
        // synchronized shapes from scheduleGrid.
        List<OrderShape> shapes = scheduleGrid.getShapes();
        // Iterates while holding the list's monitor, so any other code that locks the same list
        // cannot change it in the middle of a paint.
        synchronized (shapes) {
        	for (OrderShape shape: shapes) {
            // Paint order shapes
                shape.invalidate();
                // Each shape is invalidated and revalidated before it is drawn, which refreshes
                // its geometry after the scale change above.
                shape.revalidate();

                if (shape.isDragged()) {
                    // Dragged orders are not painted here.
                    continue;
                }
                // A regular order is labelled with its start time, " - ", and the long form of the
                // patient name. When there is no patient the label ends in "time - ".
                label = "";
                boolean block = shape.getOrder().isBlock();
                patient = shape.getOrder().getPatient();
                String patientName;
                if (patient != null) {
                    patientName = PatientNameFormatter.formatLong(patient.getPatientName());
                }
                else {
                    patientName = "";
                }
                label = DateTimeUtilities.formatHumanReadableTime(shape.
                    getOrder().getScheduledStartTime()) + " - " + patientName;

                Rectangle viewR = new Rectangle();
                Rectangle iconR = new Rectangle();
                Rectangle textR = new Rectangle();
                viewR.x = shape.x + INSETS.left;
                viewR.y = shape.y + INSETS.top;
                // The text area is 2 pixels narrower than the shape, minus both side insets. A
                // 100-pixel-wide shape gives a 94-pixel text area.
                viewR.width = shape.width - 2 - INSETS.left - INSETS.right;
                viewR.height = shape.height;
                // The icon and text rectangles are zeroed because layoutCompoundLabel writes its
                // results into them. No icon is passed, so the icon rectangle stays empty.
                iconR.height = 0;
                iconR.width = 0;
                iconR.y = 0;
                iconR.x = 0;
                textR.height = 0;
                textR.width = 0;
                textR.y = 0;
                textR.x = 0;
                if (!block) {
                    // An order counts as ended when server time has reached its scheduled end
                    // time. From then on, the passed colours replace the normal ones for the codes
                    // that have them.
                    gradientColor1 = getStartGradientColor(shape.getOrder().
                        getStatus().getStatusCode(),
                        DBModel.getServerTime() >=
                        shape.getOrder().getScheduledEndTime());
                    gradientColor2 = getEndGradientColor(shape.getOrder().
                        getStatus().getStatusCode(),
                        DBModel.getServerTime() >=
                        shape.getOrder().getScheduledEndTime());
                }
                else {
                    // A block ignores status colours and uses the block gradient. Its label is the
                    // start time followed by the trimmed note, and the note is dropped when it is
                    // null or blank.
                    gradientColor1 = STARTBLOCKCOLOR;
                    gradientColor2 = ENDBLOCKCOLOR;
                    String s = shape.getOrder().getNote();
                    label = DateTimeUtilities.formatHumanReadableTime(shape.
                        getOrder().getScheduledStartTime()) +
                        (s != null && s.trim().length() > 0 ? " - " + s.trim() : "");
                }

                // A modified shape is first filled with a 10x10 white tile crossed by a diagonal
                // line in the border colour. A modified shape flagged unavailable then switches to
                // the unavailable gradient colours.
                if (shape.isModified()) {
                    BufferedImage bi = new BufferedImage(10, 10,
                        BufferedImage.TYPE_INT_RGB);
                    Graphics2D big = bi.createGraphics();
                    big.setColor(Color.WHITE);
                    big.fillRect(0, 0, 10, 10);
                    big.setColor(BORDERCOLOR);
                    big.drawLine(0, 0, 10, 10);
                    g2.setPaint(new TexturePaint(bi, new Rectangle(0, 0, 10, 10)));
                    g2.fillRoundRect(shape.x, shape.y, shape.width, shape.height, 4,
                                     4);
                    if (shape.isUnavaiable()) {
                        gradientColor1 = UNAVAILABLECOLOR1;
                        gradientColor2 = UNAVAILABLECOLOR2;
                    }
                }
                // The gradient runs from the end colour at the top edge to the start colour at the
                // bottom edge. For a shape at y = 100 with height 40, that means gradientColor2 at
                // y 100 and gradientColor1 at y 140.
                g2.setPaint(new GradientPaint(shape.x + 1, shape.y, gradientColor2,
                                              shape.x + 1, shape.y + shape.height,
                                              gradientColor1));

                g2.fillRoundRect(shape.x, shape.y, shape.width, shape.height, 4, 4);

                // The grid's dash offset is passed through, and it only matters when the shape is
                // selected.
                drawBorder(g2, shape, scheduleGrid.m_foffset);

                // While the mouse is over a shape, handles are drawn at its top and bottom
                // indicator bounds.
                if (shape.isMouseOver()) {
                    drawResizeableIndicator(g2, scheduleGrid.getTopIndicatorBounds(
                        shape), 8);
                    drawResizeableIndicator(g2, scheduleGrid.getBottomIndicatorBounds(
                        shape), 8);
                }


                String s;
                int yInc;
                // Pick the font that fits the shape height
                if (shape.height >= labelFontMetrics.getAscent() + INSETS.top +
                    INSETS.bottom) {
                    // layoutCompoundLabel returns the label clipped to fit the view rectangle's
                    // width. It also writes the text position into textR, which is not used here.
                    s = SwingUtilities.layoutCompoundLabel(grid,
                        labelFontMetrics, label, null, SwingUtilities.TOP,
                        SwingUtilities.LEFT, SwingUtilities.TOP,
                        SwingUtilities.LEFT, viewR, iconR,
                        textR, 0);
                    yInc = labelFontMetrics.getAscent();
                    g2.setFont(DEFAULTLABELFONT);
                }
                else if (shape.height >= altLabelFontMetrics.getAscent() +
                         INSETS.top +
                         INSETS.bottom) {
                    s = SwingUtilities.layoutCompoundLabel(grid,
                        altLabelFontMetrics, label, null,
                        SwingUtilities.TOP, SwingUtilities.LEFT,
                        SwingUtilities.TOP, SwingUtilities.LEFT,
                        viewR, iconR, textR, 0);
                    yInc = altLabelFontMetrics.getAscent();
                    g2.setFont(ALTDEFAULTLABELFONT);
                }
                else {
                    s = "";
                    yInc = 0;
                }
                // Set label
                g2.setColor(LABELCOLOR);
                // The baseline sits one ascent below the top inset, so the top of the text lines
                // up with the inset.
                g2.drawString(s, shape.x + INSETS.left + 1,
                              shape.y + INSETS.top + yInc);
            }
        }
    }

    /**
     * Draw moved border to indicate, that were order and where it could be
     * scheduled.
     */
    protected void drawMovedBorder(Graphics2D g2, Rectangle r) {
        // A shape with zero width or less draws no border at all.
        if (r.width > 0) {
            // The previous stroke is saved and put back afterwards, so the 2-pixel stroke does not
            // leak into later drawing on the same Graphics2D.
            Stroke prevStroke = g2.getStroke();
            g2.setColor(MOVEDBORDERCOLOR);
            g2.setStroke(new BasicStroke(2.0f));
            g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 4, 4);
            g2.setStroke(prevStroke);
        }
    }

    /**
     * In this method draw order in details - starting and ending times too.
     */
    protected void drawOrderShape(Graphics2D g2, Order order,
                                  Rectangle r, long startTime, long endTime) {
        Color gradientColor1;
        Color gradientColor2;

        Rectangle viewR = new Rectangle();
        Rectangle iconR = new Rectangle();
        Rectangle textR = new Rectangle();
        Rectangle timeR = new Rectangle();

        String startTimeStr = DateTimeUtilities.formatHumanReadableTime(
            startTime);
        String endTimeStr = DateTimeUtilities.formatHumanReadableTime(endTime);

        Rectangle2D bounds1 = labelFontMetrics.getStringBounds(startTimeStr, g2);
        Rectangle2D bounds2 = labelFontMetrics.getStringBounds(endTimeStr, g2);
        // The time box is as wide as the wider of the two time strings plus both side insets. With
        // a 40-pixel string that comes to 44.
        int xSpace = INSETS.left + INSETS.right +
            (int) Math.round(Math.max(bounds1.getWidth(),
                                      bounds2.getWidth()));
        // The height counts the top inset twice, adds the bottom inset, and adds two string
        // heights. Strings 15 pixels high give 2+2+2+30 = 36.
        int ySpace = INSETS.top + INSETS.top + INSETS.bottom +
            (int) (bounds1.getHeight() * 2.0);
        // The box ends 2 pixels left of r, so the two shapes never touch.
        timeR.x = r.x - xSpace - 2;
        timeR.y = r.y;
        timeR.width = xSpace;
        timeR.height = ySpace;

        viewR.x = r.x + INSETS.left;
        viewR.y = r.y + INSETS.top;
        viewR.width = r.width - 2 - INSETS.left - INSETS.right;
        viewR.height = r.height;
        iconR.height = 0;
        iconR.width = 0;
        iconR.y = 0;
        iconR.x = 0;
        textR.height = 0;
        textR.width = 0;
        textR.y = 0;
        textR.x = 0;

        // Colours are chosen the same way as in paintOrders, by status code and by whether the
        // scheduled end has passed. This method has no block branch, so every order uses status
        // colours.
        gradientColor1 = getStartGradientColor(order.getStatus().getStatusCode(),
                                               DBModel.getServerTime() >=
                                               order.getScheduledEndTime());
        gradientColor2 = getEndGradientColor(order.getStatus().getStatusCode(),
                                             DBModel.getServerTime() >=
                                             order.getScheduledEndTime());

        g2.setPaint(new GradientPaint(r.x + 1, r.y, gradientColor2,
                                      r.x + 1, r.y + r.height,
                                      gradientColor1));

        g2.fillRoundRect(r.x, r.y, r.width, r.height, 4, 4);
        // The time box uses the same gradient paint, which is anchored to r. Its colours therefore
        // follow its own vertical position relative to r rather than running top-to-bottom within
        // the box.
        g2.fillRoundRect(timeR.x, timeR.y, timeR.width, timeR.height, 2, 2);

        // Draw border
        g2.setColor(BORDERCOLOR);
        g2.drawRoundRect(r.x, r.y, r.width - 1, r.height - 1, 4, 4);
        g2.drawRoundRect(timeR.x, timeR.y, timeR.width - 1, timeR.height - 1, 2,
                         2);

        // Set label
        int yInc = 0;
        // getting height
        yInc = labelFontMetrics.getAscent();
        g2.setFont(DEFAULTLABELFONT);
        g2.setColor(LABELCOLOR);
        // The start time sits on the first line and the end time one ascent lower, both inset from
        // the box's left edge.
        g2.drawString(startTimeStr, timeR.x + INSETS.left + 1,
                      timeR.y + INSETS.top + yInc);
        g2.drawString(endTimeStr, timeR.x + INSETS.left + 1,
                      timeR.y + INSETS.top + yInc * 2);
    }

    /**
     * Draw border for the shape.
     */
    protected void drawBorder(Graphics2D g2, OrderShape shape, float foffset) {
        Stroke prevStroke = g2.getStroke();
        // A selected shape gets a dashed border of 5 pixels on and 4 off. Changing foffset between
        // paints shifts where the dash pattern starts along the outline.
        if (shape.isSelected()) {
            g2.setColor(BORDERCOLOR);
            float dash[] = {5, 4};
            g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                    BasicStroke.JOIN_MITER, 10.0f, dash, foffset));
        }
        else if (shape.isMouseOver()) {
            g2.setColor(MOUSEOVERBORDERCOLOR);
        }
        else {
            g2.setColor(BORDERCOLOR);
        }

        // The width and height are reduced by one so that the one-pixel outline stays inside the
        // filled area.
        g2.drawRoundRect(shape.x, shape.y, shape.width - 1, shape.height - 1, 4,
                         4);
        // The stroke is restored here because only the selected branch changes it.
        g2.setStroke(prevStroke);
    }

    /**
     * Draw indicators for resize.
     */
    protected void drawResizeableIndicator(Graphics2D g2, Rectangle r, int size) {
        g2.setColor(Color.BLACK);
        // Fills a size-by-size square offset by half its size from the bounds' corner. With size 8
        // that is an 8x8 square at r.x+4, r.y+4.
        g2.fillRect(r.x + size / 2, r.y + size / 2, size, size);
    }

    /**
     * Return gradient color 1 for order shape.
     */
    public static Color getStartGradientColor(Integer status, boolean ended) {
        // The passed colour is used only when the order has ended and its code has a passed entry.
        // Otherwise the normal map applies, so code 50 gives its normal colour even after ending.
        // An unknown or null code gives UNDEFINEDCOLOR.
        if (ended && PASSEDSTARTCOLORS.containsKey(status)) {
            return PASSEDSTARTCOLORS.get(status);
        }
        else if (STARTCOLORS.containsKey(status)) {
            return STARTCOLORS.get(status);
        }
        else {
            return UNDEFINEDCOLOR;
        }
    }

    /**
     * Return gradient color 2 for order shape.
     */
    public static Color getEndGradientColor(Integer status, boolean ended) {
        // Follows the same lookup order as getStartGradientColor, but reads the end-colour maps.
        // The two methods together supply the pair of colours for one gradient.
        if (ended && PASSEDENDCOLORS.containsKey(status)) {
            return PASSEDENDCOLORS.get(status);
        }
        else if (ENDCOLORS.containsKey(status)) {
            return ENDCOLORS.get(status);
        }
        else {
            return UNDEFINEDCOLOR;
        }
    }

}
