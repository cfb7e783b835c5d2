package mellevex.taskd;

import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/**
 * The Schedule Now link of a row of the queue tables (TaskToolbox): for rows with a task waiting for its retry,
 * failed or suspended.
 */
class ScheduleNowLinkAction extends SuspendLinkAction
{
  ScheduleNowLinkAction(TableDescriptor parTd, String parFrame, String parHref, String parImage, String parWidth,
                        String parHeight, String parAlt, String parTitle)
  {
    super(parTd, parFrame, parHref, parImage, parWidth, parHeight, parAlt, parTitle);
  }

  protected boolean isShown(Result parRow)
  {
    // Shown when at least one task has one of these statuses. A row without a status shows it too.
    return hasStatus(parRow, new String[] { "Retry", "Failed", "Suspended" });
  }
}
