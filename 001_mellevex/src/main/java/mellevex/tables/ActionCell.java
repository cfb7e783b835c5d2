package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.HashSet;
import java.util.Set;

/** The cell of a column of actions: the actions for the row, one after the other. */
public class ActionCell
{
  private Action[] m_actions;

  /** @param parFrame the frame of the page (the links open in the frames their actions name) */
  public ActionCell(String parFrame, Action[] parActions)
  {
    m_actions = parActions;
  }

  public String getHtml(Result parRow, IMSession parSession)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < m_actions.length; i++)
      sb.append(m_actions[i].getHtml(parRow, parSession));
    return sb.toString();
  }

  public Set<String> getFields()
  {
    Set<String> fields = new HashSet<String>();
    for (int i = 0; i < m_actions.length; i++)
      fields.addAll(m_actions[i].getFields());
    return fields;
  }
}
