package com.hs.swingx;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The UIProperties class is intended to make easy loading and using of UI parameters like color,
 * font, int and other custom parameters from text properties files.
 *
 * Provided properties file can have custom set of keys for UI components. They can be fetched
 * using static methods:
 * <pre>
 *     int value = UIProperties.getInt("custom.int.key");
 * </pre>
 * URL's of properties file defined with method {@link #loadUIParameters(URL)}
 * <pre>
 *     UIProperties.getInstance().loadUIParameters(url);
 * </pre>
 *
 * This class has default parameters which are used by the embedded components.
 * Keys not defined by the user keep their default values.
 * <p>
 * User-defined property file should have same parameter keys which grouped by ruler type, and
 * belongs to appropriate swingx component type.
 * <p>
 * There are two types of parameter keys:
 * <ul>
 * <li>type key - the leading part of the key which names the component.
 *       For example, "topruler." is a type key for TopRuler component.
 * <li>property key - is specified after the type key. For example, "topruler.background.color" is a
 *     key for TopRuler's background color property.
 * </ul>
 * <p>
 * Properties file format specified in class
 * {@link Properties}
 * <p>
 * List of components and their type keys is shown in table.
 * <table border=2 cellspacing=2 cellpadding=2>
 * <tr>
 * <td><code><b>Type key</b></code>
 * <td><code><b>Component type</b></code>
 * </tr>
 * <tr>
 * <td><code>topruler</code></td>
 * <td>TopRuler</td>
 * </tr>
 * <tr>
 * <td><code>leftruler</code></td>
 * <td>LeftRuler</td>
 * </tr>
 * <tr>
 * <td><code>grid</code></td>
 * <td>Grid</td>
 * </tr>
 * <tr>
 * <td><code>orderlist</code></td>
 * <td>OrderList</td>
 * </tr>
 * <tr>
 * <td><code>block</code></td>
 * <td>TimeBlockElement</td>
 * </tr>
 * <tr>
 * <td><code>order.<i>ORDERSTATUSTYPE</i></code>*</td>
 * <td>OrderElement</td>
 * </tr>
 * </table>
 * * - <code>ORDERSTATUSTYPE</code> in order type key may have one of the following values:
 *   <code>ordered, scheduled, scheduled.passed, cancelled, cancelled.passed, checkedin,
 *   checkedin.passed, inprogress, completed, unviewed, checkedout, viewed, read, dictated,
 *   preliminary, final, unavailable</code>
 * <p>
 * List of supported parameter types:
 * <ul>
 * <li><code>.color</code> - parsed to Color object. Sign <code>","</code> is delimiter. Possible
 *      formats of value: <i>R,G,B[,A]</i>, where <i>R, G, B, A</i> are integer value in range (0-255).
 *      <i>R, G, B</i> are for RED, GREEN and BLUE components appropriately, and <i>A</i> - for alpha channel.
 * <li><code>.int</code> - parsed to Integer object, <i>value</i> - integer that used as property.
 * <li><code>.font</code> - parsed to Font object. Sign <code>","</code> is delimiter. Possible
 *      formats of value: <i>name,style,size</i>, where <i>name</i> is font name, <i>style</i> is
 *      font style (P-plain, B-bold, I-italic, BI-bold+italic), and <i>size</i> is font size
 * </ul>
 */
public class UIProperties
{
    /**
     * Created lazily by getInstance. The constructor is private, so this is the only way an
     * instance is made.
     */
    private static UIProperties INSTANCE;
    /**
     * Shared by all instances and keyed by the full property name, suffix included. Values are
     * Integer, Color, Font or String, depending on the suffix and on whether parsing succeeded.
     */
    private static final Map<String, Object> PROPSMAP = new HashMap<String, Object>();

    /*
     * Internal private constructor.
     */
    private UIProperties()
    {
        // Defaults are merged before any user file can be loaded, so later loads override them key
        // by key.
        fillDefaultValues();
    }

    /*
     * Load and parse properties.
     */
    private Properties load(URL url) throws IOException
    {
        Properties props = new Properties();
        InputStream in = url.openStream();
        props.load(in);
        in.close();
        return props;
    }

