package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.util.Arrays;
import java.util.List;

/** The top cell choosing the fields the table shows, from the fields of its field manager. */
public class FieldsTopCell extends TopCell
{
  private TableDescriptor m_td;
  private String m_title;
  private boolean m_hidden;

  /**
   * @param parTitle  the cell's title, null for "Fields"
   * @param parHidden whether its form is hidden until the title is clicked
   */
  public FieldsTopCell(TableDescriptor parTd, String parTitle, boolean parHidden)
  {
    m_td = parTd;
    m_title = (parTitle == null) ? "Fields" : parTitle;
    m_hidden = parHidden;
  }

  public String getHtml(IMSession parSession)
  {
    IMBaseFieldManager fm = m_td.getFieldManager();
    List<String> shown = Arrays.asList(m_td.getShownFields());
    String[] fields = fm.getFields();
    StringBuffer sb = new StringBuffer(formTag(m_td, "joinChecked(this, 'cFd', 'cFields')"));
    sb.append(m_td.getTableParams().getHiddenInputs(new String[] { "cFields", "cPage" }));
    sb.append("<input type=hidden name=\"cFields\" value=\"").append(String.join(",", shown)).append("\">\n");
    for (int i = 0; i < fields.length; i++)
      sb.append("<nobr><input type=checkbox name=\"cFd\" value=\"").append(fields[i]).append("\"")
        .append(shown.contains(fields[i]) ? " checked" : "").append(">").append(fm.getHeaderName(fields[i]))
        .append("</nobr><br>\n");
    sb.append("<input type=submit value=\"Apply\"></form>\n");
    return foldingCell(m_title, sb.toString(), m_hidden);
  }
}
