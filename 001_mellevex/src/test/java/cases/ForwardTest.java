/*
 * Tests the forward tasks by running their command lines through TaskRunner the way a daemon
 * thread does, then checking the task files, reference and state files, operation log and received
 * objects they leave behind. Before each test, setup builds one DICOM object in the study's DATA
 * directory, adds a study row, and adds two device rows. After each test, teardown removes the
 * object, the rows, archive.cfg and every file in Taskd.TASKDIR, so task counts start from an
 * empty queue. The object-forward test also starts storescp, which teardown kills.
 */
package cases;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.Taskd;
import mellevex.taskd.TaskObject;
import mellevex.taskd.TaskRunner;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two scripts as a thread of the daemon runs them (mellevex.taskd.TaskRunner): the auto forward of a
 * received object creates the child tasks, the object forward sends to dcmtk's storescp on 127.0.0.1:11112.
 */
public class ForwardTest
{
  private static final String STUDY = "1.2.826.0.1.3680043.5.77";

  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Resolved when the test object is created, so the DATA base comes from the environment already
   * loaded at that point.
   */
  private String m_dir = RepositoryHandler.getLocation(RepositoryHandler.DATA, STUDY);
  private Process m_scp = null;

  @Before
  public void makeStudy() throws Exception
  {
    new File(m_dir + "/.info").mkdirs();
    File dump = m_tmp.newFile("obj.dump");
    Helper.writeTextFile(dump.getPath(), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + STUDY
      + ".1]\n(0010,0010) PN [Doe^Jane]\n(0020,000d) UI [" + STUDY + "]\n(0020,000e) UI [" + STUDY + ".9]\n");
    // The test only continues if dump2dcm exits with 0, which ensures SC.1 exists before any task
    // reads it.
    assertEquals(0, new ProcessBuilder("/usr/bin/dump2dcm", "-g", dump.getPath(), m_dir + "/SC.1").start().waitFor());
    IMEnv.getDB().createStatement().executeUpdate("insert into Dcstudy (STYIUID, PNAME, MODALITY) values ('" + STUDY + "', 'Doe^Jane', 'OT')");
    // PEER5 points at the storescp port used by objectForwardSendsToThePeer. DOWN5 points at a
    // port from closedPort(), which has no listener, so a connection to it is refused.
    IMEnv.getDB().createStatement().executeUpdate("insert into Dctarget (ID, HOST, PORT, AETITLE) values ('PEER5', '127.0.0.1', 11112, 'SCP'), ('DOWN5', '127.0.0.1', " + closedPort() + ", 'SCP')");
  }