    /*
     * Store valid values for ui properties.
     */
    private void merge(Properties props)
    {
        // Keys are visited in hash order. This does not matter, because each key is parsed and
        // stored independently of the others.
        Enumeration propertyNames = props.keys();
        while(propertyNames.hasMoreElements())
        {
            String key = (String) propertyNames.nextElement();
            final String value = props.getProperty(key);
            try
            {
                // The key is stored exactly as read from the file, so callers must use the same
                // key text, suffix included.
                Object obj = parse(key, value);
                PROPSMAP.put(key, obj);
            }
            catch(ParseException pe)
            {
                System.out.println(pe.toString());
                // A value that fails a format check never replaces an existing entry, so a bad
                // user value leaves the default in place. Only a key not seen before gets the raw
                // string, which the typed getters will then fail to cast.
                if(!PROPSMAP.containsKey(key))
                    PROPSMAP.put(key, value);
            }
            catch(NumberFormatException nfe)
            {
                // Non-numeric text ends here without any store, so the key keeps its previous
                // value. A new key stays absent, and getInt on it throws when unboxing null.
                System.out.println(nfe.toString());
            }
        }
    }

    /*
     * Parse String representation of value and convert it to valid type,
     * based on its key suffix.
     */
    private Object parse(String key, String value) throws ParseException
    {
        // A null key yields null. merge never passes one, since Properties does not hold null
        // keys.
        Object parsedValue = null;
        if(null != key)
        {
            // The suffix is the text after the last dot. A key without a dot gives lastIndexOf -1,
            // so the whole key becomes the suffix. Matching ignores case, so "x.COLOR" also parses
            // as a color.
            String suffix = key.substring(key.lastIndexOf(".")+1);
            if("string".equalsIgnoreCase(suffix))
            {
                parsedValue = parseString(value);
            }
            else if("int".equalsIgnoreCase(suffix))
            {
                parsedValue = parseInt(value);
            }
            else if("color".equalsIgnoreCase(suffix))
            {
                parsedValue = parseColor(value);
            }
            else if("font".equalsIgnoreCase(suffix))
            {
                parsedValue = parseFont(value);
            }
            else
            {
                // no specific parser availiable, use String representation
                parsedValue = parseString(value);
            }
        }
        return parsedValue;
    }

    /*
     * Parse String value.
     */
    private String parseString(String value) throws ParseException
    {
        // Only null is rejected; an empty string is accepted as is.
        if(null == value)
        {
            throw new ParseException("null is not valid String value", 0);
        }
        return value;
    }

    /*
     * Parse String value to Integer.
     */
    private Integer parseInt(String value) throws ParseException
    {
        if(null == value)
        {
            throw new ParseException("null is not valid Integer value", 0);
        }
        // Integer.valueOf throws NumberFormatException, not ParseException, for non-numeric or
        // out-of-int-range text, so merge's second handler deals with it. Spaces are not trimmed
        // here, unlike color and font fields, so a trailing space in the file makes the value
        // fail.
        return Integer.valueOf(value);
    }

    /*
     * Parse String to java.awt.Color.
     */
    private Color parseColor(String value) throws ParseException
    {
        if(null == value)
            throw new ParseException("null is not valid Color value", 0);
        Color color = null;
        // String.split drops trailing empty fields, so "10,20,30," counts as three components.
        // "10,,30" keeps the empty middle field and then fails in number parsing.
        String[] components = value.split(",");
        if(components.length < 3 ||
            components.length > 4)
        {
            throw new ParseException(
                "bad color format, usage: R,G,B[,A], where R,G,B,A integer values in range 0-255", 0);
        }
        // Each component is reduced modulo 256 and then made non-negative, so out-of-range input
        // wraps instead of failing: 300 gives 44, 256 gives 0 and -10 gives 10. Non-numeric text
        // throws NumberFormatException, which merge handles separately from ParseException.
        int r = Math.abs(Integer.valueOf(components[0].trim()) % 256);
        int g = Math.abs(Integer.valueOf(components[1].trim()) % 256);
        int b = Math.abs(Integer.valueOf(components[2].trim()) % 256);
        // Without a fourth component the color is fully opaque.
        int a = 255;

        if(components.length == 4)
        {
            a = Math.abs(Integer.valueOf(components[3].trim()) % 256);
        }
        color = new Color(r, g, b, a);
        return color;
    }

    /*
     * Parse String to java.awt.Font.
     */
    private Font parseFont(String value) throws ParseException
    {
        if(null == value)
            throw new ParseException("null is not valid Font value", 0);
        Font font = null;
        String[] components = value.split(",");
        // Four fields pass this check, but only the first three are read, so a fourth field is
        // ignored.
        if(components.length < 3 ||
            components.length > 4)
        {
            throw new ParseException(
                "bad font format, usage: Name,Style,Size; Style possible values P,B,I,BI; Size is integer", 0);
        }
        String name = components[0].trim();
        String styleStr = components[1].trim();
        // Any style text other than B, I, BI or IB, including an empty one, falls back to plain,
        // and the comparison ignores case. BOLD and ITALIC are separate bits, so their sum equals
        // the combined style.
        int style = Font.PLAIN;
        if("B".equalsIgnoreCase(styleStr))
            style = Font.BOLD;
        else if("I".equalsIgnoreCase(styleStr))
            style = Font.ITALIC;
        else if("BI".equalsIgnoreCase(styleStr) ||
                "IB".equalsIgnoreCase(styleStr))
            style = Font.BOLD + Font.ITALIC;
        // A negative size is made positive, so "-12" yields 12; zero stays zero.
        int size = Math.abs(Integer.valueOf(components[2].trim()));
        font = new Font(name, style, size);
        return font;
    }

