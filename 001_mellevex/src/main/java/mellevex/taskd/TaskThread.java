package mellevex.taskd;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DrWatson;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.IMProperties;
import mellevex.util.RunCommandResult;

import java.util.Properties;

/**
 * A worker of the daemon: runs its task, hands the result to Taskd.getNewObjectForTask and runs the
 * next task that gives it back, until there is none. The tasks of an IMNetScript it runs one after
 * the other for the same peer share a batch (one connection); any other task is a batch of its own.
 */
public class TaskThread implements Runnable
{
  private String m_name;
  private volatile TaskObject m_taskObj;

  // the open batch
  private String m_batchKey = null;
  private IMScript m_batchScript = null;
  private Properties m_batchProps = null;

  public TaskThread(TaskObject parFirst)
  {
    m_taskObj = parFirst;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String parName)
  {
    m_name = parName;
  }

  /** the task running now, null if none */
  public TaskObject getTaskObj()
  {
    return m_taskObj;
  }

  /** the settings of the daemon: $CONF/taskd.cfg over $TASKD_HOME/taskd.cfg */
  static IMProperties getTaskdConfig()
  {
    return new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/taskd.cfg",
                                     IMEnvBase.getEnv("TASKD_HOME") + "/taskd.cfg").getProperties();
  }

  public void run()
  {
    try
    {
      while (m_taskObj != null)
      {
        TaskObject obj = m_taskObj;
        int rc = runTask(obj);
        int retrySec = 60;
        try
        {
          retrySec = Integer.parseInt(getTaskdConfig().getProperty("RETRY_SECONDS", "60").trim());
        }
        catch (NumberFormatException e)
        {
          Helper.ERRORLOG("TaskThread", "RETRY_SECONDS of taskd.cfg is not a number");
        }
        TaskObject next = null;
        try
        {
          next = Taskd.getNewObjectForTask(obj, rc, retrySec);
        }
        catch (Throwable t)
        {
          Helper.ERRORLOG("TaskThread " + m_name, "result " + rc + " of " + obj.getActFileName() + ": " + Helper.throwable2String(t));
        }
        m_taskObj = next;
      }
    }
    finally
    {
      closeBatch(0);
      Taskd.removeThread(m_name);
    }
  }

  /**
   * Runs one task: a script task through its IMScript (in the batch it belongs to), a shell task by
   * /bin/sh. A shell task's exit status 0 is done, 1 to 63 to be tried again, any other failed.
   * @return the result (see IMScript.runCommand)
   */
  int runTask(TaskObject parObj)
  {
    int rc;
    if (!"class".equals(parObj.getType()))
    {
      RunCommandResult res = Helper.runCommandEx(new String[] { "/bin/sh", "-c", parObj.getCommand() },
                                                 new String[] { "HOME=" + IMEnvBase.getEnv("HOME") });
      rc = res.getExitCode();
      if (rc < 0 || rc > 63)
        rc = -1;
      Helper.DEBUG("TaskThread " + m_name, "shell task " + parObj.getActFileName() + " exit " + res.getExitCode() + " " + res.getError());
      return rc;
    }

    IMScript script = null;
    Properties props = new Properties();
    try
    {
      script = Taskd.getScript(parObj.getScriptName());
      if (!script.parseArguments(parObj.getArgs(), props))
      {
        Helper.ERRORLOG("TaskThread " + m_name, "bad arguments: " + parObj.getCommand());
        rc = -1;
      }
      else
      {
        String key = batchKey(script, props, parObj);
        if (m_batchKey != null && !m_batchKey.equals(key))
          closeBatch(0);
        rc = 0;
        if (m_batchKey == null)
        {
          rc = script.batchOpen(props, parObj.getRetry());
          if (rc == 0)
          {
            m_batchKey = key;
            m_batchScript = script;
            m_batchProps = props;
          }
        }
        if (rc == 0)
          rc = script.runCommand(props, parObj.getRetry(), new IMScriptContext(parObj));
        // a batch is kept only for the next task of the same peer, and only while its tasks succeed
        if (rc != 0 || !(script instanceof IMNetScript))
          closeBatch(rc);
      }
    }
    catch (Throwable t)
    {
      Helper.ERRORLOG("TaskThread " + m_name, parObj.getActFileName() + ": " + Helper.throwable2String(t));
      closeBatch(-1);
      rc = -1;
    }

    if (script != null)
    {
      try
      {
        DrWatson watson = script.getWatsonMessage(props, parObj.getRetry(), rc);
        if (watson != null)
          watson.report();
        if (rc == 0)
          script.cleanup(props);
      }
      catch (Throwable t)
      {
        Helper.ERRORLOG("TaskThread " + m_name, parObj.getActFileName() + ": " + Helper.throwable2String(t));
      }
    }
    Helper.DEBUG("TaskThread " + m_name, parObj.getActFileName() + " result " + rc);
    return rc;
  }

  /** a net script's batch: its peer and its "Batch." resource; any other task has a batch of its own */
  private String batchKey(IMScript parScript, Properties parProps, TaskObject parObj)
  {
    if (!(parScript instanceof IMNetScript))
      return parObj.getActFileName();
    StringBuffer sb = new StringBuffer(parScript.getClass().getName() + " " + ((IMNetScript) parScript).getPeer(parProps));
    for (String name : parObj.getResourceNames())
    {
      if (name.startsWith("Batch."))
        sb.append(" ").append(name);
    }
    return sb.toString();
  }

  private void closeBatch(int parResult)
  {
    if (m_batchKey == null)
      return;
    try
    {
      m_batchScript.batchClose(m_batchProps, parResult);
    }
    catch (Throwable t)
    {
      Helper.ERRORLOG("TaskThread " + m_name, "batchClose: " + Helper.throwable2String(t));
    }
    m_batchKey = null;
    m_batchScript = null;
    m_batchProps = null;
  }
}
