/*
 * Starts a real daemon process and controls it in two ways: through the TaskInfo object looked up
 * in the RMI registry, and through line commands on its socket. The effects are checked on the
 * queue folders, the ProbeScript log and the Tasktask, Taskjob and Tasksubjob tables that
 * writeInfo fills. Each test stops the daemon itself and checks that it ended; the @After method
 * acts only if a daemon was started and is still alive.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;

import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The running daemon controlled over RMI (EradTaskInfo) and its socket, as the pages and the ctrl script do. */
public class TaskdControlTest
{
  /**
   * Each test gets a fresh run folder here.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  private Daemon m_daemon;

  @After
  public void stopDaemon() throws Exception
  {
    // Runs even after a failed assertion, so no daemon process outlives its test.
    if (m_daemon != null)
      m_daemon.stop();
  }

  private String names(String parDir)
  {
    // "0100_<date>.J7.S0.T1.R0.class" becomes ".J7.S0.T1.R0.class"; only the 0100 priority is
    // stripped.
    return Arrays.toString(m_daemon.files(parDir)).replaceAll("0100_\\d{14}", "");
  }

  private String rows(String parSql) throws Exception
  {
    // The first column of each row, joined with spaces in the query's order.
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery(parSql);
    StringBuffer sb = new StringBuffer();
    while (rs.next())
      sb.append(rs.getString(1)).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void rmiChangesSuspendsSchedulesDeletesAndWritesInfo() throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    // Hold: no task may start; a retry is due in ten minutes
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/resources.cfg", "Hold=\"0\"\n");
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/taskd.cfg", "RETRY_SECONDS=\"600\"\n");
    String log = m_daemon.m_run + "/probe.log";
    // One date for all the names; its first eight digits come back as QDATE.
    String d = Taskd.addSecondsToNow(0);
    String probe = "mellevex.taskd.ProbeScript -R Hold -l " + log + " -n ";
    m_daemon.task("0100_" + d + ".J7.S0.T1.R0.class", "#1JNA=held\n" + probe + "t1");
    m_daemon.task("0100_" + d + ".J7.S1_a.T2.R0.class", probe + "t2");
    m_daemon.task("0100_" + d + ".J7.S1_b.T3.R0.class", probe + "t3");
    // J8 returns 1 and moves to .retry.
    m_daemon.task("0100_" + d + ".J8.S0.T1.R0.class", "mellevex.taskd.ProbeScript -r 1 -n r -l " + log);
    m_daemon.start();
    assertTrue(m_daemon.await(".scheduled", 3, 5000) && m_daemon.await(".retry", 1, 5000));
    // The TaskInfo object is looked up under EradTaskInfo on the registry port the tests share.
    TaskInfo ti = m_daemon.rmi();

    // relative priority of a task, a sub-job (with those derived from it), the job
    assertTrue(ti.changeRelPriority("J7", 4, "1_a", "2"));
    // Without a task ID, every task of sub-job 1_b gets 6, while T2 keeps the 4 it got through its
    // task ID.
    assertTrue(ti.changeRelPriority("J7", 6, "1_b", null));
    assertEquals("[.J7.S0.T1.R0.class, .J7.S1_a.T2.R4.class, .J7.S1_b.T3.R6.class]", names(".scheduled"));
    // A job-level change sets every task of J7 to 9, over the sub-job and task values.
    assertTrue(ti.changeRelPriority("J7", 9, null, null));
    assertEquals("[.J7.S0.T1.R9.class, .J7.S1_a.T2.R9.class, .J7.S1_b.T3.R9.class]", names(".scheduled"));
    assertEquals("9", ti.getRelPriority("J7"));

    // the tables of the pages
    String[] codes = { "1JID", "1SID", "1TID", "1QUE", "1RPR", "1SNO", "1JNA", "1DAT" };
    // With null filters, writeInfo fills the table with every task, J8 in Retry included.
    assertTrue(ti.writeInfo(codes, "Task", null, null));
    assertEquals("J7/0/1/Scheduled/9 J7/1_a/2/Scheduled/9 J7/1_b/3/Scheduled/9 J8/0/1/Retry/0",
                 rows("select concat_ws('/',JID,SID,TID,QUE,RPR) from Tasktask order by JID,TID"));
    // Filtered to Scheduled and J7, the job gives one row: its sub-jobs joined as "0; 1_a; 1_b",
    // the count 3, and the job name from T1's #1JNA line.
    assertTrue(ti.writeInfo(codes, "Job", "Scheduled", "J7"));
    assertEquals("J7/0; 1_a; 1_b/3/held/9/" + d.substring(0, 8),
                 rows("select concat_ws('/',JID,SID,SNO,JNA,RPR,QDATE) from Taskjob"));
    assertTrue(ti.writeInfo(codes, "Subjob", null, "J7"));
    assertEquals("0 1_a 1_b", rows("select SID from Tasksubjob order by SID"));

    // suspend and schedule again a sub-job
    assertTrue(ti.suspend("J7", "1_b", null));
    assertEquals("[.J7.S1_b.T3.R9.class]", names(".suspended"));
    assertTrue(ti.schedule("J7", "1_b", null));
    assertTrue(m_daemon.await(".suspended", 0, 1000) && m_daemon.await(".scheduled", 3, 5000));

    // delete a task: its cleanup runs
    assertTrue(ti.delete("J7", null, "1"));
    assertEquals("[.J7.S1_a.T2.R9.class, .J7.S1_b.T3.R9.class]", names(".scheduled"));
    assertTrue(Helper.readTextFile(log).contains("cleanup t1"));

    // schedule now the task in retry: it runs at once and asks for its second retry
    assertTrue(ti.schedule(m_daemon.files(".retry")[0]));
    assertTrue(m_daemon.await(".retry", 1, 5000));
    Thread.sleep(500);
    assertTrue(m_daemon.files(".retry")[0], m_daemon.files(".retry")[0].contains("_2.J8.S0.T1.R0"));

    // stopTaskd answers true, then the process ends, so @After finds it no longer alive.
    assertTrue(ti.stopTaskd());
    assertTrue(m_daemon.ended(10000));
  }

  @Test
  public void socketAnswersItsCommandsAndStops() throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/resources.cfg", "Hold=\"0\"\n");
    // R2 in the name is the task's starting relative priority; #PANM is its only job info line.
    m_daemon.task("0100_" + Taskd.addSecondsToNow(0) + ".J5.S0.T1.R2.class", "#PANM=Doe\nmellevex.taskd.ProbeScript -R Hold -n h");
    m_daemon.start();
    assertTrue(m_daemon.await(".scheduled", 1, 5000));
    // jobinfo answers with the job's info line as written in the file.
    assertEquals("#PANM=Doe", m_daemon.ask("jobinfo J5"));
    // relpriority sets J5 to 3, and relpriorityof reads the 3 back.
    assertEquals("true", m_daemon.ask("relpriority J5 3"));
    assertEquals("3", m_daemon.ask("relpriorityof J5"));
    // In suspend, the - takes the sub-job place, followed by task ID 1.
    assertEquals("true", m_daemon.ask("suspend J5 - 1"));
    assertEquals(1, m_daemon.files(".suspended").length);
    // delete takes the file name of the suspended task.
    assertEquals("true", m_daemon.ask("delete " + m_daemon.files(".suspended")[0]));
    assertEquals(0, m_daemon.files(".suspended").length);
    // A bad number and an unknown command each get a line starting with ERROR.
    assertTrue(m_daemon.ask("relpriority J5 x").startsWith("ERROR"));
    assertTrue(m_daemon.ask("start").startsWith("ERROR unknown command"));
    // stop answers OK before the process ends.
    assertEquals("OK", m_daemon.ask("stop"));
    assertTrue(m_daemon.ended(10000));
  }
}