  @After
  public void removeStudy() throws Exception
  {
    // Waits for storescp to end so port 11112 is free before the next test starts it again.
    if (m_scp != null)
      m_scp.destroyForcibly().waitFor();
    IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where STYIUID='" + STUDY + "'");
    IMEnv.getDB().createStatement().executeUpdate("delete from Dctarget where ID in ('PEER5', 'DOWN5')");
    Helper.removeDirectoryRecursively(m_dir);
    new File(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg").delete();
    for (String name : Helper.getFileNamesNotDirectories(Taskd.TASKDIR))
      new File(Taskd.TASKDIR, name).delete();
  }

  private static int closedPort() throws Exception
  {
    // Port 0 lets the system pick a free port; closing the socket leaves that port with nothing
    // listening.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  /** runs the task of this command as a thread of the daemon does; its result */
  private int run(String parCommand) throws Exception
  {
    // Uses the same name form that Taskd parses. The "0100_" prefix and timestamp match the
    // child-task name checked in autoForwardCreatesTheChildTasks.
    String name = "0100_" + Taskd.addSecondsToNow(0) + ".J9.S0.T1.R0.class";
    Helper.writeTextFile(m_tmp.getRoot() + "/" + name, parCommand + "\n");
    TaskObject task = Taskd.createTaskObjectFromFile(name);
    // Returns the task's result code. The tests below expect 0 when done (even for an unknown
    // device), 1 when the peer refuses and the task should run again later, and -1 when the file
    // isn't DICOM.
    return TaskRunner.run(task, m_tmp.getRoot().getPath());
  }

  @Test
  public void autoForwardCreatesTheChildTasks() throws Exception
  {
    // NOPE5 has no Dctarget row, so only PEER5 should get a forward task.
    Helper.writeTextFile(m_dir + "/.info/storestate.rec", "ForwardDevices=\"PEER5 NOPE5\"\n");
    Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", "Archive=\"yes\"\n");
    assertEquals(0, run("cases.DcAutoForward -s " + STUDY + " -f SC.1 -H MOD1"));

    // an object forward to the device of the devices table (NOPE5 is none) and the archive task
    String[] tasks = Helper.getFileNamesNotDirectories(Taskd.TASKDIR);
    // Expects the 0100_ forward task to list before the 0200_ archive task.
    assertEquals(Arrays.toString(tasks), 2, tasks.length);
    // The child keeps its parent's fields but extends T1 with "_" and a word, e.g. "T1_abc".
    assertTrue(tasks[0], tasks[0].matches("0100_\\d{14}\\.J9\\.S0\\.T1_\\w+\\.R0\\.class"));
    assertEquals("cases.ObjectForward -s \"" + STUDY + "\" -o \"SC.1\" -u system -H PEER5 -C \"MOD1\"\n",
                 Helper.readTextFile(Taskd.TASKDIR + "/" + tasks[0]));
    assertTrue(tasks[1], tasks[1].startsWith("0200_"));
    assertEquals("archive.Put -s \"" + STUDY + "\" -f \"SC.1\" -H MOD1\n", Helper.readTextFile(Taskd.TASKDIR + "/" + tasks[1]));
    IMProperties refs = new IMProperties();
    refs.recRead(m_dir + "/.info/references.SC.1.rec");
    assertEquals("1", refs.getProperty("forward_PEER5"));
    assertEquals("1", refs.getProperty("archive"));
    // With Archive="yes", the auto forward writes LOCAL as the study's archive device.
    assertEquals("LOCAL", IMProperties.readValueFromFile(m_dir + "/.info/storestate.rec", "ArchiveDevice", 0));
    assertEquals("study\n", Helper.readTextFile(m_dir + "/.info/fwdrules.PEER5"));
  }

  // a retrieved study, with a local or an external archive, forwarded without the host it came from: the object
  // forward to its device
  @Test
  public void autoForwardOfRetrievedStudyWithoutHost() throws Exception
  {
    String[] archives = { "Archive=\"yes\"\n", "Archive=\"external\"\nExternalStore=\"EXT5\"\nExternalRetrieve=\"RET5\"\n" };
    for (int i = 0; i < archives.length; i++)
    {
      // The state file is rewritten on each pass because the previous pass's run may have added
      // attributes to it, such as ArchiveDevice.
      Helper.writeTextFile(m_dir + "/.info/storestate.rec", "ForwardDevices=\"PEER5\"\nRetrieved=\"yes\"\n");
      Helper.writeTextFile(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg", archives[i]);
      assertEquals(archives[i], 0, run("cases.DcAutoForward -s " + STUDY + " -f SC.1"));

      String[] tasks = Helper.getFileNamesNotDirectories(Taskd.TASKDIR);
      // Without -H the forward task gets no -C argument; compare the task text checked in
      // autoForwardCreatesTheChildTasks.
      assertTrue(Arrays.toString(tasks), tasks[0].startsWith("0100_"));
      assertEquals("cases.ObjectForward -s \"" + STUDY + "\" -o \"SC.1\" -u system -H PEER5\n",
                   Helper.readTextFile(Taskd.TASKDIR + "/" + tasks[0]));
      for (String name : tasks)
        new File(Taskd.TASKDIR, name).delete();
    }
  }

  @Test
  public void objectForwardSendsToThePeer() throws Exception
  {
    File in = m_tmp.newFolder("in");
    m_scp = new ProcessBuilder("/usr/bin/storescp", "-od", in.getPath(), "11112").start();
    // Polls up to 50 times, 100 ms apart (about 5 s), until storescp accepts a connection.
    for (int i = 0; i < 50; i++)
    {
      try
      {
        new Socket("127.0.0.1", 11112).close();
        break;
      }
      catch (Exception e)
      {
        Thread.sleep(100);
      }
    }
    String fwd = "cases.ObjectForward -s \"" + STUDY + "\" -o \"SC.1\" -u system -H ";
    assertEquals(0, run(fwd + "PEER5"));
    // The received file's name is "SC." plus the object's instance UID, which was set to STUDY +
    // ".1" in makeStudy.
    assertEquals("[SC." + STUDY + ".1]", Arrays.toString(in.list()));

    // an unknown device: done, no retry; a peer that refuses the connection: again later
    assertEquals(0, run(fwd + "GHOST5"));
    String oper = Helper.readTextFile(IMEnvBase.getEnv("VAR") + "/log/operlog.log");
    assertTrue(oper.trim().endsWith("HOST=\"GHOST5\" MESSAGE=\"Device was not found in the devices table\""));
    assertEquals(1, run(fwd + "DOWN5"));
    // a file that isn't DICOM fails
    Helper.writeTextFile(m_dir + "/bad", "no dicom");
    assertEquals(-1, run("cases.ObjectForward -s \"" + STUDY + "\" -o bad -H PEER5"));
  }
}
