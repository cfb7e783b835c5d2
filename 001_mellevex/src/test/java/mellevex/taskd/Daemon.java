package mellevex.taskd;

import com.hs.erad.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.util.concurrent.TimeUnit;

/**
 * The task daemon for a test, as its start script runs it: java -DTaskd=true mellevex.taskd.Taskd in a
 * process of its own, with a run folder of its own (setup/make-run.sh), the RMI registry port of the tests
 * (else a free one) and a free port for its socket; stopped through its socket.
 */
class Daemon
{
  final File m_run;
  final int m_rmiPort;
  final int m_port;
  private Process m_process;

  Daemon(File parRun) throws Exception
  {
    m_run = parRun;
    // the port of the tests' settings (surefire sets mellevex.rmiport: the pages ask the daemon there)
    m_rmiPort = Integer.getInteger("mellevex.rmiport", freePort());
    m_port = freePort();
    Process mk = new ProcessBuilder("sh", "setup/make-run.sh", parRun.getPath()).inheritIO().start();
    if (mk.waitFor() != 0)
      throw new Exception("make-run.sh failed");
  }

  /**
   * A port the system hands out for port 0, closed again at once so the daemon can bind it.
   */
  private static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  String queue()
  {
    return m_run + "/var/taskd/queue";
  }

  /** writes a task file into the queue, as a producer does (written beside, then moved in) */
  void task(String parName, String parContent) throws Exception
  {
    File tmp = new File(m_run, "var/tmp/" + parName);
    Helper.writeTextFile(tmp.getPath(), parContent + "\n");
    // renameTo reports failure by returning false, not by throwing. Both paths lie inside the run
    // folder, so the daemon only ever sees the complete file.
    if (!tmp.renameTo(new File(queue(), parName)))
      throw new Exception("can't queue " + parName);
  }

  void start() throws Exception
  {
    // Same JVM and class path as the test, so ProbeScript and the test classes load in the daemon.
    // Output and errors both go to var/log/taskd.out.
    m_process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DTaskd=true",
      "-Dmellevex.run=" + m_run, "-Dmellevex.db=" + System.getProperty("mellevex.db"), "-Dmellevex.rmiport=" + m_rmiPort,
      "-Dmellevex.taskdport=" + m_port, "-cp", System.getProperty("java.class.path"), "mellevex.taskd.Taskd")
      .redirectErrorStream(true).redirectOutput(new File(m_run, "var/log/taskd.out")).start();
    // Sleeps only when the connection fails, so up to about 10 s (100 x 100 ms) while the socket
    // isn't open yet.
    for (int i = 0; i < 100; i++)
    {
      try
      {
        if ("OK".equals(ask("ping")))
          return;
      }
      catch (Exception e)
      {
        Thread.sleep(100);
      }
    }
    throw new Exception("the daemon doesn't answer");
  }

  /** a command to the daemon's socket (TaskdListener), its answer */
  String ask(String parCommand) throws Exception
  {
    Socket s = new Socket("127.0.0.1", m_port);
    try
    {
      // A hung daemon makes the call fail after 20 s instead of blocking the test.
      s.setSoTimeout(20000);
      new PrintWriter(s.getOutputStream(), true).println(parCommand);
      // Reads one line; null if the daemon closes without answering.
      return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
    }
    finally
    {
      s.close();
    }
  }

  TaskInfo rmi() throws Exception
  {
    // Looked up in the registry on m_rmiPort, the port start() passes to the daemon.
    return (TaskInfo) LocateRegistry.getRegistry("127.0.0.1", m_rmiPort).lookup("EradTaskInfo");
  }

  /** the files of a queue directory ("" the queue itself, ".retry" ...) */
  String[] files(String parDir)
  {
    String[] names = Helper.getFileNamesNotDirectories(queue() + "/" + parDir);
    // A missing directory counts as empty, so awaiting 0 files succeeds on it.
    return names == null ? new String[0] : names;
  }

  /** waits until the directory holds that many files */
  boolean await(String parDir, int parCount, long parMillis) throws Exception
  {
    long end = System.currentTimeMillis() + parMillis;
    // Waits for exactly parCount. A count held for less than one 100 ms poll may be missed.
    while (files(parDir).length != parCount)
    {
      if (System.currentTimeMillis() > end)
        return false;
      Thread.sleep(100);
    }
    return true;
  }

  /** whether the daemon ended within the time */
  boolean ended(long parMillis) throws Exception
  {
    return m_process.waitFor(parMillis, TimeUnit.MILLISECONDS);
  }

  /** stops the daemon through its socket; kills it if that fails */
  void stop() throws Exception
  {
    // Never started or already ended: nothing to stop.
    if (m_process == null || !m_process.isAlive())
      return;
    try
    {
      ask("stop");
    }
    catch (Exception e)
    {
      // it is killed below
    }
    // 15 s for a clean end after "stop", then a kill and a wait for the process to go.
    if (!ended(15000))
      m_process.destroyForcibly().waitFor();
  }
}
