/*
 * Checks, without a daemon process, the rules that Taskd and its helpers apply to task files. Task
 * file names are parsed into TaskObjects and generated again, and file content from a temporary
 * folder becomes job info, a script name and arguments. TaskObjects are sorted in TreeSets by the
 * daemon's comparators, and sub-job derivation and the queue status filter are checked. Resource
 * specs are expanded through ResourceManager after a config file is loaded from the CONF folder.
 * Only resourcesGrammarAndLimits touches a folder outside the test's own, and it deletes the file
 * it wrote there.
 */
package mellevex.taskd;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.enumeration.IMTypequ;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the daemon rests on: task file names and content, the orders of the trees, the status filter. */
public class TaskRulesTest
{
  /**
   * A fresh folder for each test; contentGivesJobDataAndQuotedArguments reads its task file from
   * here.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  @Test
  public void fileNameRoundTrip()
  {
    // Each name must come back unchanged from generateFileName: the second carries a retry suffix
    // _2, sub-job 1_B and a negative relative priority R-5, and the third an L job and an empty T
    // field.
    String[] names = { "0100_20050321161120.J4711.S0.T3.R0.class", "0100_20050321163000_2.J4711.S1_B.T3.R-5.class",
                       "0005_20050321161120.L12345.S0.T.R0.sh" };
    for (int i = 0; i < names.length; i++)
      assertEquals(names[i], Taskd.createTaskObjectFromFile(names[i]).generateFileName());

    // a legacy name: its counter becomes a local job
    TaskObject legacy = Taskd.createTaskObjectFromFile("0005_20050321161120.12345.sh");
    // The expected "L12345/0//0/sh" traces the legacy name: job L12345, sub-job 0, an empty task
    // ID, retry 0 and type sh.
    assertEquals("L12345/0//0/sh", legacy.getJobID() + "/" + legacy.getSubjobID() + "/" + legacy.getTaskID() + "/"
                 + legacy.getRetry() + "/" + legacy.getType());
    assertEquals("0005_20050321161120.L12345.S0.T.R0.sh", legacy.generateFileName());

    // a retry: count and due time in the name
    TaskObject retry = Taskd.createTaskObjectFromFile(names[1]);
    assertEquals(2, retry.getRetry());
    assertEquals(-5, retry.getRelPriority());
    // The name's date lies in 2005, so the retry is already due; a date 60 seconds ahead of now
    // makes it not due yet.
    assertTrue(retry.retryTimeOver());
    retry.setDateTime(Taskd.addSecondsToNow(60));
    assertFalse(retry.retryTimeOver());
    // A name cut off after the date gives null, not an exception.
    assertNull(Taskd.createTaskObjectFromFile("0100_2005"));
  }

  @Test
  public void contentGivesJobDataAndQuotedArguments() throws Exception
  {
    String name = "0100_20050321161120.J1.S0.T1.R0.class";
    // Lines starting with # are job info and the last line is the command; a quoted argument keeps
    // its spaces ("a b") and loses its quotes.
    Helper.writeTextFile(m_tmp.getRoot() + "/" + name,
                         "#1JNA=Forward\n#PANM=Doe^John\ncases.ObjectForward -s \"1.2.3\" -o \"a b\" -H DEV\n");
    TaskObject task = Taskd.createTaskObjectFromFile(name);
    // The steps run in this order: the file is read from the folder, the command is split into
    // script and arguments, and only then are the task's resources derived.
    task.generateDataFromFile(m_tmp.getRoot().getPath());
    task.generateScriptNameAndArgumentsFromCommand();
    assertEquals("Doe^John", task.getJobInfo().getProperty("PANM"));
    assertEquals("cases.ObjectForward", task.getScriptName());
    assertEquals("[-s, 1.2.3, -o, a b, -H, DEV]", Arrays.toString(task.getArgs()));
    task.generateTaskSpecificData();
    // The -H DEV argument turns into a device resource and a batch resource named after the
    // device.
    assertEquals("[System.NET.Devices:DEV, Batch.ForwardTo_DEV]", task.getOrigResourceNames().toString());
    // the row of the tasks table: no raw commas or line breaks inside a value
    assertEquals(",J1,Scheduled,Forward,1.2.3,DEV,20050321161120,ObjectForward",
                 task.getInfo(new String[] { "1JID", "1QUE", "1JNA", "1PST", "1PPE", "1DAT", "1TYP" }, "Scheduled"));
  }

  @Test
  public void treesOrderByPriorityThenDate()
  {
    TaskObject late = Taskd.createTaskObjectFromFile("0100_20050321161120.J1.S0.T1.R0.class");
    TaskObject early = Taskd.createTaskObjectFromFile("0100_20050321160000.J1.S0.T2.R0.class");
    // urgent (0300 with R250) sorts first although its date is the latest of the four.
    TaskObject urgent = Taskd.createTaskObjectFromFile("0300_20050321170000.J1.S0.T3.R250.class");
    // twin has the same name as late. It is still kept after late, so the comparator does not
    // return 0 for it; with 0, the TreeSet would drop twin as a duplicate.
    TaskObject twin = Taskd.createTaskObjectFromFile("0100_20050321161120.J1.S0.T1.R0.class");
    TreeSet<TaskObject> tree = new TreeSet<TaskObject>(new TaskPriorityComparator());
    tree.addAll(Arrays.asList(late, early, urgent, twin));
    assertEquals(Arrays.asList(urgent, early, late, twin), Arrays.asList(tree.toArray()));

    // the retry tree: by due time only
    TreeSet<TaskObject> retry = new TreeSet<TaskObject>(new TaskDateComparator());
    // TaskDateComparator looks at the due time alone: early (16:00:00), then late (16:11:20), then
    // urgent (17:00:00).
    retry.addAll(Arrays.asList(late, urgent, early));
    assertEquals(Arrays.asList(early, late, urgent), Arrays.asList(retry.toArray()));

    // the trees by their first tasks, empty ones last
    TreeSet<TaskObject> a = new TreeSet<TaskObject>(new TaskPriorityComparator());
    a.add(late);
    TreeSet<TaskObject> b = new TreeSet<TaskObject>(new TaskPriorityComparator());
    b.add(urgent);
    TreeSet<TaskObject> empty = new TreeSet<TaskObject>(new TaskPriorityComparator());
    // TaskTreePriorityComparator compares trees by their first tasks, so b (urgent) comes before a
    // (late), and the empty tree comes last.
    TreeSet<TreeSet<TaskObject>> trees = new TreeSet<TreeSet<TaskObject>>(new TaskTreePriorityComparator());
    trees.addAll(Arrays.asList(empty, a, b));
    assertEquals(Arrays.asList(b, a, empty), Arrays.asList(trees.toArray()));
  }

  @Test
  public void derivedSubjobsAndStatusFilter()
  {
    // A sub-job counts as derived from itself, 2_ab as derived from 1_a, and 3 from 1.
    assertTrue(Taskd.isDerivedFrom("1_a", "1_a") && Taskd.isDerivedFrom("2_ab", "1_a") && Taskd.isDerivedFrom("3", "1"));
    // Neither the sibling 1_b nor the lower level 0 counts as derived.
    assertFalse(Taskd.isDerivedFrom("1_b", "1_a") || Taskd.isDerivedFrom("0", "1"));
    IMTypequ qu = new IMTypequ();
    // A null filter matches any status, and a comma-separated filter matches any one of its
    // entries.
    assertTrue(qu.isMatching(null, "Running", true) && qu.isMatching("Failed, Not Scheduled", "Not Scheduled", true));
    // An empty filter (with false) does not match, and neither does a status outside the list.
    assertFalse(qu.isMatching("", "Running", false) || qu.isMatching("Failed", "Retry", true));
    // The 14-digit stamp splits into a date part and a time part.
    assertEquals("[20050321, 161120]", Arrays.toString(IMTypeDA_TM.parseDateTime("20050321161120")));
  }

  /**
   * Lists each level a spec expands to as name=maximum threads, in the order ResourceManager
   * returns them; -1 appears for levels with no limit of their own.
   */
  private static String resources(String parSpec) throws Throwable
  {
    StringBuffer sb = new StringBuffer();
    for (ResourceThreadObject r : ResourceManager.getResourceThreadObjects(parSpec))
      sb.append(r.getName()).append('=').append(r.getMaxThreadNum()).append(' ');
    return sb.toString().trim();
  }

