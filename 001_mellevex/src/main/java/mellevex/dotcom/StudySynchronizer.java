package mellevex.dotcom;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.taskd.TaskObject;
import mellevex.taskd.Taskd;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Lock;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Brings the copies of a study on the other servers of the network (the DotcomDevices of its store state)
 * up to date after it changed here: a task of the task daemon per server and object, forwarding the
 * study's report object, which carries the edit (cases.ObjectForward -E), or every object of the study.
 */
public class StudySynchronizer
{
  /**
   * Queues the tasks: children of the running task when parContext is its IMScriptContext, else the tasks
   * of a new job. A network of one server holds no copies: nothing is queued.
   * @param parAllObjects every object of the study, else its report object only
   */
  public static void startTask(Object parContext, String parStudy, boolean parAllObjects)
  {
    if (parStudy == null)
      return;
    StoreState state = new StoreState(parStudy);
    String self;
    try
    {
      state.load();
      self = DotcomConfig.selfDevice().getId();
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("StudySynchronizer", parStudy + ": " + e.getMessage());
      return;
    }
    Vector<String> objects = new Vector<String>();
    String report = IMEnvBase.getEnv("PBREPORT_SOPCLASSPREFIX") + "." + parStudy;
    File dir = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, parStudy));
    String[] names = parAllObjects ? dir.list() : new String[] { report };
    for (int i=0; names != null && i<names.length; i++)
      if (new File(dir, names[i]).isFile())
        objects.add(names[i]);

    String job = "J" + Lock.generateID();
    int n = 0;
    String[] devices = state.getDotcomDevices();
    for (int i=0; i<devices.length; i++)
    {
      if (devices[i].equals(self))
        continue;
      for (String object : objects)
      {
        String command = "cases.ObjectForward -s " + parStudy + " -o " + object + " -H " + devices[i] + " -E";
        if (parContext instanceof IMScriptContext)
          ((IMScriptContext) parContext).createChildTask("FORWARD_OBJECT", command, "class");
        else
          queue(job, "" + (++n), "#1JNA=Synchronize " + parStudy + "\n" + command + "\n");
      }
    }
  }

  /** writes the task file beside the queue and moves it in at once (the daemon takes any file of the queue) */
  private static void queue(String parJob, String parTask, String parContent)
  {
    String priority = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/taskd.cfg", IMEnvBase.getEnv("TASKD_HOME") + "/taskd.cfg")
      .getProperty("PRIORITY_FORWARD_OBJECT", "100");
    String name = new TaskObject(null, Integer.parseInt(priority.trim()), Taskd.calcDayTimeStr(new GregorianCalendar()), "class",
                                 parJob, "0", 0, parTask, 0).generateFileName();
    File tmp = new File(IMEnvBase.getEnv("TMP"), "task." + name);
    Helper.writeTextFile(tmp.getPath(), parContent);
    try
    {
      if (!Helper.renameTo(tmp, new File(Taskd.TASKDIR, name)))
        Helper.ERRORLOG("StudySynchronizer", "can't queue " + name);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("StudySynchronizer", "can't queue " + name + ": " + e.getMessage());
    }
  }
}
