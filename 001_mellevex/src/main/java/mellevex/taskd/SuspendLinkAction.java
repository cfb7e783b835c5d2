package mellevex.taskd;

import mellevex.tables.LinkAction;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

import java.util.Set;

/**
 * The Suspend link of a row of the queue tables (TaskToolbox): for rows with a task that is neither running
 * nor suspended (queue status 1QUE; a job or sub-job row has the statuses of its tasks, separated by "; ").
 */
class SuspendLinkAction extends LinkAction
{
  SuspendLinkAction(TableDescriptor parTd, String parFrame, String parHref, String parImage, String parWidth,
                    String parHeight, String parAlt, String parTitle)
  {
    super(parTd, parFrame, parHref, parImage, parWidth, parHeight, parAlt, parTitle);
  }

  /** whether one of the row's statuses is not one of these */
  static boolean hasOtherStatus(Result parRow, String[] parStatuses)
  {
    // A row without a status counts as having another status, so the link is shown.
    String value = parRow.getValue("1QUE");
    if (value == null)
      return true;
    // An empty status splits into one empty status, which is in no list, so the result is true.
    // For example, "Running; Retry" with {"Running"} gives true.
    String[] statuses = value.split("; ");
    for (int i = 0; i < statuses.length; i++)
      if (!java.util.Arrays.asList(parStatuses).contains(statuses[i]))
        return true;
    return false;
  }

  /** whether one of the row's statuses is one of these */
  static boolean hasStatus(Result parRow, String[] parStatuses)
  {
    String value = parRow.getValue("1QUE");
    // A row without a status counts as matching, like in hasOtherStatus.
    if (value == null)
      return true;
    String[] statuses = value.split("; ");
    for (int i = 0; i < statuses.length; i++)
      if (java.util.Arrays.asList(parStatuses).contains(statuses[i]))
        return true;
    return false;
  }

  protected boolean isShown(Result parRow)
  {
    return hasOtherStatus(parRow, new String[] { "Running", "Suspended" });
  }

  public Set<String> getFields()
  {
    Set<String> fields = super.getFields();
    // isShown reads 1QUE, so the table has to fetch it even when the status is not one of the
    // shown columns.
    fields.add("1QUE");
    return fields;
  }
}
