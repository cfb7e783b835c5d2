/*
 * Drives the queue pages of TaskToolbox against a real daemon process. Most tests start a Daemon
 * in their own run folder with a resources file and ProbeScript tasks; Hold="0" keeps tasks
 * waiting in .scheduled. They then call TaskToolbox.createTablePage through page() with a
 * MockHttpServletRequest and check the HTML, the queue folders or the probe log. rows() and
 * queue() reduce the HTML and the file names to short strings for comparison. The @After method
 * stops any daemon and resets the site tables.cfg that one test writes. The last test starts no
 * daemon and checks the page's warning.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** The queue pages (jobs, sub-jobs, tasks) of TaskToolbox against a running daemon. */
public class TaskToolboxTest
{
  /**
   * The daemon's run folder is made here, so each test has its own queue and log.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Stays null when a test starts no daemon, so stop() checks for null.
   */
  private Daemon m_daemon;
  /**
   * ProbeScript appends its start, end and cleanup lines to this file.
   */
  private String m_log;
  /**
   * JUnit builds a new instance for each test, so this is one timestamp for all task names of that
   * test; queue() strips it from the names again.
   */
  private String m_date = Taskd.addSecondsToNow(0);
  /**
   * Written by one test to set a page size of 3, and reset in stop().
   */
  private String m_siteTables = IMEnvBase.getEnv("CONF") + "/tables.cfg";

  @After
  public void stop() throws Exception
  {
    // @After runs inside the TemporaryFolder rule, so the daemon is stopped while its run folder
    // still exists.
    if (m_daemon != null)
      m_daemon.stop();
    // Reset here as well, in case a test fails before resetting it itself.
    Helper.writeTextFile(m_siteTables, null);
  }

  /** a daemon with these site resources, the tasks "PPPP.JOB.SSUB.TTASK.RREL ARGS" (ProbeScript named by the task) */
  private void daemon(String parResources, String... parTasks) throws Exception
  {
    m_daemon = new Daemon(m_tmp.newFolder("run"));
    m_log = m_daemon.m_run + "/probe.log";
    // The resources and a 600-second retry delay are written before the tasks are queued and the
    // daemon is started; the delay keeps a failed task in .retry for the whole test.
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/resources.cfg", parResources);
    Helper.writeTextFile(m_daemon.m_run + "/var/conf/taskd.cfg", "RETRY_SECONDS=\"600\"\n");
    for (String task : parTasks)
    {
      // For "0100.J1.S1_a.T2.R0 -R Hold": p[1] holds ProbeScript's arguments, id[0] is "0100" and
      // id[1] is "J1.S1_a.T2.R0".
      String[] p = task.split(" ", 2);
      String[] id = p[0].split("\\.", 2);
      // That spec gives the file 0100_<date>.J1.S1_a.T2.R0.class. Its job name is "job J1", from
      // the first two characters of id[1], and -n is "J1.S1_a.T2", with the R part cut off, which
      // is the name ProbeScript logs.
      m_daemon.task(id[0] + "_" + m_date + "." + id[1] + ".class",
                    "#1JNA=job " + id[1].substring(0, 2) + "\n#PANM=Doe^John\nmellevex.taskd.ProbeScript -l " + m_log
                    + " -n " + id[1].replaceAll("\\.R.*", "") + " " + p[1]);
    }
    // start() returns once the daemon answers ping; the tests then still wait on the queue folders
    // before checking anything.
    m_daemon.start();
  }

