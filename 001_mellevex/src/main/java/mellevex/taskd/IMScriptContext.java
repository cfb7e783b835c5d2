package mellevex.taskd;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * What a running task may do besides its work: create child tasks of its job in the queue.
 */
public class IMScriptContext
{
  private static long s_lastTaskID = System.currentTimeMillis();

  private TaskObject m_task;

  public IMScriptContext(TaskObject parTask)
  {
    m_task = parTask;
  }

  /** the job of the running task */
  public String getJobId()
  {
    return m_task.getJobID();
  }

  public boolean createChildTask(String parTaskType, String parCommand, String parType)
  {
    return createChildTask(parTaskType, parCommand, parType, null);
  }

  /**
   * Writes a new task file into the queue: a task of the same job and sub-job (a new task id), with the
   * running task's relative priority and job data. Its base priority is PRIORITY_<parTaskType> of the
   * taskd.cfg settings (else PRIORITY_DEFAULT), plus the value of parDeltaKey there if given.
   * @param parType "class" for a script class, "sh" for a shell script
   * @return false if the file could not be written
   */
  public boolean createChildTask(String parTaskType, String parCommand, String parType, String parDeltaKey)
  {
    IMProperties conf = TaskThread.getTaskdConfig();
    int priority = parseInt(conf.getProperty("PRIORITY_" + parTaskType, conf.getProperty("PRIORITY_DEFAULT")), 100);
    if (parDeltaKey != null)
      priority += parseInt(conf.getProperty(parDeltaKey), 0);
    priority = Math.max(0, Math.min(9999, priority));

    String taskID;
    synchronized (IMScriptContext.class)
    {
      taskID = Long.toString(++s_lastTaskID, 36);
    }
    if (m_task.getTaskID().length() > 0)
      taskID = m_task.getTaskID() + "_" + taskID;
    TaskObject child = new TaskObject(null, priority, Taskd.calcDayTimeStr(new GregorianCalendar()), parType,
                                      m_task.getJobID(), m_task.getSubjobID(), m_task.getRelPriority(), taskID, 0);
    String name = child.generateFileName();

    StringBuffer sb = new StringBuffer();
    Enumeration keys = m_task.getJobInfo().propertyNames();
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      sb.append("#").append(key).append("=").append(m_task.getJobInfo().getProperty(key)).append("\n");
    }
    sb.append(parCommand).append("\n");

    // written beside the queue and moved in at once: the daemon takes any file of the queue
    File tmp = new File(IMEnvBase.getEnv("TMP"), "task." + name);
    try
    {
      Helper.writeTextFile(tmp.getPath(), sb.toString());
      if (tmp.exists() && Helper.renameTo(tmp, new File(Taskd.TASKDIR, name)))
      {
        Helper.DEBUG("IMScriptContext", "child task " + name + ": " + parCommand);
        return true;
      }
    }
    catch (IOException e)
    {
      Helper.ERRORLOG("IMScriptContext.createChildTask", Helper.throwable2String(e));
    }
    Helper.ERRORLOG("IMScriptContext.createChildTask", "can't write the task " + name + ": " + parCommand);
    return false;
  }

  private static int parseInt(String parValue, int parDefault)
  {
    try
    {
      return Integer.parseInt(parValue.trim());
    }
    catch (Exception e)
    {
      return parDefault;
    }
  }
}