    /*
     * Fill property map with predefined default values for ui components.
     */
    private void fillDefaultValues()
    {
        try
        {
            // Defaults come from a classpath resource beside this class. An IOException while
            // reading them is dropped and the instance is still created, so every key then depends
            // on user files.
            merge(
                load(UIProperties.class.getResource("/com/hs/swingx/default.properties")));
        }
        catch(IOException ioe)
        {
        }
    }

    // TopRuler uiparameters
    // number of pixels that represents one cell of the TopRuler
    public static final String KEY_TOPRULER_CELL_WIDTH = "topruler.cell.width.int";
    // height of cell in topruler
    public static final String KEY_TOPRULER_CELL_HEIGHT = "topruler.cell.height.int";
    // background color of TopRuler component
    public static final String KEY_TOPRULER_BACKGROUND_COLOR = "topruler.background.color";
    // start and end colors for TopRuler's background gradient
    public static final String KEY_TOPRULER_BACKGROUND_GRADIENT_START_COLOR =
                                                "topruler.background.gradient.start.color";
    public static final String KEY_TOPRULER_BACKGROUND_GRADIENT_END_COLOR =
                                                "topruler.background.gradient.end.color";
    // Foreground color of TopRuler, which is applied to text, dividers etc
    public static final String KEY_TOPRULER_FOREGROUND_COLOR = "topruler.foreground.color";
    // Alternative foreground color of TopRuler
    public static final String KEY_TOPRULER_FOREGROUND_ALT_COLOR =
                                                "topruler.foreground.alternative.color";
    // Color for grid in background of TopRuler
    public static final String KEY_TOPRULER_GRID_COLOR = "topruler.grid.color";
    // Font for numeric representation of day value (e.g. 1, 31 etc.)
    public static final String KEY_TOPRULER_NUMERICALDATE_FONT = "topruler.numericaldate.font";
    // Font for literal representation of day value (e.g. Mon, Tue etc.)
    public static final String KEY_TOPRULER_LITERALDATE_FONT = "topruler.literaldate.font";
    // Font for item labels in TopRuler
    public static final String KEY_TOPRULER_ITEM_FONT = "topruler.item.font";

    // LeftRuler uiparameters
    // Width and height of one cell in left ruler (in pixels)
    public static final String KEY_LEFTRULER_CELL_WIDTH = "leftruler.cell.width.int";
    public static final String KEY_LEFTRULER_CELL_HEIGHT = "leftruler.cell.height.int";
    // Primary and alternative color for background of LeftRuler
    public static final String KEY_LEFTRULER_BACKGROUND_COLOR =
                                        "leftruler.background.color";
    public static final String KEY_LEFTRULER_BACKGROUND_ALT_COLOR =
                                        "leftruler.background.alternative.color";
    // Foreground color of LeftRuler
    public static final String KEY_LEFTRULER_FOREGROUND_COLOR =
                                        "leftruler.foreground.color";
    // Grid(horizontal divider) color of LeftRuler
    public static final String KEY_LEFTRULER_GRID_COLOR = "leftruler.grid.color";
    // Minute label font
    public static final String KEY_LEFTRULER_MINUTES_FONT = "leftruler.minutes.font";
    // Hour label font
    public static final String KEY_LEFTRULER_HOURS_FONT = "leftruler.hours.font";