  /** the HTML of a queue page (TYPE Job|Subjob|Task) for the request's parameters, as the server calls it */
  static String page(String parType, String... parParams) throws Exception
  {
    // The array holds triples of type, page URL and title: "Subjob" is found at index 3, so
    // indexes 4 and 5 give /imadmin/subjobs.jsp and "Sub-jobs".
    String[] urls = { "Job", "/imadmin/jobs.jsp", "Jobs", "Subjob", "/imadmin/subjobs.jsp", "Sub-jobs", "Task",
                      "/imadmin/tasksnew.jsp", "Tasks" };
    int t = Arrays.asList(urls).indexOf(parType);
    MockHttpServletRequest request = new MockHttpServletRequest("POST", urls[t + 1]);
    // Parameters come as name/value pairs, and a trailing name without a value is ignored; a
    // repeated name such as cGr adds one more value.
    for (int i = 0; i + 1 < parParams.length; i += 2)
      request.addParameter(parParams[i], parParams[i + 1]);
    // The IMSession fields the page uses are filled in here, with an admin login.
    IMSession session = new IMSession();
    session.request = request;
    session.response = new MockHttpServletResponse();
    session.imRequest = new IMRequest(request);
    StringWriter html = new StringWriter();
    session.out = new MockJspWriter(html);
    session.sessionVariables = new Properties();
    session.tabbean = new TabBean();
    session.regID = "admin";
    session.regRights = "A";
    TaskToolbox.createTablePage(session, parType, urls[t + 1], urls[t + 2], 0, null);
    // Flushed so that the StringWriter holds the whole page before the pattern is matched.
    session.out.flush();
    // The first call carries neither cOp nor cContext, so it gets a page that links to cContext=N.
    // The recursive call asks for that context; because it now has cContext, it does not recurse
    // again.
    Matcher m = Pattern.compile("cContext=([0-9.]+)\"").matcher(html.toString());
    // the page sends itself its parameters in a context first
    if (request.getParameter("cOp") == null && request.getParameter("cContext") == null && m.find())
      return page(parType, "cContext", m.group(1));
    return html.toString();
  }

  /** the values of the table's rows, "v/v/v" a row */
  static String rows(String parHtml)
  {
    StringBuffer sb = new StringBuffer();
    // A row is a TR whose first cell is a nowrap cell, and that cell is skipped. The other cells
    // are joined with / and their tags removed, so "<TR><TD
    // nowrap>x</TD><TD>J1</TD><TD>0</TD></TR>" gives "J1/0". Because . does not match a line
    // break, each row must be on one line.
    Matcher row = Pattern.compile("<TR[^>]*><TD nowrap>.*?</TD>(.*)</TR>").matcher(parHtml);
    while (row.find())
      sb.append(sb.length() > 0 ? " " : "").append(row.group(1).replaceAll("</TD><TD>", "/").replaceAll("<[^>]*>", ""));
    return sb.toString();
  }

  private String queue(String parDir)
  {
    // "0100_<date>.J1.S0.T2.R0.class" becomes "J1.S0.T2.R0". A retry suffix _N is removed too, but
    // only next to the test's own date.
    return Arrays.toString(m_daemon.files(parDir)).replaceAll("\\d{4}_" + m_date + "(_\\d)?.", "").replace(".class", "");
  }

  @Test
  public void tablesShowTheDaemonsRowsWithFieldsFiltersSortsAndPages() throws Exception
  {
    // J1's two tasks and J2 wait on Hold; J3 returns 1 and stays in .retry for the 600 seconds.
    daemon("Hold=\"0\"\n", "0100.J1.S0.T1.R0 -R Hold", "0100.J1.S1_a.T2.R0 -R Hold", "0200.J2.S0.T1.R0 -R Hold",
           "0300.J3.S0.T1.R0 -r 1");
    assertTrue(m_daemon.await(".retry", 1, 5000) && m_daemon.await(".scheduled", 3, 5000));
    // With a page size of 3, the four tasks fill two pages.
    Helper.writeTextFile(m_siteTables, "PageSize=\"3\"\n");
    // The sort is by priority descending, then by task ID, so J1's T1 comes before its T2.
    String[] tasks = { "cFields", "1JID,1SID,1TID,1QUE,1PRI", "cSort1", "1PRI", "cDesc1", "1", "cSort2", "1TID" };
    String html = page("Task", tasks);
    assertEquals("J3/0/1/Retry/300 J2/0/1/Scheduled/200 J1/0/1/Scheduled/100", rows(html));
    assertTrue(html.contains("Rows 1-3 of 4") && html.contains("<option value=\"2\" selected >Tasks"));
    assertTrue(html, html.contains("TASK SUMMARY --- \nNot Scheduled: 0") && !html.contains("WARNING"));
    // J3 in retry may be scheduled now, a waiting task not; no view of a task
    assertTrue(html.contains("?cOp=Schedule&c1JID=J3&c1SID=0&c1TID=1\")") && !html.contains("c1JID=J2&c1SID=0&c1TID=1&cOp=Sched"));
    assertFalse(html.contains("cOp=View"));
    // The second page holds only the fourth row, J1's task 2.
    assertEquals("J1/1_a/2/Scheduled/100", rows(page("Task", concat(tasks, "cPage", "2"))));
    Helper.writeTextFile(m_siteTables, null);

    // Only Scheduled rows with IDs matching J* are shown, so J3, in Retry, drops out. SNO is 2 for
    // J1's two sub-jobs, and PANM Doe^John is shown as "Doe, John".
    html = page("Job", "cFields", "1JID,1SNO,1JNA,PANM", "cFilters", "1QUE,1JID", "cQ1QUE", "Scheduled", "cQ1JID", "J*",
                "cSort1", "1JID");
    assertEquals("J1/2/job J1/Doe, John J2/1/job J2/Doe, John", rows(html));
    // A job row carries its ID as a triple with null sub-job and task; the batch operations take
    // this form back in cGr.
    assertTrue(html.contains("value=\"J1/null/null\"") && html.contains("?cOp=View&c1JID=J1\")"));
    html = page("Subjob", "cFields", "1JID,1SID,1QUE", "cSort1", "1JID", "cSort2", "1SID", "cSort3", "");
    // J3 is shown again here, because this page has no filter; its queue is Retry.
    assertEquals("J1/0/Scheduled J1/1_a/Scheduled J2/0/Scheduled J3/0/Retry", rows(html));
    assertTrue(html.contains("value=\"J1/1_a/null\"") && html.contains("<option value=\"1\" selected >Sub-jobs"));
  }

