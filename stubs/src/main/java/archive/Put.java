package archive;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the archive component's task script archive.Put (of $ARCHIVE_HOME), which the task daemon
 * runs for the archive task cases.DcAutoForward creates: "archive.Put -s STUDY -f FILE [-H HOST]".
 * It copies the study's object into the archive folder, $ARCHIVE_DIR/<study uid>/<file>, and gives back
 * the "archive" reference on the object when done.
 */
public class Put extends IMScript
{
  protected boolean parseArguments(String[] args, Properties p)
  {
    if (args == null)
      return false;
    GetOpt go = new GetOpt(args, "s:f:H:");
    String s;
    while ((s = go.getNextOption()) != null)
    {
      if ("s".equals(s))
        p.setProperty("study", go.getArgument());
      else if ("f".equals(s))
        p.setProperty("file", go.getArgument());
      else if ("H".equals(s))
        p.setProperty("hostid", go.getArgument());
    }
    return go.getError() == 0 && p.getProperty("study") != null && p.getProperty("file") != null;
  }

  protected int runCommand(Properties p, int retry, IMScriptContext ctx)
  {
    String uid = p.getProperty("study");
    String file = p.getProperty("file");
    File from = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, uid), file);
    if (!from.exists())
      return -1;
    File to = new File(IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + uid, file);
    to.getParentFile().mkdirs();
    try
    {
      Helper.copy(from, to);
      return 0;
    }
    catch (IOException e)
    {
      Helper.ERRORLOG("archive.Put", uid + "/" + file + ": " + e);
      return 1;
    }
  }

  protected List<String> getResources(Properties p)
  {
    List<String> l = new ArrayList<String>();
    l.add("System.Archive");
    return l;
  }

  protected void cleanup(Properties p)
  {
    ReferenceCounter.removeReference("OBJECTFILE", p.getProperty("study") + "/" + p.getProperty("file"), "archive");
  }

  protected String getDisplayName(Properties p)
  {
    return "Archive a DICOM object";
  }

  protected String toPrintString(Properties p)
  {
    return "Archiving " + p.getProperty("study") + "/" + p.getProperty("file");
  }
}
