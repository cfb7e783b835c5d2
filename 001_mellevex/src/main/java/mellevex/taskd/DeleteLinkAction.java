package mellevex.taskd;

import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;

/** The Delete link of a row of the queue tables (TaskToolbox): for rows with a task that isn't running. */
class DeleteLinkAction extends SuspendLinkAction
{
  DeleteLinkAction(TableDescriptor parTd, String parFrame, String parHref, String parImage, String parWidth,
                   String parHeight, String parAlt, String parTitle)
  {
    super(parTd, parFrame, parHref, parImage, parWidth, parHeight, parAlt, parTitle);
  }

  protected boolean isShown(Result parRow)
  {
    // Shown unless every task of the row is running, e.g. "Running; Retry" still shows Delete.
    return hasOtherStatus(parRow, new String[] { "Running" });
  }
}
