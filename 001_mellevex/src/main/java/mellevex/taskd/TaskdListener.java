package mellevex.taskd;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * The daemon's socket: a text protocol on 127.0.0.1:$TASKD_PORT for clients outside Java (the ctrl
 * script, task producers). Each line is a command, its words separated by blanks ("..." keeps blanks,
 * "-" stands for none); each gets a line back:
 *   ping                               OK
 *   stop                               OK (the daemon stops once its running tasks are over)
 *   suspend|schedule|delete JOB [SUBJOB [TASK]]      true/false
 *   schedule|delete FILENAME                         true/false (a task file name)
 *   relpriority JOB PRIORITY [SUBJOB [TASK]]         true/false
 *   jobinfo JOB                        #key=value#key=value...
 *   relpriorityof JOB                  the job's relative priority
 *   writeinfo Job|Subjob|Task STATUS CODE,CODE... [JOB]   true/false (see TaskInfo.writeInfo)
 * An unknown or wrong command gets "ERROR" and why.
 */
public class TaskdListener implements Runnable
{
  public void run()
  {
    ServerSocket server = null;
    try
    {
      int port = Integer.parseInt(IMEnvBase.getEnv("TASKD_PORT"));
      server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
      server.setSoTimeout(500);
      Helper.DEBUG("TaskdListener", "listening on 127.0.0.1:" + port);
      while (!Taskd.isStopped())
      {
        Socket socket;
        try
        {
          socket = server.accept();
        }
        catch (SocketTimeoutException e)
        {
          continue;
        }
        serve(socket);
      }
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("TaskdListener", Helper.throwable2String(e));
    }
    finally
    {
      try
      {
        if (server != null)
          server.close();
      }
      catch (IOException e)
      {
        Helper.ERRORLOG("TaskdListener", e.toString());
      }
    }
  }

  private void serve(Socket parSocket)
  {
    try
    {
      parSocket.setSoTimeout(10000);
      BufferedReader in = new BufferedReader(new InputStreamReader(parSocket.getInputStream(), "UTF-8"));
      PrintWriter out = new PrintWriter(new OutputStreamWriter(parSocket.getOutputStream(), "UTF-8"), true);
      String line;
      while ((line = in.readLine()) != null)
      {
        if (line.trim().length() == 0)
          continue;
        out.println(answer(line));
        if (Taskd.isStopped())
          break;
      }
    }
    catch (IOException e)
    {
      Helper.DEBUG("TaskdListener", e.toString());
    }
    finally
    {
      try
      {
        parSocket.close();
      }
      catch (IOException e)
      {
        Helper.DEBUG("TaskdListener", e.toString());
      }
    }
  }

  /** the answer to one command line */
  String answer(String parLine)
  {
    List<String> w = TaskObject.splitWords(parLine);
    String cmd = w.get(0);
    try
    {
      if ("ping".equals(cmd))
        return "OK";
      if ("stop".equals(cmd))
      {
        Taskd.stop();
        return "OK";
      }
      if (("schedule".equals(cmd) || "delete".equals(cmd)) && w.size() == 2 && w.get(1).indexOf('.') > -1)
        return "" + ("schedule".equals(cmd) ? Taskd.schedule(w.get(1)) : Taskd.delete(w.get(1)));
      if ("suspend".equals(cmd) || "schedule".equals(cmd) || "delete".equals(cmd))
      {
        String job = arg(w, 1);
        if (job == null)
          return "ERROR no job";
        if ("suspend".equals(cmd))
          return "" + Taskd.suspend(job, arg(w, 2), arg(w, 3));
        if ("schedule".equals(cmd))
          return "" + Taskd.schedule(job, arg(w, 2), arg(w, 3));
        return "" + Taskd.delete(job, arg(w, 2), arg(w, 3));
      }
      if ("relpriority".equals(cmd) && arg(w, 2) != null)
        return "" + Taskd.changeRelPriority(arg(w, 1), Integer.parseInt(arg(w, 2)), arg(w, 3), arg(w, 4));
      if ("jobinfo".equals(cmd) && arg(w, 1) != null)
        return Taskd.getJobInfo(arg(w, 1));
      if ("relpriorityof".equals(cmd) && arg(w, 1) != null)
        return Taskd.getRelPriority(arg(w, 1));
      if ("writeinfo".equals(cmd) && arg(w, 3) != null)
        return "" + Taskd.writeInfo(arg(w, 3).split(","), arg(w, 1), arg(w, 2), arg(w, 4));
      return "ERROR unknown command: " + parLine;
    }
    catch (Throwable t)
    {
      Helper.ERRORLOG("TaskdListener", parLine + ": " + Helper.throwable2String(t));
      return "ERROR " + t;
    }
  }

  /** the word at parIndex; null for none or "-" */
  private static String arg(List<String> parWords, int parIndex)
  {
    if (parIndex >= parWords.size() || "-".equals(parWords.get(parIndex)))
      return null;
    return parWords.get(parIndex);
  }
}