  private static String[] concat(String[] parA, String... parB)
  {
    // Returns a new array, so tasks is unchanged and can be reused for the second page.
    String[] all = Arrays.copyOf(parA, parA.length + parB.length);
    System.arraycopy(parB, 0, all, parA.length, parB.length);
    return all;
  }

  @Test
  public void viewShowsTheJob() throws Exception
  {
    // a job of many tasks: its row joins their values
    String[] tasks = new String[12];
    // Twelve tasks, with sub-jobs alternating between 0 and 1 and task IDs 1 to 12.
    for (int i = 0; i < tasks.length; i++)
      tasks[i] = "0100.J1.S" + (i % 2) + ".T" + (i + 1) + ".R0 -R Hold";
    daemon("Hold=\"0\"\n", tasks);
    assertTrue(m_daemon.await(".scheduled", 12, 5000));
    // Table tags and line breaks are removed so that labels and values run together, as the checks
    // below expect.
    String html = page("Job", "cOp", "View", "c1JID", "J1", "cBack", "/imadmin/jobs.jsp?cContext=1")
      .replaceAll("</?t(d|r|able)[^>]*>|\n", "");
    assertTrue(html, html.contains("View Job&nbsp;J1") && html.contains("Job Namejob J1Queue"));
    // The task IDs are joined with "; " in string order, so 10, 11 and 12 come after 1 and before
    // 2.
    assertTrue(html, html.contains("Sub-jobs2Tasks1; 10; 11; 12; 2; 3; 4; 5; 6; 7; 8; 9Type") && html.contains("Patient NameDoe, John"));
    assertTrue(html.contains("<a href=\"/imadmin/jobs.jsp?cContext=1\"><script language=\"JavaScript\">getButton(\"Back\""));
    // a back with parameters keeps its &; back to another server is back to the table
    html = page("Job", "cOp", "View", "c1JID", "J1", "cBack", "/imadmin/jobs.jsp?cContext=1&cPage=2");
    // The & of the back URL is written as &amp; in the link.
    assertTrue(html.contains("<a href=\"/imadmin/jobs.jsp?cContext=1&amp;cPage=2\"><script"));
    // A back URL to another host is replaced by the table page's own URL.
    html = page("Job", "cOp", "View", "c1JID", "J1", "cBack", "http://ris.example/worklist.jsp");
    assertTrue(html.contains("<a href=\"/imadmin/jobs.jsp\"><script"));
  }

