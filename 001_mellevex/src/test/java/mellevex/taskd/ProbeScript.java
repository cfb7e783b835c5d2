package mellevex.taskd;

import com.hs.erad.Helper;
import mellevex.util.GetOpt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A task script for the tests: "mellevex.taskd.ProbeScript -n NAME [-r RESULT] [-f FLAGFILE] [-s MILLIS]
 * [-R RESOURCE]... [-l LOGFILE] [-S|-D TASKFILE]": logs "start NAME"/"end NAME" to LOGFILE, sleeps, returns
 * RESULT (with -f: 1 while FLAGFILE is missing, creating it); its cleanup logs "cleanup NAME". -S/-D schedules or
 * deletes the task of TASKFILE from inside the daemon (TaskToolbox.scheduleVMIndependent/deleteVMIndependent) and
 * logs "schedule|delete RESULT NAME".
 */
public class ProbeScript extends IMScript
{
  /**
   * Options may repeat. Every -R is collected, space-separated; any other option keeps its last
   * value. Fails on any GetOpt error.
   */
  protected boolean parseArguments(String[] parArgs, Properties parProps)
  {
    GetOpt go = new GetOpt(parArgs, "n:r:f:s:R:l:S:D:");
    String opt;
    StringBuffer res = new StringBuffer();
    while ((opt = go.getNextOption()) != null)
    {
      if ("R".equals(opt))
        res.append(go.getArgument()).append(' ');
      else
        parProps.setProperty(opt, go.getArgument());
    }
    // "R" is always set ("" without -R), so getResources needs no null check.
    parProps.setProperty("R", res.toString().trim());
    return go.getError() == 0;
  }

  private static void log(Properties parProps, String parWhat)
  {
    // Without -l nothing is logged. The lock keeps lines from tasks running in parallel threads of
    // one daemon from interleaving.
    if (parProps.getProperty("l") != null)
      synchronized (ProbeScript.class)
      {
        Helper.appendTextFile(parProps.getProperty("l"), parWhat + " " + parProps.getProperty("n"));
      }
  }

  protected int runCommand(Properties parProps, int parRetry, IMScriptContext parContext)
  {
    log(parProps, "start");
    try
    {
      Thread.sleep(Long.parseLong(parProps.getProperty("s", "0")));
    }
    catch (InterruptedException e)
    {
      // Interrupted: returns 1 without logging "end".
      return 1;
    }
    log(parProps, "end");
    try
    {
      if (parProps.getProperty("S") != null)
        log(parProps, "schedule " + TaskToolbox.scheduleVMIndependent(parProps.getProperty("S")));
      if (parProps.getProperty("D") != null)
        log(parProps, "delete " + TaskToolbox.deleteVMIndependent(parProps.getProperty("D")));
    }
    catch (Throwable t)
    {
      log(parProps, "error " + t);
    }
    String flag = parProps.getProperty("f");
    // -f takes precedence over -r. The first run creates FLAGFILE and fails with 1; the retry
    // finds it and returns 0.
    if (flag != null)
    {
      if (new File(flag).exists())
        return 0;
      Helper.writeTextFile(flag, "x");
      return 1;
    }
    return Integer.parseInt(parProps.getProperty("r", "0"));
  }

  protected List<String> getResources(Properties parProps)
  {
    List<String> list = new ArrayList<String>();
    for (String r : parProps.getProperty("R", "").split(" "))
      if (r.length() > 0)
        list.add(r);
    return list;
  }

  protected void cleanup(Properties parProps)
  {
    log(parProps, "cleanup");
  }

  protected String getDisplayName(Properties parProps)
  {
    return "Probe";
  }

  protected String toPrintString(Properties parProps)
  {
    return "probe " + parProps.getProperty("n");
  }
}
