package mellevex.tables;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

/** A cell of the row above a table (Table.printTableTop): its whole <td>. */
public abstract class TopCell
{
  private static int m_counter = 0;

  public abstract String getHtml(IMSession parSession) throws IMException;

  /** a cell showing its title; a click on it shows or hides its form (hidden at first when parHidden) */
  protected static String foldingCell(String parTitle, String parForm, boolean parHidden)
  {
    String id;
    synchronized (TopCell.class)
    {
      id = "topcell" + (++m_counter);
    }
    return "<td valign=top nowrap><a href=\"javascript:showTopCell('" + id + "')\"><b>" + parTitle + "</b></a>\n"
      + "<div id=\"" + id + "\"" + (parHidden ? " style=\"display:none\"" : "") + ">\n" + parForm + "</div></td>\n";
  }

  /** the opening tag of a form for the table's page */
  protected static String formTag(TableDescriptor parTd, String parOnSubmit)
  {
    return "<form action=\"" + parTd.getURL() + "\" method=post"
      + (parOnSubmit == null ? "" : " onsubmit=\"" + parOnSubmit + "\"") + ">\n";
  }
}