  @Test
  public void relativePriorityOfJobSubjobTaskSingleAndBatchChangesTheOrder() throws Exception
  {
    // Probe lets one task run at a time: J1 holds it for 1.5 seconds while J2 and J3 wait behind
    // it. J4's three tasks wait on Hold.
    daemon("Probe=\"1\"\nHold=\"0\"\n", "0100.J1.S0.T1.R0 -s 1500 -R Probe", "0100.J2.S0.T1.R0 -R Probe",
           "0200.J3.S0.T1.R0 -R Probe", "0100.J4.S0.T1.R0 -R Hold", "0100.J4.S1_a.T2.R0 -R Hold",
           "0100.J4.S1_a_b.T3.R0 -R Hold");
    assertTrue(m_daemon.await(".scheduled", 6, 5000));
    // ChangePri only shows a form with the current value and a Save button; nothing changes yet.
    String form = page("Job", "cOp", "ChangePri", "c1JID", "J3", "c1RPR", "0", "cBack", "b");
    assertTrue(form.contains("name=\"c1RPR\" value=\"0\"") && form.contains("getInputButton(\"Save\", \"cOp\", \"Save\")"));
    // A job form carries "null" for the sub-job, and the back URL keeps its & escaped.
    form = page("Job", "cOp", "ChangePri", "c1JID", "J3", "c1RPR", "0", "cBack", "/imadmin/jobs.jsp?cContext=1&cPage=2");
    assertTrue(form.contains("name=\"c1SID\" value=\"null\"") && form.contains("name=\"cBack\" value=\"/imadmin/jobs.jsp?cContext=1&amp;cPage=2\""));
    // Suspending the unknown job J0 still answers with a script redirect to the back URL, which
    // has a raw &.
    assertTrue(page("Job", "cOp", "Suspend", "c1JID", "J0", "cBack", "/imadmin/jobs.jsp?cContext=1&cPage=2")
               .contains("document.location=\"/imadmin/jobs.jsp?cContext=1&cPage=2\";"));
    // A back URL to another host is replaced by the table URL here as well.
    assertTrue(page("Job", "cOp", "Suspend", "c1JID", "J0", "cBack", "http://ris.example/worklist.jsp")
               .contains("document.location=\"/imadmin/jobs.jsp\";"));
    // J3 goes before J2
    assertTrue(page("Job", "cOp", "Save", "c1JID", "J3", "c1SID", "null", "c1TID", "null", "c1RPR", "150", "cBack", "b")
               .contains("document.location=\"b\""));
    // Waits until only J4's three held tasks are left, so J1, J3 and J2 have all run.
    assertTrue(m_daemon.await(".scheduled", 3, 8000));
    // The end and cleanup lines are removed, so the start lines alone show which task got Probe
    // next.
    assertEquals("start J1.S0.T1\nstart J3.S0.T1\nstart J2.S0.T1\n",
                 Helper.readTextFile(m_log).replaceAll("(end|cleanup) \\S+\n", ""));

    // The change also reaches 1_a_b, which is derived from 1_a; the queue check shows R7 on both.
    page("Subjob", "cOp", "Save", "c1JID", "J4", "c1SID", "1_a", "c1TID", "null", "c1RPR", "7", "cBack", "b");
    // A task-level change touches only that task, here to -3.
    page("Task", "cOp", "Save", "c1JID", "J4", "c1SID", "0", "c1TID", "1", "c1RPR", "-3", "cBack", "b");
    assertEquals("[J4.S0.T1.R-3, J4.S1_a.T2.R7, J4.S1_a_b.T3.R7]", queue(".scheduled"));
    // BatchEdit counts the checked rows; each cGr value is a job/sub-job/task triple.
    form = page("Task", "cOp", "BatchEdit", "cGr", "J4/0/1", "cBack", "b");
    assertTrue(form.contains("change relative priority of 1 Task(s)") && form.contains("value=\"J4/0/1\""));
    // Only the two checked tasks get R5; J4's 1_a task keeps its 7.
    page("Task", "cOp", "BatchSave", "c1RPR", "5", "cGr", "J4/0/1", "cGr", "J4/1_a_b/3", "cBack", "b");
    assertEquals("[J4.S0.T1.R5, J4.S1_a.T2.R7, J4.S1_a_b.T3.R5]", queue(".scheduled"));
    // A job triple with null parts changes every task of J4 to 2.
    page("Job", "cOp", "BatchSave", "c1RPR", "2", "cGr", "J4/null/null", "cBack", "b");
    assertEquals("[J4.S0.T1.R2, J4.S1_a.T2.R2, J4.S1_a_b.T3.R2]", queue(".scheduled"));
  }

