package mellevex.taskd;

/** Runs a task in the test's thread as a TaskThread of the daemon runs it. */
public class TaskRunner
{
  public static int run(TaskObject parTask, String parDir) throws Exception
  {
    // Same order as a TaskThread: command from the file, then script name and arguments, then the
    // run. Returns the script's result.
    parTask.generateCommandFromFile(parDir);
    parTask.generateScriptNameAndArgumentsFromCommand();
    return new TaskThread(parTask).runTask(parTask);
  }
}
