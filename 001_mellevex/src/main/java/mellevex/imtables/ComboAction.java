package mellevex.imtables;

import mellevex.imsession.IMSession;
import mellevex.tables.Action;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/**
 * The batch operations of a table on its checked rows, chosen in a select: each letter of the operations
 * string offers one: D delete, S suspend, E edit (the relative priority), R reschedule (schedule now). Choosing
 * one posts the table's form with cOp Batch<operation> (the page's JavaScript function Batch_(op)).
 */
public class ComboAction extends Action
{
  private static final String LETTERS = "DSER";
  private static final String[] OPS = { "BatchDelete", "BatchSuspend", "BatchEdit", "BatchReschedule" };
  private static final String[] NAMES = { "Delete", "Suspend", "Change Relative Priority", "Schedule Now" };

  private int m_width;
  private String m_ops;

  /** @param parTd the table (its form is posted); parWidth the select's width in characters */
  public ComboAction(TableDescriptor parTd, int parWidth, String parOps)
  {
    m_width = parWidth;
    m_ops = parOps;
  }

  public String getHtml(Result parRow, IMSession parSession)
  {
    StringBuffer sb = new StringBuffer("<select name=\"cBatchOp\" style=\"width:" + m_width + "em\""
      + " onchange=\"if (value != '') Batch_(value)\"><option value=\"\">Batch...");
    for (int i = 0; i < m_ops.length(); i++)
    {
      int op = LETTERS.indexOf(m_ops.charAt(i));
      if (op > -1)
        sb.append("<option value=\"").append(OPS[op]).append("\">").append(NAMES[op]);
    }
    return sb.append("</select>").toString();
  }
}
