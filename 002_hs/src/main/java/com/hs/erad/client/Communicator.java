/*
 * Reads a properties file from a URL and answers the client's questions from it: timing and size
 * settings, request parameter names, page paths and menus for each context. The constructor loads
 * the properties first and then builds one menu list per context, because createMenu and
 * addMenuItem read their keys from m_properties. Most public methods build a request URL. They
 * start from a server base plus a page path taken from the properties, then add parameters with
 * appendParameter. The resulting strings are passed to request, and getAbstractValues turns the
 * reply's rows into model objects with a Builder taken from the static BUILDERS map.
 */
package com.hs.erad.client;

import com.hs.erad.model.Builder;
import com.hs.erad.model.Exam;
import com.hs.erad.model.ExamBuilder;
import com.hs.erad.model.Facility;
import com.hs.erad.model.FacilityBuilder;
import com.hs.erad.model.Format;
import com.hs.erad.model.FormatBuilder;
import com.hs.erad.model.ModalityBuilder;
import com.hs.erad.model.ModalityInterface;
import com.hs.erad.model.ModelObject;
import com.hs.erad.model.Order;
import com.hs.erad.model.OrderBuilder;
import com.hs.erad.model.Patient;
import com.hs.erad.model.PatientBuilder;
import com.hs.erad.model.Procedure;
import com.hs.erad.model.ProcedureBuilder;
import com.hs.erad.model.Reason;
import com.hs.erad.model.ReasonBuilder;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;
import com.hs.util.UEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Communicator
{
    /**
     * Gives the key prefix for a context's menu properties. Only BLOCK_CONTEXT has an entry, so
     * ORDER_CONTEXT and NONSCHEDULED_CONTEXT both read the unprefixed keys and end up with menus
     * built from the same properties.
     */
    private static String getMenuPrefix(Context c)
    {
        if(MENUPREFIXMAP.containsKey(c))
            return MENUPREFIXMAP.get(c);
        return "";
    }

    /**
     * Static and shared by every instance; it is filled in its static block before any constructor
     * runs.
     */
    static Map<Context, String> MENUPREFIXMAP = new HashMap<Context, String>();
    static
    {
        MENUPREFIXMAP.put(Context.BLOCK_CONTEXT, "BLOCK.");
    }

    /**
     * Keyed by the exact Class, so getBuilder finds an entry only for these eight classes, not for
     * subclasses of them. The Order builder gets its own PatientBuilder, separate from the one
     * stored under Patient.class.
     */
    static Map<Class<?>, Builder> BUILDERS = new HashMap<Class<?>, Builder>();
    static
    {
        BUILDERS.put(Order.class, new OrderBuilder(new PatientBuilder()));
        BUILDERS.put(ModalityInterface.class, new ModalityBuilder());
        BUILDERS.put(Facility.class, new FacilityBuilder());
        BUILDERS.put(Procedure.class, new ProcedureBuilder());
        BUILDERS.put(Exam.class, new ExamBuilder());
        BUILDERS.put(Patient.class, new PatientBuilder());
        BUILDERS.put(Format.class, new FormatBuilder());
        BUILDERS.put(Reason.class, new ReasonBuilder());
    }

    UEncoder m_encoder = new UEncoder();

    /**
     * Loaded once in the constructor; every getter and page builder reads from it.
     */
    Properties m_properties;

    /**
     * Holds one list per context created in the constructor; a separator is a null element in the
     * list.
     */
    Map<Context, List<Communicator.MenuItem>> m_menus = new HashMap<Context, List<Communicator.MenuItem>>();
    /**
     * The spec is resolved against base, so a relative spec is read from the base's location.
     * Menus are created only for ORDER, BLOCK and NONSCHEDULED, so getMenu(EMPTY_CONTEXT) returns
     * null.
     */
    public Communicator(URL base, String spec)
        throws MalformedURLException, IOException
    {
        URL url = new URL(base, spec);
        m_properties = new Properties();
        InputStream is = url.openStream();
        m_properties.load(is);
        is.close();
        // Prints every loaded property to standard output.
        m_properties.list(System.out);
        createMenu(Context.ORDER_CONTEXT);
        createMenu(Context.BLOCK_CONTEXT);
        createMenu(Context.NONSCHEDULED_CONTEXT);
    }

    /**
     * Reads the item count from "MENU.ITEMS", or "BLOCK.MENU.ITEMS" for the block context. If the
     * key is absent, the list stays empty. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException. Items are numbered from 1 to the count inclusive; for example, a
     * count of 3 reads items 1, 2 and 3.
     */
    private void createMenu(Context context)
    {
        String sCount = m_properties.getProperty(getMenuPrefix(context) + "MENU.ITEMS");

        int nCount = 0;
        if(sCount != null)
            nCount = Integer.valueOf(sCount).intValue();
        m_menus.put(context, new ArrayList<Communicator.MenuItem>());
        for(int i = 1; i <= nCount; i++)
            addMenuItem(context, i);
    }

    public List<Communicator.MenuItem> getMenu(Context context)
    {
        return m_menus.get(context);
    }

    class MenuItem
    {
        private final String m_link;
        private final String m_name;
        /**
         * An empty list means the item is not limited to any state; see containsState.
         */
        private final List<Integer> m_states = new ArrayList<Integer>();

        /**
         * The states string is split on commas and each piece is trimmed and parsed. For example,
         * "1, 4" gives the states 1 and 4, and a piece that is not a number throws
         * NumberFormatException.
         */
        public MenuItem(String name, String link, String states)
        {
            m_link = link;
            m_name = name;
            if(states != null)
            {
                for(String stateKey : StringUtilities.explode(states, ","))
                    m_states.add(new Integer(Integer.parseInt(stateKey.trim())));
            }
        }

        public MenuItem(String name, String link)
        {
            this(name, link, null);
        }

        /**
         * True for every state when no states were configured, otherwise only for the listed ones.
         */
        boolean containsState(Integer orderState)
        {
            return (m_states.size() == 0) || m_states.contains(orderState);
        }

        String getLink()
        {
            return m_link;
        }

        String getName()
        {
            return m_name;
        }
    }

    /**
     * Reads MENU.i.TYPE, and only a type other than "separator" (case ignored) adds a named item.
     * NAME, LINK and STATES are read with the same prefix and index, for example
     * "BLOCK.MENU.2.LINK". A missing TYPE key leaves sType null, and compareToIgnoreCase then
     * throws.
     */
    private void addMenuItem(Context context, int i)
    {

        String prefix = getMenuPrefix(context);
        String sType = m_properties.getProperty(prefix + "MENU." + i + ".TYPE");
        List<MenuItem> menu = m_menus.get(context);
        // separators are stored as null entries
        if(sType.compareToIgnoreCase("separator") == 0)
            menu.add(null);
        else
        {
            String sName = m_properties.getProperty(prefix + "MENU." + i + ".NAME");
            String sLink = m_properties.getProperty(prefix + "MENU." + i + ".LINK");
            String sStates = m_properties.getProperty(prefix + "MENU." + i + ".STATES");
            menu.add(new MenuItem(sName, sLink, sStates));
        }
    }

    /**
     * Scans the context's list in order and returns the first match, skipping separators. The
     * context must be one that has a menu, or the loop gets a null list.
     */
    private MenuItem getMenuItem(Context context, String menu_name)
    {
        for(MenuItem item : m_menus.get(context))
        {
            if(item == null)
                continue;
            // The identity test lets a null menu_name match an item whose NAME property was
            // absent. Otherwise, names are compared with equals.
            if(item.getName() == menu_name || (menu_name != null && menu_name.equals(item.getName())))
                return item;
        }
        return null;
    }

    public Builder getBuilder(Class<?> klass)
    {
        return BUILDERS.get(klass);
    }

    /**
     * These numeric getters parse the property on each call. A missing key passes null to valueOf,
     * which throws NumberFormatException.
     */
    public int getFrequency()
    {
        return Integer.valueOf(m_properties.getProperty("UPDATE.FREQUENCY")).intValue();
    }

    public int getReschedulingThreshold()
    {
        return Integer.valueOf(m_properties.getProperty("RESCHEDULING.THRESHOLD")).intValue();
    }

    public int getSnapSize()
    {
        return Integer.valueOf(m_properties.getProperty("SNAP.SIZE")).intValue();
    }

    public String getContextName()
    {
        return m_properties.getProperty("PARAMETER.CONTEXT.KEY");
    }

    public String getServerBaseName()
    {
        return m_properties.getProperty("PARAMETER.SERVERBASE.KEY");
    }

    public String getAdminVersionName()
    {
        return m_properties.getProperty("PARAMETER.ADMINVERSION.KEY");
    }

    public String getUserRightsName()
    {
        return m_properties.getProperty("PARAMETER.USERRIGHTS.KEY");
    }

    public String getUserIDName()
    {
        return m_properties.getProperty("PARAMETER.USERID.KEY");
    }

    public String getOrderIDName()
    {
        return m_properties.getProperty("PARAMETER.ORDERID.KEY");
    }

    public String getBackName()
    {
        return m_properties.getProperty("PARAMETER.BACK.KEY");
    }

    public String getAuthHeader()
    {
        return m_properties.getProperty("PARAMETER.AUTHHEADER");
    }

    public String getListParameterName()
    {
        return m_properties.getProperty("PARAMETER.LISTNAME.KEY");
    }

    public String getNoRefreshParameterName()
    {
        return m_properties.getProperty("PARAMETER.NOREFRESH.KEY");
    }

    public long getInactivityTimeout()
    {
        return Long.valueOf(m_properties.getProperty("INACTIVITY.TIMEOUT")).longValue();
    }

    /**
     * Builds server_base + PAGE.MAIN + "?" + contextName + "=" + context_key and runs the whole
     * string through the encoder. Callers then add it as the value of the back parameter.
     */
    private String createBackPrameter(String server_base, String context_key)
    {
        String back_value = server_base + m_properties.getProperty("PAGE.MAIN")+"?"+getContextName()+"="+context_key;
        return m_encoder.encodeURL(back_value);
    }

    /**
     * Appends "name=value" to buf in place and returns the same buffer, which allows nested calls.
     * For example, "h/p" becomes "h/p?&ctx=K", and a second call then gives "h/p?&ctx=K&id=7". The
     * value is added as given; callers encode it beforehand where needed.
     */
    private StringBuffer appendParameter(StringBuffer buf, String parameter_name, String valuetString)
    {
        // The test covers the whole buffer, so a '?' anywhere in the server base or in an earlier
        // value stops a second '?' from being added.
        if(buf.indexOf("?") == -1)
            buf.append("?");
        // Skips the separator when the buffer already ends with '&', so a trailing '&' is not
        // doubled.
        if(buf.charAt(buf.length() - 1) != '&')
            buf.append("&");
        buf.append((parameter_name + "=" + valuetString));
        return buf;
    }

    /**
     * The facilities, reasons, formats, modalities, procedures, exams and index pages all follow
     * this pattern: server base plus page path plus the context parameter.
     */
    public String getFacilitiesPage(String server_base, String context_key)
    {
        return appendParameter(new StringBuffer((server_base + m_properties.getProperty("PAGE.FACILITIES"))),
                                        getContextName(), context_key).toString();
    }

    /**
     * The logout URL is only the base plus the PAGE.LOGOUT path and has no parameters.
     */
    public String getLogoutPage(String server_base)
    {
        return new StringBuffer(server_base + m_properties.getProperty("PAGE.LOGOUT")).toString();
    }

    public String getReasonsPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.REASONS"))),
                                getContextName(),
                                context_key).toString();
    }
    public String getFormatsPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.FORMATS"))),
                                getContextName(),
                                context_key).toString();
    }
    /**
     * Returns null when no menu item in that context has the given name. Otherwise, it adds the
     * context, order id and back parameters to the item's link, in that order.
     */
    public String getMenuPage(Context context, String server_base, String menu_name, String context_key,
                              String order_key)
    {
        MenuItem menuItem = getMenuItem(context, menu_name);
        if(menuItem != null)
        {
            String script = new StringBuffer(server_base + menuItem.getLink()).toString();
            script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
            script = appendParameter(new StringBuffer(script), getOrderIDName(), order_key).toString();
            script = appendParameter(new StringBuffer(script), getBackName(),
                                     createBackPrameter(server_base, context_key)).toString();
            return script;
        }

        return null;
    }

    /**
     * Same three parameters as getMenuPage, but the link comes from the ORDER.DOUBLECLICK.LINK
     * property instead of a menu item.
     */
    public String getDoubleClickPage(String server_base, String context_key, String order_key)
    {
        String script = new StringBuffer(server_base + m_properties.getProperty("ORDER.DOUBLECLICK.LINK"))
                            .toString();
        script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
        script = appendParameter(new StringBuffer(script), getOrderIDName(), order_key).toString();
        script = appendParameter(new StringBuffer(script), getBackName(),
                                 createBackPrameter(server_base, context_key)).toString();
        return script;
    }
    public String getModalitiesPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.MODALITIES"))),
                                         getContextName(), context_key).toString();
    }

    public String getProceduresPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.PROCEDURES"))),
                                         getContextName(), context_key).toString();
    }


    public String getExamsPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.EXAMS"))),
                                         getContextName(), context_key).toString();
    }

    /**
     * The filter, sort and list pages take the context parameter plus a back parameter that points
     * to the main page for the same context.
     */
    public String getFilterPage(String server_base, String context_key)
    {
        String script = new StringBuffer(server_base + m_properties.getProperty("HREF.FILTER")).toString();
        script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
        script = appendParameter(new StringBuffer(script), getBackName(),
                                 createBackPrameter(server_base, context_key)).toString();
        return script;
    }

    public String getListsPage(String server_base, String context_key, String list)
    {
        String script = new StringBuffer(server_base + m_properties.getProperty("PAGE.LISTS")).toString();
        script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
        // Only the list name goes through the encoder; the context key is appended as given.
        script = appendParameter(new StringBuffer(script), getListParameterName(), m_encoder.encodeURL(list)).toString();
        return script;
    }

    public String getSortPage(String server_base, String context_key)
    {
        String script = new StringBuffer(server_base + m_properties.getProperty("HREF.SORT")).toString();
        script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
        script = appendParameter(new StringBuffer(script), getBackName(),
                                 createBackPrameter(server_base, context_key)).toString();
        return script;
    }

    public String getListPage(String server_base, String context_key)
    {
        String script = new StringBuffer(server_base + m_properties.getProperty("HREF.LIST")).toString();
        script = appendParameter(new StringBuffer(script), getContextName(), context_key).toString();
        script = appendParameter(new StringBuffer(script), getBackName(),
                                 createBackPrameter(server_base, context_key)).toString();
        return script;
    }

    public String getIndexPage(String server_base, String context_key)
    {
        return appendParameter((new StringBuffer(server_base + m_properties.getProperty("PAGE.INDEX"))),
                                         getContextName(), context_key).toString();
    }

    /**
     * Day bounds are formatted as dates, while schedule times and the entry version are formatted
     * as date-times. The two flags are fixed here: isDoubleEnabled is "true" and isOverwrite is
     * "false". The set number is sent under the context parameter name.
     */
    public String getSchedulePage(String server_base, String order_id, long entry_version, String devproc_id,
                                  long schedule_start, long schedule_end, long day_desired_start,
                                  long day_desired_end, String set_number_key, String reason)
    {
        String desire_start_day = DateTimeUtilities.formatDate(day_desired_start);
        String desire_end_day = DateTimeUtilities.formatDate(day_desired_end);
        String scheduled_start = DateTimeUtilities.formatDateTime(schedule_start);
        String scheduled_end = DateTimeUtilities.formatDateTime(schedule_end);
        String schedule_version = DateTimeUtilities.formatDateTime(entry_version);
        return buildSchedulePage(server_base, order_id, schedule_version, devproc_id, scheduled_start, scheduled_end,
                                 desire_start_day, desire_end_day, "true", "false", set_number_key,
                                 m_encoder.encodeURL(reason));
    }

    /**
     * Adds parameters in this order: orderID, version, devprocID, scheduleStart, scheduleEnd,
     * isDoubleEnabled, isOverwrite, timeFrom, timeTo, context, reason and admin version. The
     * innermost appendParameter call adds the first one. A null reason is sent as an empty value.
     */
    private String buildSchedulePage(String server_base, String order_id_value, String schedule_version_value,
                                     String schedule_device_procedure_id, String schedule_start_value,
                                     String schedule_end_value, String desired_start_day_value,
                                     String desired_end_day_value, String create_additional_system_to_schedule_value,
                                     String create_block_value, String set_number_value, String reason_value)
    {
        return appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(
            appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(new StringBuffer(
                server_base + m_properties.getProperty("PAGE.SCHEDULE")), "orderID", order_id_value), "version",
            schedule_version_value), "devprocID", schedule_device_procedure_id), "scheduleStart", schedule_start_value),
            "scheduleEnd", schedule_end_value), "isDoubleEnabled",
            create_additional_system_to_schedule_value), "isOverwrite", create_block_value), "timeFrom",
            desired_start_day_value), "timeTo", desired_end_day_value), getContextName(), set_number_value),
            "reason", reason_value == null ? "" : reason_value), getAdminVersionName(),
            DBModel.getAdminVersion()).toString();
    }

    /**
     * The from and to bounds are formatted as dates and the entry version as a date-time; the
     * reason goes through the encoder before being passed on.
     */
    public String getUnschedulePage(String server_base, String order_id, long entry_version,
                                    long schedules_from_date, long schedules_to_date, String set_number_key,
                                    String reason)
    {
        String start_day_str = DateTimeUtilities.formatDate(schedules_from_date);
        String end_day_str = DateTimeUtilities.formatDate(schedules_to_date);
        String order_version = DateTimeUtilities.formatDateTime(entry_version);
        return buildUnschedulePage(server_base, order_id, order_version, start_day_str, end_day_str, set_number_key,
                                   m_encoder.encodeURL(reason));
    }

    /**
     * Parameter order is orderID, version, timeFrom, timeTo, context, reason and admin version; a
     * null reason becomes an empty value.
     */
    private String buildUnschedulePage(String server_base, String order_id_value, String version, String start_day_value,
                                       String end_day_value, String set_number_value, String reason_value)
    {
        return appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(appendParameter(
            appendParameter(new StringBuffer(server_base + m_properties.getProperty("PAGE.UNSCHEDULE")), "orderID",
                            order_id_value), "version", version), "timeFrom", start_day_value), "timeTo",
                            end_day_value), getContextName(), set_number_value), "reason",
                            reason_value == null ? "" : reason_value), getAdminVersionName(),
                            DBModel.getAdminVersion()).toString();
    }

    /**
     * Adds timeFrom and timeTo, then the no-refresh flag only when requested, then the context and
     * the admin version from DBModel.
     */
    private String buildGetStatePage(String server_base, String order_start_day, String order_start_day_end,
                                     boolean noRefresh, String set_number)
    {
        StringBuffer getstate_script_buffer = new StringBuffer(server_base + m_properties.getProperty("PAGE.ORDERS"));
        getstate_script_buffer = appendParameter(getstate_script_buffer, "timeFrom", order_start_day);
        getstate_script_buffer = appendParameter(getstate_script_buffer, "timeTo", order_start_day_end);

        if(noRefresh)
            getstate_script_buffer = appendParameter(getstate_script_buffer, getNoRefreshParameterName(), "true");
        getstate_script_buffer = appendParameter(getstate_script_buffer, getContextName(), set_number);
        getstate_script_buffer = appendParameter(getstate_script_buffer, getAdminVersionName(),
                                                 DBModel.getAdminVersion());
        return getstate_script_buffer.toString();
    }

    /**
     * The no-refresh flag is the negation of hadUserAction, so the "true" flag is sent only for
     * calls made without a user action.
     */
    public String getOrdersPage(String server_base, long order_start_day_long, long order_start_day_end_long,
                                boolean hadUserAction, String set_number)
    {
        String order_start_day = DateTimeUtilities.formatDate(order_start_day_long);
        String order_start_day_end = DateTimeUtilities.formatDate(order_start_day_end_long);
        return buildGetStatePage(server_base, order_start_day, order_start_day_end, !hadUserAction, set_number);
    }

    /**
     * _parms must carry isOverwrite and isUnschedule as Boolean, mode, note, startdate, enddate,
     * starttime and endtime as String, and devprocID as a List. A wrong type fails the cast with
     * ClassCastException, and a missing Boolean or devprocID entry throws NullPointerException.
     */
    private String buildCreateBlockPage(String server_base, Map<String, Object> _parms, String createblock_start_day_str,
                                        String createblock_end_day_str, String set_number_value)
    {
        String isOverwrite = ((Boolean) _parms.get("isOverwrite")).toString();
        String isUnschedule = ((Boolean) _parms.get("isUnschedule")).toString();
        String mode = (String) _parms.get("mode");
        String note = (String) _parms.get("note");
        List<String> devproc_ids = (List) _parms.get("devprocID");
        String startdate = (String) _parms.get("startdate");
        String enddate = (String) _parms.get("enddate");
        String blockStart = "";
        String blockEnd = "";

        // Any mode other than "once", including a null mode, builds both bounds from the Integer
        // blockDay formatted by formatNumber1_4 with width 8. The "once" mode uses the dates
        // instead; for example, startdate S and starttime T give blockStart "S_T".
        if(!"once".equals(mode))
        {
            blockStart = StringUtilities.formatNumber1_4(((Integer) _parms.get("blockDay")).intValue(), 8)
                         + "_" + (String) _parms.get("starttime");
            blockEnd = StringUtilities.formatNumber1_4(((Integer) _parms.get("blockDay")).intValue(), 8)
                       + "_" + (String) _parms.get("endtime");
        }
        else
        {
            blockStart = startdate + "_" + (String) _parms.get("starttime");
            blockEnd = enddate + "_" + (String) _parms.get("endtime");
        }

        StringBuffer root_buf = new StringBuffer(server_base + m_properties.getProperty("PAGE.CREATEBLOCK"));
        root_buf = appendParameter(root_buf, "timeFrom", createblock_start_day_str);
        root_buf = appendParameter(root_buf, "timeTo", createblock_end_day_str);
        root_buf = appendParameter(root_buf, getContextName(), set_number_value);
        root_buf = appendParameter(root_buf, "mode", mode);
        root_buf = appendParameter(root_buf, "blockStart", blockStart);
        root_buf = appendParameter(root_buf, "blockEnd", blockEnd);

        // Only modes other than "once" send the date range separately as dayStart and dayEnd,
        // because their block bounds do not include it.
        if(!"once".equals(mode))
        {
            root_buf = appendParameter(root_buf, "dayStart", startdate);
            root_buf = appendParameter(root_buf, "dayEnd", enddate);
        }
        // devprocID is repeated once per id in list order, so an empty list sends no devprocID
        // parameter.
        for(String devproc_id : devproc_ids)
            root_buf = appendParameter(root_buf, "devprocID", devproc_id);

        root_buf = appendParameter(root_buf, "isOverwrite", isOverwrite);
        root_buf = appendParameter(root_buf, "isUnschedule", isUnschedule);
        root_buf = appendParameter(root_buf, "note", m_encoder.encodeURL(note));
        root_buf = appendParameter(root_buf, getAdminVersionName(), DBModel.getAdminVersion());

        return root_buf.toString();
    }

    public String getCreateBlockPage(Map<String, Object> _parms, long block_day_start_long, long block_day_end_long,
                                     String set_number_value)
    {
        // Unlike the other page builders, this one takes the server base from DBModel rather than
        // from its caller.
        String server_base = DBModel.getServerBase();
        String createblock_start_day_str = DateTimeUtilities.formatDate(block_day_start_long);
        String createblock_end_day_str = DateTimeUtilities.formatDate(block_day_end_long);
        return buildCreateBlockPage(server_base, _parms, createblock_start_day_str, createblock_end_day_str,
                                    set_number_value);
    }

    // Re-issues the given request with warnings ignored.
    public String rebuildSchedulingPage(String original_url)
    {
        // The original URL already holds a '?', so this usually adds "&ignoreWarnings=true", or
        // just "ignoreWarnings=true" when the URL ends with '&'.
        return appendParameter(new StringBuffer(original_url), "ignoreWarnings", "true").toString();
    }

    /**
     * Splits the column header line on tabs once. Each table line is passed with those headers to
     * the builder, so the result holds one object per line in the same order.
     */
    public List<ModelObject> getAbstractValues(Message message, Builder builder)
    {
        List<ModelObject> retval = new ArrayList<ModelObject>();
        List<String> headers = StringUtilities.explode(message.getColumnsArea(), "\t");
        for(String tableLine : message.getTableArea())
            retval.add(builder.buildFromString(headers, tableLine));
        return retval;
    }

    /**
     * Delegates the fetch and parse of the reply to PageReader.read; an IOException from it passes
     * to the caller.
     */
    public Message request(String script)
        throws IOException
    {
        return PageReader.read(script);
    }
}
