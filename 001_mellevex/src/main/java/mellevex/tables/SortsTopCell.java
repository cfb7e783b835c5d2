package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

/** The top cell choosing the fields the table is sorted by (as many as its sort depth), each up or down. */
public class SortsTopCell extends TopCell
{
  private TableDescriptor m_td;
  private String m_title;
  private boolean m_allFields;
  private boolean m_hidden;

  /**
   * @param parTitle     the cell's title, null for "Sort"
   * @param parAllFields whether the table may be sorted by all fields of the field manager, else by the fields shown
   * @param parHidden    whether its form is hidden until the title is clicked
   */
  public SortsTopCell(TableDescriptor parTd, String parTitle, boolean parAllFields, boolean parHidden)
  {
    m_td = parTd;
    m_title = (parTitle == null) ? "Sort" : parTitle;
    m_allFields = parAllFields;
    m_hidden = parHidden;
  }

  public String getHtml(IMSession parSession)
  {
    IMBaseFieldManager fm = m_td.getFieldManager();
    String[] fields = m_allFields ? fm.getFields() : m_td.getShownFields();
    String[] sorts = m_td.getTableParams().getSorts();
    StringBuffer sb = new StringBuffer(formTag(m_td, null));
    sb.append(m_td.getTableParams().getHiddenInputs(new String[] { "cSort", "cDesc", "cPage" }));
    for (int n = 0; n < m_td.getSortDepth(); n++)
    {
      String sort = (n < sorts.length) ? sorts[n] : "";
      boolean desc = sort.startsWith("-");
      String code = desc ? sort.substring(1) : sort;
      sb.append("<nobr>").append(n + 1).append(". <select name=\"cSort").append(n + 1).append("\"><option value=\"\">");
      for (int i = 0; i < fields.length; i++)
        sb.append("<option value=\"").append(fields[i]).append("\"").append(fields[i].equals(code) ? " selected" : "")
          .append(">").append(fm.getHeaderName(fields[i]));
      sb.append("</select><input type=checkbox name=\"cDesc").append(n + 1).append("\" value=\"1\"")
        .append(desc ? " checked" : "").append(">down</nobr><br>\n");
    }
    sb.append("<input type=submit value=\"Sort\"></form>\n");
    return foldingCell(m_title, sb.toString(), m_hidden);
  }
}