    // Grid uiparameters
    // Grid background color
    public static final String KEY_GRID_BACKGROUND_COLOR = "grid.background.color";
    // Color of horizontal divider in the Grid (corresponds to the row border)
    public static final String KEY_GRID_MAJORLINE_COLOR = "grid.majorline.color";
    // Color of divider in the Grid (means cell border)
    public static final String KEY_GRID_MINORLINE_COLOR = "grid.minorline.color";
    // Color to display OrderElement with undefined or not loaded order status
    public static final String KEY_GRID_ORDER_UNDEFINED_COLOR = "grid.order.undefined.color";
    // Color to display OrderElement that is recently modified
    public static final String KEY_GRID_ORDER_MODIFIED_COLOR = "grid.order.modified.color";
    // Color for label of OrderElement
    public static final String KEY_GRID_ORDER_LABEL_COLOR = "grid.order.label.color";
    // Border color for OrderElement
    public static final String KEY_GRID_ORDER_BORDER_COLOR = "grid.order.border.color";
    // Color for mouseover-effect of OrderElement
    public static final String KEY_GRID_ORDER_BORDER_MOUSEOVER_COLOR =
                                        "grid.order.border.mouseover.color";
    // Color for background of Grid cell that is 'preferable' for OrderElement scheduling
    public static final String KEY_GRID_BACKGROUND_PREFERABLE_COLOR =
                                        "grid.background.preferable.color";
    // Color for background of Grid cell that is suitable for OrderElement scheduling
    public static final String KEY_GRID_BACKGROUND_SUITABLE_COLOR =
                                        "grid.background.suitable.color";
    // Color for background of Grid cell that is not suitable for OrderElement scheduling
    public static final String KEY_GRID_BACKGROUND_NOTSUITABLE_COLOR =
                                        "grid.background.notsuitable.color";
    // Color for background of cells which do not available for OrderElement scheduling
    public static final String KEY_GRID_BACKGROUND_UNAVAILABLE_COLOR =
                                        "grid.background.unavailable.color";
    // Font for label of OrderElement representation in Grid
    public static final String KEY_GRID_LABEL_FONT = "grid.label.font";
    // Smaller font for label of OrderElement and TimeBlockElement representation in Grid
    public static final String KEY_GRID_LABEL_SMALLER_FONT = "grid.label.smaller.font";

    // OrderElement UIParameters
    public static final String KEY_ORDER_ORDERED_GRADIENT_START_COLOR =
                                        "order.ordered.graident.start.color";
    public static final String KEY_ORDER_ORDERED_GRADIENT_END_COLOR =
                                        "order.ordered.graident.end.color";
    public static final String KEY_ORDER_SCHEDULED_GRADIENT_START_COLOR =
                                        "order.scheduled.graident.start.color";
    public static final String KEY_ORDER_SCHEDULED_GRADIENT_END_COLOR =
                                        "order.scheduled.graident.end.color";
    public static final String KEY_ORDER_CANCELLED_GRADIENT_START_COLOR =
                                        "order.cancelled.graident.start.color";
    public static final String KEY_ORDER_CANCELLED_GRADIENT_END_COLOR =
                                        "order.cancelled.graident.end.color";
    public static final String KEY_ORDER_CHECKEDIN_GRADIENT_START_COLOR =
                                        "order.checkedin.graident.start.color";
    public static final String KEY_ORDER_CHECKEDIN_GRADIENT_END_COLOR =
                                        "order.checkedin.graident.end.color";
    public static final String KEY_ORDER_INPROGRESS_GRADIENT_START_COLOR =
                                        "order.inprogress.graident.start.color";
    public static final String KEY_ORDER_INPROGRESS_GRADIENT_END_COLOR =
                                        "order.inprogress.graident.end.color";
    public static final String KEY_ORDER_COMPLETED_GRADIENT_START_COLOR =
                                        "order.completed.graident.start.color";
    public static final String KEY_ORDER_COMPLETED_GRADIENT_END_COLOR =
                                        "order.completed.graident.end.color";
    public static final String KEY_ORDER_UNVIEWED_GRADIENT_START_COLOR =
                                        "order.unviewed.graident.start.color";
    public static final String KEY_ORDER_UNVIEWED_GRADIENT_END_COLOR =
                                        "order.unviewed.graident.end.color";
    public static final String KEY_ORDER_CHECKEDOUT_GRADIENT_START_COLOR =
                                        "order.checkedout.graident.start.color";
    public static final String KEY_ORDER_CHECKEDOUT_GRADIENT_END_COLOR =
                                        "order.checkedout.graident.end.color";
    public static final String KEY_ORDER_VIEWED_GRADIENT_START_COLOR =
                                        "order.viewed.graident.start.color";
    public static final String KEY_ORDER_VIEWED_GRADIENT_END_COLOR =
                                        "order.viewed.graident.end.color";
    public static final String KEY_ORDER_READ_GRADIENT_START_COLOR =
                                        "order.read.graident.start.color";
    public static final String KEY_ORDER_READ_GRADIENT_END_COLOR =
                                        "order.read.graident.end.color";
    public static final String KEY_ORDER_DICTATED_GRADIENT_START_COLOR =
                                        "order.dictated.graident.start.color";
    public static final String KEY_ORDER_DICTATED_GRADIENT_END_COLOR =
                                        "order.dictated.graident.end.color";
    public static final String KEY_ORDER_PRELIMINARY_GRADIENT_START_COLOR =
                                        "order.preliminary.graident.start.color";
    public static final String KEY_ORDER_PRELIMINARY_GRADIENT_END_COLOR =
                                        "order.preliminary.graident.end.color";
    public static final String KEY_ORDER_FINAL_GRADIENT_START_COLOR =
                                        "order.final.graident.start.color";
    public static final String KEY_ORDER_FINAL_GRADIENT_END_COLOR =
                                        "order.final.graident.end.color";
    public static final String KEY_ORDER_UNAVAILABLE_GRADIENT_START_COLOR =
                                        "order.unavailable.graident.start.color";
    public static final String KEY_ORDER_UNAVAILABLE_GRADIENT_END_COLOR =
                                        "order.unavailable.graident.end.color";
    public static final String KEY_ORDER_SCHEDULED_PASSED_GRADIENT_START_COLOR =
                                        "order.scheduled.passed.graident.start.color";
    public static final String KEY_ORDER_SCHEDULED_PASSED_GRADIENT_END_COLOR =
                                        "order.scheduled.passed.graident.end.color";
    public static final String KEY_ORDER_CANCELLED_PASSED_GRADIENT_START_COLOR =
                                        "order.cancelled.passed.graident.start.color";
    public static final String KEY_ORDER_CANCELLED_PASSED_GRADIENT_END_COLOR =
                                        "order.cancelled.passed.graident.end.color";
    public static final String KEY_ORDER_CHECKEDIN_PASSED_GRADIENT_START_COLOR =
                                        "order.checkedin.passed.graident.start.color";
    public static final String KEY_ORDER_CHECKEDIN_PASSED_GRADIENT_END_COLOR =
                                        "order.checkedin.passed.graident.end.color";

