package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * What a table page shows: its fields, its filters, its sort and the page of its rows. The page's request
 * gives them (directly or through its context, see IMRequest):
 * cFields (the fields, comma separated), cFilters (the filtered fields) with cQ<field> the filter's value
 * ('*' any characters), cSort<n> the n-th sort field with cDesc<n>=1 for descending, cPage the page (1 the
 * first).
 */
public class TableParams
{
  protected String m_url;
  /**
   * The setters below only replace a field when its parameter is present, so values that are not
   * given keep these defaults.
   */
  protected Vector<String> m_fields = new Vector<String>();
  protected Properties m_filters = new Properties();
  /** the sort fields, "-" before a descending one */
  protected Vector<String> m_sorts = new Vector<String>();
  protected int m_page = 1;
  protected int m_pageSize = 20;
  protected int m_rowCount = 0;

  /** this page again as it was called: with its context, else with its parameters */
  public static String getBackParamsForForms(IMSession parSession)
  {
    // A context names the whole state, so it alone is passed on.
    String uri = parSession.request.getRequestURI();
    String context = (parSession.imRequest == null) ? null : parSession.imRequest.m_context;
    if (context != null && context.length() > 0)
      return uri + "?cContext=" + Helper.URLEncode(context);
    StringBuffer sb = new StringBuffer();
    Enumeration<String> names = parSession.request.getParameterNames();
    // With no parameters the result is the bare URI. getParameter keeps only the first value of a
    // repeated parameter.
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      sb.append(sb.length() == 0 ? "?" : "&").append(Helper.URLEncode(name)).append('=')
        .append(Helper.URLEncode(parSession.request.getParameter(name)));
    }
    return uri + sb;
  }

  /** a parameter of the request (or its context), else of the list */
  protected static String getParam(IMSession parSession, Properties parList, String parName)
  {
    // When the request has an IMRequest, only that is asked. Only a null value falls back to the
    // list.
    String value = (parSession.imRequest != null) ? parSession.imRequest.getVal(parName)
      : parSession.request.getParameter(parName);
    return (value == null && parList != null) ? parList.getProperty(parName) : value;
  }

  /** takes the fields, filters, sorts and page the request (else the list) gives */
  protected void readParams(IMSession parSession, Properties parList)
  {
    String fields = getParam(parSession, parList, "cFields");
    if (fields != null)
      m_fields = split(fields);
    String filters = getParam(parSession, parList, "cFilters");
    if (filters != null)
    {
      // A present cFilters replaces all filters. Blank values are dropped and the others are
      // trimmed.
      m_filters.clear();
      Vector<String> codes = split(filters);
      for (int i = 0; i < codes.size(); i++)
      {
        String value = getParam(parSession, parList, "cQ" + codes.get(i));
        if (value != null && value.trim().length() > 0)
          m_filters.setProperty(codes.get(i), value.trim());
      }
    }
    // The presence of cSort1 (even empty) resets the sorts. Slots 1 to 9 are read, and empty slots
    // are skipped. For example, cSort1=NAME, cSort2=DATE, cDesc2=1 gives [NAME, -DATE].
    if (getParam(parSession, parList, "cSort1") != null)
    {
      m_sorts.clear();
      for (int i = 1; i < 10; i++)
      {
        String code = getParam(parSession, parList, "cSort" + i);
        if (code != null && code.length() > 0)
          m_sorts.add(("1".equals(getParam(parSession, parList, "cDesc" + i)) ? "-" : "") + code);
      }
    }
    try
    {
      // A missing cPage makes parseInt(null) throw a NumberFormatException, which gives page 1.
      // Values below 1 become 1.
      m_page = Math.max(1, Integer.parseInt(getParam(parSession, parList, "cPage")));
    }
    catch (NumberFormatException e)
    {
      m_page = 1;
    }
  }

  protected static Vector<String> split(String parList)
  {
    Vector<String> v = new Vector<String>();
    // Commas and blanks both separate, and empty items vanish: "a, b,,c" gives [a, b, c].
    StringTokenizer st = new StringTokenizer(parList, ", ");
    while (st.hasMoreTokens())
      v.add(st.nextToken());
    return v;
  }

  private static String join(Vector<String> parList)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parList.size(); i++)
      sb.append(i > 0 ? "," : "").append(parList.get(i));
    return sb.toString();
  }

  public String getURL()
  {
    return m_url;
  }

  /** the fields shown; none chosen: empty */
  public String[] getFields()
  {
    return m_fields.toArray(new String[0]);
  }

  /** the filters, field -> value */
  public Properties getFilters()
  {
    // This is the live object, so changes to it change this table's filters.
    return m_filters;
  }

  /** the sort fields, "-" before a descending one */
  public String[] getSorts()
  {
    return m_sorts.toArray(new String[0]);
  }

  public int getPage()
  {
    return m_page;
  }

  public void setPage(int parPage)
  {
    m_page = parPage;
  }

  public int getPageSize()
  {
    return m_pageSize;
  }

  /** the rows of a page, -1 all */
  public void setPageSize(int parPageSize)
  {
    m_pageSize = parPageSize;
  }

  /** the fields shown when none are chosen */
  public void setDefaultFields(String[] parFields)
  {
    if (m_fields.isEmpty())
      m_fields = new Vector<String>(Arrays.asList(parFields));
  }

  /** the rows of the table on all pages (the result sets it) */
  public int getRowCount()
  {
    return m_rowCount;
  }

  public void setRowCount(int parCount)
  {
    m_rowCount = parCount;
  }

  /** the parameters giving these fields, filters, sorts and page */
  public Properties getParams()
  {
    Properties p = new Properties();
    if (!m_fields.isEmpty())
      p.setProperty("cFields", join(m_fields));
    Vector<String> codes = new Vector<String>();
    Enumeration<?> keys = m_filters.propertyNames();
    while (keys.hasMoreElements())
    {
      String code = (String) keys.nextElement();
      codes.add(code);
      p.setProperty("cQ" + code, m_filters.getProperty(code));
    }
    // cFilters is set even when empty, so that reading these parameters back clears the filters
    // instead of keeping older ones.
    p.setProperty("cFilters", join(codes));
    for (int i = 0; i < m_sorts.size(); i++)
    {
      String sort = m_sorts.get(i);
      p.setProperty("cSort" + (i + 1), sort.startsWith("-") ? sort.substring(1) : sort);
      // "0" is written explicitly so that an earlier cDesc of the same slot is overridden.
      p.setProperty("cDesc" + (i + 1), sort.startsWith("-") ? "1" : "0");
    }
    if (m_sorts.isEmpty())
      p.setProperty("cSort1", "");
    // Page 1 is the default, so it is not written.
    if (m_page > 1)
      p.setProperty("cPage", "" + m_page);
    return p;
  }

  /** the table's URL with its parameters, those of parChanges changed */
  public String getURL(Properties parChanges)
  {
    Properties p = getParams();
    // The changes override the table's own parameters of the same name. Properties gives no fixed
    // order, so the order of the query parameters may vary.
    if (parChanges != null)
      p.putAll(parChanges);
    StringBuffer sb = new StringBuffer(m_url);
    Enumeration<?> names = p.propertyNames();
    boolean first = true;
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      sb.append(first ? "?" : "&").append(name).append('=').append(Helper.URLEncode(p.getProperty(name)));
      first = false;
    }
    return sb.toString();
  }

  /** the parameters as hidden inputs of a form, but those whose names start with one of the prefixes */
  public String getHiddenInputs(String[] parSkip)
  {
    Properties p = getParams();
    StringBuffer sb = new StringBuffer();
    Enumeration<?> names = p.propertyNames();
    names:
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      // A name is skipped if it starts with any of the prefixes, e.g. {"cSort", "cDesc"} leaves
      // out all the sort parameters.
      for (int i = 0; i < parSkip.length; i++)
        if (name.startsWith(parSkip[i]))
          continue names;
      sb.append("<input type=hidden name=\"").append(Helper.htmlEncode(name)).append("\" value=\"")
        .append(Helper.htmlEncode(p.getProperty(name))).append("\">\n");
    }
    return sb.toString();
  }
}
