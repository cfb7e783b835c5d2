package mellevex.taskd;

import mellevex.util.DrWatson;

import java.util.List;
import java.util.Properties;

/**
 * A task script: the class a "class" task names (cases.DcAutoForward, cases.ObjectForward ...).
 * The daemon makes one instance of each class (Taskd.getScript) and shares it between its threads,
 * so a script keeps the state of a task in the Properties its parseArguments fills.
 */
public abstract class IMScript
{
  /** reads the task's arguments into parProps; false if they are wrong */
  protected abstract boolean parseArguments(String[] parArgs, Properties parProps);

  /**
   * Runs the task. The result: 0 done (the file is deleted), below 0 failed (the file goes to the
   * failed queue), above 0 to be tried again later (the file goes to the retry queue).
   * @param parRetry how often the task was tried before
   * @param parContext the task's context: child tasks are created through it
   */
  protected abstract int runCommand(Properties parProps, int parRetry, IMScriptContext parContext);

  /** the resources the task needs a slot of (see ResourceManager) */
  protected abstract List<String> getResources(Properties parProps);

  /** releases what the task holds; run when it is done or deleted */
  protected abstract void cleanup(Properties parProps);

  /** what the script does, for the task tables */
  protected abstract String getDisplayName(Properties parProps);

  /** the task in one line, for the logs and the task tables */
  protected abstract String toPrintString(Properties parProps);

  /** the value of a column of the task tables (a field code: 1PST study, 1PPE peer ...): the property of that name */
  protected String getProperty(String parCode, Properties parProps)
  {
    return parProps.getProperty(parCode);
  }

  /** the alert to raise for the result of a run; none unless a script says so */
  protected DrWatson getWatsonMessage(Properties parProps, int parRetry, int parResult)
  {
    return null;
  }

  /**
   * Opens what a batch of tasks of this script shares (a connection), before the first of them runs;
   * results as runCommand. A script that shares nothing has nothing to open.
   */
  protected int batchOpen(Properties parProps, int parRetry)
  {
    return 0;
  }

  /** closes what batchOpen opened, after the last task of the batch (its result parResult) */
  protected boolean batchClose(Properties parProps, int parResult)
  {
    return true;
  }
}
