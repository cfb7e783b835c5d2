/*
 * Joins the HTML of several actions into one cell that does not wrap, and reports the union of the
 * row fields they all read.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.HashSet;
import java.util.Set;

/** Several actions side by side in one cell. */
public class MultiAction extends Action
{
  private Action[] m_actions;

  /** the actions (the table's look, parProps, is the page's) */
  public MultiAction(TableProperties parProps, Action[] parActions)
  {
    m_actions = parActions;
  }

  public String getHtml(Result parRow, IMSession parSession)
  {
    StringBuffer sb = new StringBuffer("<nobr>");
    for (int i = 0; i < m_actions.length; i++)
    {
      String html = m_actions[i].getHtml(parRow, parSession);
      // Empty HTML is skipped; "<nobr>" is 6 characters, so "&nbsp;" goes only between two shown
      // actions, e.g. "", "A", "B" give "<nobr>A&nbsp;B</nobr>".
      if (html.length() > 0)
        sb.append(sb.length() > 6 ? "&nbsp;" : "").append(html);
    }
    return sb.append("</nobr>").toString();
  }

  public Set<String> getFields()
  {
    Set<String> fields = new HashSet<String>();
    for (int i = 0; i < m_actions.length; i++)
      fields.addAll(m_actions[i].getFields());
    return fields;
  }
}