  @Test
  public void suspendScheduleNowDeleteSingleAndBatch() throws Exception
  {
    // J1's two tasks and J2 wait on Hold; J3 fails with 1 and waits in .retry.
    daemon("Hold=\"0\"\n", "0100.J1.S0.T1.R0 -R Hold", "0100.J1.S0.T2.R0 -R Hold", "0100.J2.S0.T1.R0 -R Hold",
           "0100.J3.S0.T1.R0 -r 1");
    assertTrue(m_daemon.await(".scheduled", 3, 5000) && m_daemon.await(".retry", 1, 5000));
    // One task is suspended singly, and the whole job J2 through a batch triple.
    page("Task", "cOp", "Suspend", "c1JID", "J1", "c1SID", "0", "c1TID", "2", "cBack", "b");
    page("Job", "cOp", "BatchSuspend", "cGr", "J2/null/null", "cBack", "b");
    assertEquals("[J1.S0.T2.R0, J2.S0.T1.R0]", queue(".suspended"));
    // Schedule on job J1 brings back its suspended task. BatchReschedule brings back J2 and also
    // reruns the retry task J3.
    page("Job", "cOp", "Schedule", "c1JID", "J1", "cBack", "b");
    page("Job", "cOp", "BatchReschedule", "cGr", "J2/null/null", "cGr", "J3/0/1", "cBack", "b");
    assertTrue(m_daemon.await(".suspended", 0, 2000) && m_daemon.await(".scheduled", 3, 5000));
    // J3 ran at once and is in retry again
    assertTrue(m_daemon.await(".retry", 1, 5000));
    Thread.sleep(300);
    // queue() only strips the test's date, and the retry file carries a new date, so a second
    // pattern removes that prefix and leaves _2.
    assertEquals("[_2.J3.S0.T1.R0]", queue(".retry").replaceAll("\\d{4}_\\d{14}", ""));

    // Delete only asks for confirmation, so all three scheduled files are still there.
    String confirm = page("Task", "cOp", "Delete", "c1JID", "J1", "c1SID", "0", "c1TID", "1", "cBack", "b");
    assertTrue(confirm.contains("You are about to delete a Task") && confirm.contains("\"cOp\", \"DeleteSure\""));
    assertEquals(3, m_daemon.files(".scheduled").length);
    page("Task", "cOp", "DeleteSure", "c1JID", "J1", "c1SID", "0", "c1TID", "1", "cBack", "b");
    confirm = page("Task", "cOp", "BatchDelete", "cGr", "J1/0/2", "cGr", "J2/0/1", "cBack", "b");
    assertTrue(confirm.contains("You are about to delete 2 Task(s)") && confirm.contains("\"cOp\", \"BatchDeleteSure\""));
    page("Task", "cOp", "BatchDeleteSure", "cGr", "J1/0/2", "cGr", "J2/0/1", "cBack", "b");
    assertEquals("[]", queue(".scheduled"));
    // Each deleted task's cleanup ran, in the order the tasks were deleted.
    assertTrue(Helper.readTextFile(m_log).contains("cleanup J1.S0.T1\ncleanup J1.S0.T2\ncleanup J2.S0.T1"));

    // A batch operation without any cGr makes page() throw IMGeneralException.
    for (String op : new String[] { "BatchSuspend", "BatchDelete" })
    {
      try
      {
        page("Task", "cOp", op, "cBack", "b");
        fail(op);
      }
      catch (IMGeneralException e)
      {
        assertEquals("No Task selected", e.getMessage());
      }
    }
  }

  /**
   * Runs updates on the database from IMEnv.getDB().
   */
  private static void sql(String... parStatements) throws Exception
  {
    for (String s : parStatements)
      IMEnv.getDB().createStatement().executeUpdate(s);
  }

  @Test
  public void deviceResourcesFileFromDevicesAndCategoriesIsTheDaemons() throws Exception
  {
    try
    {
      // Categories: tt2 Ortho lies under tt1 Clinics, and tt3 Remote has the parent '-1'. Device
      // TTCT in Ortho has RESOURCENO 0, and TTWS has none. The expected lines show Remote at the
      // top level and a NULL limit written as -1.
      sql("insert into Dcdevicecat values ('tt1','Clinics',NULL,6),('tt2','Ortho','tt1',NULL),('tt3','Remote','-1',3)",
          "insert into Dctarget (ID,RESOURCENO,CATEGORYID) values ('TTCT',0,'tt2'),('TTWS',NULL,NULL)");
      // The file lands in CONF; the finally block removes it and the test's rows.
      TaskToolbox.generateDeviceResourcesFile();
      String cfg = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg");
      for (String line : new String[] { "System.NET.Devices.Clinics.Ortho.TTCT=\"0\"", "System.NET.Devices.TTWS=\"-1\"",
                                        "System.NET.Devices.Clinics=\"6\"", "System.NET.Devices.Clinics.Ortho=\"-1\"",
                                        "System.NET.Devices.Remote=\"3\"" })
        assertTrue(cfg, cfg.contains(line + "\n"));

      // the daemon holds the tasks to TTCT: its limit is 0 in its category
      m_daemon = new Daemon(m_tmp.newFolder("run"));
      // The generated file is given to the daemon in its run folder's conf.
      Helper.writeTextFile(m_daemon.m_run + "/var/conf/deviceResources.cfg", cfg);
      // The task names device TTCT by the short device spec; the 1RES column shows the full
      // category path it is held by.
      m_daemon.task("0100_" + m_date + ".J1.S0.T1.R0.class", "mellevex.taskd.ProbeScript -n a -R System.NET.Devices:TTCT");
      m_daemon.start();
      assertTrue(m_daemon.await(".scheduled", 1, 5000));
      // Half a second more shows the task stays scheduled rather than starting.
      Thread.sleep(500);
      assertEquals(1, m_daemon.files(".scheduled").length);
      assertEquals("J1/Scheduled/System.NET.Devices.Clinics.Ortho.TTCT", rows(page("Task", "cFields", "1JID,1QUE,1RES")));
    }
    finally
    {
      // The tt and TT prefixes match only the test's own rows.
      sql("delete from Dcdevicecat where ID like 'tt%'", "delete from Dctarget where ID like 'TT%'");
      Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg", null);
    }
  }

