package mellevex.tables;

import mellevex.imsession.IMSession;

/**
 * The header of a column of checkboxes: a checkbox checking or unchecking all rows, and the actions on the
 * checked rows.
 */
public class BatchHeader
{
  private Action[] m_actions;

  public BatchHeader(Action[] parActions)
  {
    m_actions = parActions;
  }

  public String getHtml(IMSession parSession)
  {
    // The checkbox calls the page script checkAll with its own state to check or uncheck every row
    // of the form.
    StringBuffer sb = new StringBuffer("<nobr><input type=checkbox title=\"All\" onclick=\"checkAll(this.form, this.checked)\">");
    for (int i = 0; i < m_actions.length; i++)
      sb.append("&nbsp;").append(m_actions[i].getHtml(null, parSession));
    return sb.append("</nobr>").toString();
  }
}
