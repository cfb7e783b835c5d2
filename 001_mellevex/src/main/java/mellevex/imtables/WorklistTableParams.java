package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableParams;
import mellevex.util.IMProperties;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The table parameters of a worklist page: the page's defaults (tables.cfg: <page>.Fields, <page>.Sort,
 * PageSize), over them the user's list the request names (cList, see ListSaveForm), over it the request.
 */
public class WorklistTableParams extends TableParams
{
  private String m_user;
  private boolean m_admin;
  private boolean m_viewer;

  /**
   * @param parUser   the user whose lists the page shows
   * @param parAdmin  whether the user may open the lists of other users
   * @param parViewer whether the user works in the registered viewer (pages of PageSizeViewer rows)
   */
  public WorklistTableParams(IMSession parSession, String parUser, boolean parAdmin, boolean parViewer)
  {
    m_user = parUser;
    m_admin = parAdmin;
    m_viewer = parViewer;
  }

  /** takes the page's defaults, the list the request names, the request's parameters */
  public void setDefaults(String parURL, IMSession parSession)
  {
    m_url = parURL;
    IMProperties conf = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/tables.cfg",
                                                  IMEnvBase.getEnv("CASES_HOME") + "/cfg/tables.cfg");
    m_fields = split(conf.getProperty(parURL + ".Fields", ""));
    m_sorts = split(conf.getProperty(parURL + ".Sort", ""));
    try
    {
      m_pageSize = Integer.parseInt(conf.getProperty(m_viewer ? "PageSizeViewer" : "PageSize", "20"));
    }
    catch (NumberFormatException e)
    {
      Helper.DEBUG("WorklistTableParams", "tables.cfg: bad PageSize");
    }
    readParams(parSession, getList(parSession));
  }

  /** the parameters of the list the request names (cList), null if none */
  private Properties getList(IMSession parSession)
  {
    String id = getParam(parSession, null, "cList");
    if (id == null || id.length() == 0 || "0".equals(id))
      return null;
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select USERID, PARAMS from " + IMEnvBase.getEnv("LISTTBL") + " where ID=? and URL=?");
      try
      {
        ps.setString(1, id);
        ps.setString(2, m_url);
        ResultSet rs = ps.executeQuery();
        if (!rs.next() || !(m_admin || rs.getString("USERID").equals(m_user)))
          return null;
        Properties list = new Properties();
        StringTokenizer st = new StringTokenizer(rs.getString("PARAMS") == null ? "" : rs.getString("PARAMS"), "&");
        while (st.hasMoreTokens())
        {
          String pair = st.nextToken();
          int eq = pair.indexOf('=');
          if (eq > 0)
            list.setProperty(pair.substring(0, eq), Helper.URLDecode(pair.substring(eq + 1)));
        }
        return list;
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("WorklistTableParams", "list " + id + ": " + Helper.throwable2String(e));
      return null;
    }
  }

  /** shows these fields whatever the request asks */
  public void setFieldsDirectly(String[] parFields)
  {
    m_fields = new Vector<String>(Arrays.asList(parFields));
  }

  /** filters by these values (field -> value) whatever the request asks */
  public void setFilters(Properties parFilters)
  {
    m_filters = parFilters;
  }
}