    // OrderList UIParameters
    public static final String KEY_ORDERLIST_LABEL_FONT = "orderlist.label.font";
    public static final String KEY_ORDERLIST_SELECTION_BACKGROUND_COLOR =
                                        "orderlist.background.selected.color";
    // TimeBlockElement UIParameters
    public static final String KEY_BLOCK_GRADIENT_START_COLOR =
                                        "block.graident.start.color";
    public static final String KEY_BLOCK_GRADIENT_END_COLOR =
                                        "block.graident.end.color";

    /**
     * Load UIParameters from specified properties file URL to current
     * instance of UIProperties.
     *
     * @param url is a properties file URL
     */
    public void loadUIParameters(URL url) throws IOException
    {
        // Each call overlays the map: keys in this file replace earlier values, and other keys
        // keep theirs. If the URL cannot be read, the IOException propagates before anything is
        // merged.
        Properties props = load(url);
        merge(props);
    }

    /**
     * Fetch stored parameter for specified <code>key</code>.
     *
     * @param key is a key of the property
     * @return value for this property key
     *
     * @see #getInstance()
     */
    private Object get(String key)
    {
        return PROPSMAP.get(key);
    }

    /**
     * Obtain UIProperties instance.
     *
     * @return current instance of UIProperties
     */
    public static UIProperties getInstance()
    {
        // The first call, including one made through a static getter, triggers loading of the
        // defaults.
        if(null == INSTANCE)
            INSTANCE = new UIProperties();
        return INSTANCE;
    }

    /**
     * Get integer value of parameter defined by specified <code>key</code>.
     *
     * @param key is a key of the property
     * @return integer value of fetched property
     */
    public static int getInt(String key)
    {
        UIProperties ui = UIProperties.getInstance();
        // The stored object is cast as is. A key holding another type throws ClassCastException,
        // and a missing key throws NullPointerException when unboxed to int.
        return (Integer) ui.get(key);
    }

    /**
     * Get color of parameter defined by specified <code>key</code>.
     *
     * @param key is a key of the property
     * @return java.awt.Color of fetched property
     */
    public static Color getColor(String key)
    {
        UIProperties ui = UIProperties.getInstance();
        // Returns null for a missing key. A key whose value stayed a raw string or has another
        // type throws ClassCastException.
        return (Color) ui.get(key);
    }

    /**
     * Get font of parameter defined by specified <code>key</code>.
     *
     * @param key is a key of the property
     * @return java.awt.Font of fetched property
     */
    public static Font getFont(String key)
    {
        UIProperties ui = UIProperties.getInstance();
        // Returns null for a missing key, and throws ClassCastException when the stored value is
        // not a Font.
        return (Font) ui.get(key);
    }
}
