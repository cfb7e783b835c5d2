package mellevex.taskd;

import static org.junit.Assert.*;

import com.hs.erad.Helper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The daemon's queue, run as its start runs it: results of the tasks, resource limits and priorities. */
public class TaskdQueueTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private Daemon m_daemon;

  @After
  public void stopDaemon() throws Exception
  {
    if (m_daemon != null)
      m_daemon.stop();
  }

  private String now()
  {
    // This gives the 14-digit time of now, so every task written with it is due at once.
    return Taskd.addSecondsToNow(0);
  }

  @Test
  public void doneDeletedRetryRunsAgainFailedMoved() throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    // A one-second retry lets the retried task run again within the test's waits.
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/taskd.cfg", "RETRY_SECONDS=\"1\"\n");
    String log = m_daemon.m_run + "/probe.log";
    String flag = m_daemon.m_run + "/flag";
    // The tasks are written after start, so the daemon has to pick up new files in its queue.
    m_daemon.start();
    m_daemon.task("0100_" + now() + ".J1.S0.T1.R0.class", "#1JNA=ok\nmellevex.taskd.ProbeScript -n ok -l " + log);
    m_daemon.task("0100_" + now() + ".J2.S0.T1.R0.class", "mellevex.taskd.ProbeScript -n again -f " + flag + " -l " + log);
    // A negative result moves the task to .failed, and its cleanup never runs (see the check on
    // "cleanup bad").
    m_daemon.task("0100_" + now() + ".J3.S0.T1.R0.class", "mellevex.taskd.ProbeScript -n bad -r -1 -l " + log);

    assertTrue(m_daemon.await(".failed", 1, 10000));
    assertTrue(m_daemon.files(".failed")[0].endsWith(".J3.S0.T1.R0.class"));
    // the retry: renamed with its count and due time, then run again and done
    assertTrue(new java.io.File(flag).exists());
    // The queue root, .retry and .scheduled must all be empty, which means every task has left
    // them.
    assertTrue(m_daemon.await("", 0, 5000) && m_daemon.await(".retry", 0, 10000) && m_daemon.await(".scheduled", 0, 5000));
    String runs = Helper.readTextFile(log);
    assertTrue(runs, runs.contains("start ok") && runs.contains("cleanup ok") && !runs.contains("cleanup bad"));
    // The count of "end again" is the number of split parts minus one. The task runs twice but is
    // cleaned up once, after its last run.
    assertEquals(runs, 2, runs.split("end again").length - 1);
    assertEquals(1, runs.split("cleanup again").length - 1);
  }

  // files whose names are no task's (too short; the date alone) first in the queue: moved to the failed ones, the
  // task after them runs
  @Test
  public void fileOfNoTaskNameIsFailedTheOthersRun() throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    String log = m_daemon.m_run + "/probe.log";
    String d = now();
    m_daemon.task("0001_bad", "junk");
    m_daemon.task("0050_" + d, "junk");
    m_daemon.task("0100_" + d + ".J1.S0.T1.R0.class", "mellevex.taskd.ProbeScript -n ok -l " + log);
    m_daemon.start();

    assertTrue(m_daemon.await("", 0, 5000) && m_daemon.await(".scheduled", 0, 5000));
    // The failed names come back sorted, and they keep their full names because they carry no time
    // part to strip.
    assertEquals("[0001_bad, 0050_" + d + "]", Arrays.toString(m_daemon.files(".failed")));
    assertTrue(Helper.readTextFile(log).contains("end ok"));
  }

  @Test
  public void limitHoldsAndPrioritiesOrderTheWaitingTasks() throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    // With a limit of 1, only one task at a time may hold Probe or anything in its tree (Probe.A,
    // Probe.B).
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/resources.cfg", "Probe=\"1\"\n");
    String log = m_daemon.m_run + "/probe.log";
    String d = now();
    String probe = "mellevex.taskd.ProbeScript -s 600 -l " + log + " -n ";
    // first runs, the others wait for Probe: in the tree of Probe.A or Probe.B
    m_daemon.task("0100_" + d + ".J1.S0.T1.R0.class", probe + "first -R Probe.A");
    m_daemon.task("0300_" + d + ".J1.S0.T2.R0.class", probe + "p300 -R Probe.A");
    m_daemon.task("0250_" + d + ".J1.S0.T3.R0.class", probe + "p250 -R Probe.B");
    m_daemon.task("0400_" + d + ".J1.S0.T4.R200.class", probe + "p400r200 -R Probe.B");
    m_daemon.start();
    // The pause lets "first" take Probe and the others start waiting before p150 arrives.
    Thread.sleep(300);
    // comes while the others wait, before them all
    m_daemon.task("0150_" + d + ".J1.S0.T5.R0.class", probe + "p150 -R Probe.A");
    assertTrue(m_daemon.await("", 0, 2000) && m_daemon.await(".scheduled", 0, 8000));
    // R200 moves the 0400 task ahead of 0250 and 0300, but not ahead of 0150.
    assertEquals("start first\nend first\nstart p150\nend p150\nstart p400r200\nend p400r200\n"
                 + "start p250\nend p250\nstart p300\nend p300\n",
                 Helper.readTextFile(log).replaceAll("cleanup \\w+\n", ""));
  }
}
