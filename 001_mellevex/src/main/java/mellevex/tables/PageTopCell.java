/*
 * Builds the paging cell from the table parameters' row count, page size and current page. Each
 * page link is the table's URL with only cPage changed.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.Properties;

/** The top cell of the table's pages: which rows the page shows of how many, links to the other pages. */
public class PageTopCell extends TopCell
{
  private TableProperties m_props;
  private TableParams m_params;

  public PageTopCell(TableProperties parProps, TableParams parParams)
  {
    m_props = parProps;
    m_params = parParams;
  }

  private String link(int parPage, String parText)
  {
    Properties p = new Properties();
    p.setProperty("cPage", "" + parPage);
    // The URL goes inside an HTML attribute, so its "&" separators are written as "&amp;".
    return "<a href=\"" + m_params.getURL(p).replace("&", "&amp;") + "\">" + parText + "</a>";
  }

  public String getHtml(IMSession parSession)
  {
    int rows = m_params.getRowCount();
    int size = m_params.getPageSize();
    // Ceiling division with at least one page: 25 rows by 10 give 3 pages, and 0 rows give 1.
    int pages = Math.max(1, (rows + size - 1) / size);
    // A page past the last is shown as the last.
    int page = Math.min(m_params.getPage(), pages);
    StringBuffer sb = new StringBuffer("<td valign=top nowrap align=right><font color=\"" + m_props.getColor("BodyText") + "\">");
    // On page 3 of 25 rows by 10, this reads "Rows 21-25 of 25".
    if (rows == 0)
      sb.append("No rows");
    else
      sb.append("Rows ").append((page - 1) * size + 1).append("-").append(Math.min(page * size, rows)).append(" of ").append(rows);
    if (pages > 1)
    {
      sb.append("<br>");
      if (page > 1)
        sb.append(link(page - 1, "&lt;&lt;")).append(' ');
      for (int i = 1; i <= pages; i++)
        sb.append(i == page ? "<b>" + i + "</b>" : link(i, "" + i)).append(' ');
      if (page < pages)
        sb.append(link(page + 1, "&gt;&gt;"));
    }
    return sb.append("</font></td>\n").toString();
  }
}
