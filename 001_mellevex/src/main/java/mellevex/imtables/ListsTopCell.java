/*
 * Builds the HTML cell of a select listing the user's saved lists for the table's page, read from
 * the $LISTTBL rows matching the user and the page URL, ordered by name. Each option's value is
 * the page URL with cList set to the list's ID, and choosing one moves the browser there.
 */
package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TopCell;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The top cell choosing one of the user's lists of the page (see ListSaveForm): the page opens with it (cList). */
public class ListsTopCell extends TopCell
{
  private int m_current;
  private TableDescriptor m_td;
  private String m_user;
  private boolean m_withDefault;

  /**
   * @param parCurrent     the list the page shows, 0 for none
   * @param parWithDefault whether the page's defaults are offered too
   */
  public ListsTopCell(int parCurrent, TableDescriptor parTd, String parUser, boolean parWithDefault)
  {
    m_current = parCurrent;
    m_td = parTd;
    m_user = parUser;
    m_withDefault = parWithDefault;
  }

  public String getHtml(IMSession parSession) throws IMException
  {
    String url = m_td.getURL() + "?cList=";
    StringBuffer sb = new StringBuffer("<td valign=top nowrap><b>Lists</b> <select name=\"cListSel\""
      + " onchange=\"if (value != '') document.location = value\">");
    // With defaults offered, the first option loads cList=0; otherwise, with no current list, a
    // blank first option is shown, whose empty value the onchange handler ignores.
    if (m_withDefault)
      sb.append("<option value=\"").append(url).append("0\">Default");
    else if (m_current == 0)
      sb.append("<option value=\"\">");
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID, NAME from " + IMEnvBase.getEnv("LISTTBL")
        + " where USERID=? and URL=? order by NAME");
      try
      {
        ps.setString(1, m_user);
        ps.setString(2, m_td.getURL());
        ResultSet rs = ps.executeQuery();
        // For page URL "w.jsp" and list ID 7 the option's value is "w.jsp?cList=7", selected when
        // m_current is 7.
        while (rs.next())
          sb.append("<option value=\"").append(url).append(rs.getInt("ID")).append("\"")
            .append(rs.getInt("ID") == m_current ? " selected" : "").append(">").append(Helper.htmlEncode(rs.getString("NAME")));
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      // A database failure yields no select at all: the caller gets an IMException with the
      // driver's message.
      throw new IMException("The lists can't be read: " + e.getMessage());
    }
    return sb.append("</select></td>\n").toString();
  }
}
