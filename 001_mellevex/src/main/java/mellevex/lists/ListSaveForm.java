package mellevex.lists;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A user's lists of a table page: the fields, filters and sort of the table kept under a name ($LISTTBL), to
 * open the page with again (ListsTopCell). The form saves the table as it is shown under the name it is
 * given (cListName): the page is called with it and saves the list when it prints the form.
 */
public class ListSaveForm
{
  public static String getListSaveForm(int parCurrent, IMSession parSession, TableDescriptor parTd) throws SQLException
  {
    String table = IMEnvBase.getEnv("LISTTBL");
    String user = parSession.getProfileUser();
    TableParams params = parTd.getTableParams();
    String message = "";
    String name = (parSession.imRequest != null) ? parSession.imRequest.getVal("cListName")
      : parSession.request.getParameter("cListName");
    if (name != null && name.trim().length() > 0)
    {
      name = name.trim();
      save(table, user, parTd.getURL(), name, params);
      message = " List " + Helper.htmlEncode(name) + " saved.";
    }
    else if (parCurrent > 0)
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select NAME from " + table + " where ID=? and USERID=?");
      try
      {
        ps.setInt(1, parCurrent);
        ps.setString(2, user);
        ResultSet rs = ps.executeQuery();
        name = rs.next() ? rs.getString("NAME") : null;
      }
      finally
      {
        ps.close();
      }
    }
    return "<form action=\"" + parTd.getURL() + "\" method=post>\n" + params.getHiddenInputs(new String[] { "cPage" })
      + "List name: <input type=text name=\"cListName\" value=\"" + Helper.htmlEncode(name == null ? "" : name) + "\">\n"
      + "<input type=submit value=\"Save List\">" + message + "</form>\n";
  }

  /** keeps the table's parameters (but its page) as the user's list of that name */
  private static void save(String parTable, String parUser, String parURL, String parName, TableParams parParams)
    throws SQLException
  {
    Properties p = parParams.getParams();
    p.remove("cPage");
    StringBuffer sb = new StringBuffer();
    Enumeration<?> names = p.propertyNames();
    while (names.hasMoreElements())
    {
      String key = (String) names.nextElement();
      sb.append(sb.length() == 0 ? "" : "&").append(key).append('=').append(Helper.URLEncode(p.getProperty(key)));
    }
    PreparedStatement ps = IMEnv.getDB().prepareStatement("update " + parTable + " set PARAMS=? where USERID=? and URL=? and NAME=?");
    try
    {
      ps.setString(1, sb.toString());
      ps.setString(2, parUser);
      ps.setString(3, parURL);
      ps.setString(4, parName);
      if (ps.executeUpdate() > 0)
        return;
    }
    finally
    {
      ps.close();
    }
    ps = IMEnv.getDB().prepareStatement("insert into " + parTable + " (PARAMS, USERID, URL, NAME) values (?,?,?,?)");
    try
    {
      ps.setString(1, sb.toString());
      ps.setString(2, parUser);
      ps.setString(3, parURL);
      ps.setString(4, parName);
      ps.executeUpdate();
    }
    finally
    {
      ps.close();
    }
  }
}