  @Test
  public void scheduleAndDeleteVMIndependentInsideAndOutsideTheDaemon() throws Throwable
  {
    // J1's two tasks wait on Hold, and J2 fails and waits in .retry.
    daemon("Hold=\"0\"\n", "0100.J1.S0.T1.R0 -R Hold", "0100.J1.S0.T2.R0 -R Hold", "0100.J2.S0.T1.R0 -r 1");
    assertTrue(m_daemon.await(".scheduled", 2, 5000) && m_daemon.await(".retry", 1, 5000));
    // outside: over RMI
    assertTrue(TaskToolbox.scheduleVMIndependent(m_daemon.files(".retry")[0]));
    assertTrue(m_daemon.await(".retry", 1, 5000));
    Thread.sleep(300);
    assertTrue(m_daemon.files(".retry")[0].contains("_2.J2"));
    // After the first scheduled file is deleted, J1.S0.T2 is the only task left scheduled.
    assertTrue(TaskToolbox.deleteVMIndependent(m_daemon.files(".scheduled")[0]));
    assertEquals("[J1.S0.T2.R0]", queue(".scheduled"));
    // inside: a task of the daemon calls Taskd directly
    String held = m_daemon.files(".scheduled")[0];
    String retry = m_daemon.files(".retry")[0];
    // J5 has no -R, so it runs. From inside the daemon, its -D deletes the held task and its -S
    // schedules J2's retry, and it logs both results.
    m_daemon.task("0100_" + m_date + ".J5.S0.T1.R0.class", "mellevex.taskd.ProbeScript -n in -l " + m_log + " -D " + held
                  + " -S " + retry);
    // J5 returns 0 and J1.S0.T2 is deleted, so .scheduled empties, and J2 is back in .retry.
    assertTrue(m_daemon.await(".scheduled", 0, 5000) && m_daemon.await(".retry", 1, 5000));
    Thread.sleep(300);
    String log = Helper.readTextFile(m_log);
    assertTrue(log, log.contains("schedule true in\n") && log.contains("delete true in\n") && log.contains("cleanup J1.S0.T2"));
    // _3 is J2's third attempt, after the schedule from inside the daemon.
    assertTrue(m_daemon.files(".retry")[0].contains("_3.J2"));
  }

  @Test
  public void withoutTheDaemonTheLastStateAndTheIDsOfTheCheckedRows() throws Exception
  {
    // No daemon runs in this test, so the page shows this warning.
    assertTrue(page("Job").contains("WARNING: Taskd is currently not running/responding. This is the last known state."));
    // Only triples are kept: the two-part J3/1, null and the four-part value are dropped, and the
    // string null becomes a null sub-job or task.
    List<TaskIdentifier> ids = TaskToolbox.decomposeIDs(new String[] { "J1/0_a/2", "J2/null/null", "J3/1", null, "x/y/z/w" });
    assertEquals(2, ids.size());
    assertEquals("J1 0_a 2", ids.get(0).m_jobID + " " + ids.get(0).m_subjobID + " " + ids.get(0).m_taskID);
    assertTrue("J2".equals(ids.get(1).m_jobID) && ids.get(1).m_subjobID == null && ids.get(1).m_taskID == null);
  }
}