  @Test
  public void resourcesGrammarAndLimits() throws Throwable
  {
    // Only the file name goes to initFromFile, so the file must lie in CONF. The finally block
    // deletes it even when loading throws, so no other test finds the T1 limits there.
    File cfg = new File(IMEnvBase.getEnv("CONF"), "test-resources.cfg");
    // Limits are quoted; T1.Batch.* sets a limit for the children of T1.Batch. T1.CPU's value
    // "many" is not a number and ends up as -1, as the check of T1.CPU shows.
    Helper.writeTextFile(cfg.getPath(), "T1.NET=\"3\"\nT1.NET.Devices.Cat=\"2\"\nT1.NET.Devices.Cat.D1=\"1\"\n"
                         + "T1.Batch.*=\"1\"\nT1.CPU=\"many\"\n");
    try
    {
      ResourceManager.initFromFile(cfg.getName());
    }
    finally
    {
      cfg.delete();
    }
    // a device is found below its category; the first is the one the task is scheduled by
    assertEquals("T1.NET.Devices.Cat.D1=1 T1.NET.Devices.Cat=2 T1.NET.Devices=-1 T1.NET=3 T1=-1",
                 resources("T1.NET.Devices:D1"));
    // D9 has no entry of its own and is in no category, so it hangs directly below T1.NET.Devices
    // with -1.
    assertEquals("T1.NET.Devices.D9=-1 T1.NET.Devices=-1 T1.NET=3 T1=-1", resources("T1.NET.Devices:D9"));
    // The wildcard line gives T1.Batch.ForwardTo_D1 the limit 1.
    assertEquals("T1.Batch.ForwardTo_D1=1 T1.Batch=-1 T1=-1", resources("T1.Batch.ForwardTo_D1"));
    assertEquals("T1.CPU=-1 T1=-1", resources("T1.CPU"));
    // A spec under the unknown top level T2 still expands, with every level at -1.
    assertEquals("T2.New.X=-1 T2.New=-1 T2=-1", resources("T2.New:X"));
    try
    {
      // A colon with nothing after it is rejected with a message that starts with "Invalid empty".
      ResourceManager.getResourceThreadObjects("T1.NET:");
      fail();
    }
    catch (Throwable t)
    {
      assertTrue(t.getMessage().startsWith("Invalid empty"));
    }
  }
}
