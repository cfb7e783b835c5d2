package mellevex.dcprocessing;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Merging an order (made by EditStudy.createOrder) into a study, through the merge tool's stand-in; the merge settings */
public class MergeTest
{
  /**
   * removeAll deletes this file, so each test starts without the server's merge config
   */
  private static final String CFG = IMEnvBase.getEnv("CONF") + "/merge.cfg";

  private String m_order;

  @Before
  public void makeStudies() throws Exception
  {
    Studies.removeAll();
    Studies.make("9.10.5", 1, "Wrong^Name", false);
    new EditStudy(null, Studies.LOG).createOrder(new String[] { "PANM", "PAID", "ACCN", "PHRF" },
      Studies.page("clerk", null, "PANM", "New^Patient", "PAID", "T10ORD", "ACCN", "A5", "PHRF", "Ref^Doc"), new Properties(), null);
    m_order = Studies.query("select STYIUID from Dcstudy where PID='T10ORD'");
  }

  @After
  public void removeStudies() throws Exception
  {
    Studies.removeAll();
  }

  // the destination gets the hard fields and (as soft) those it lacks, but for the ones the caller drops (d(...));
  // the order is cancelled, the destination unlocked
  @Test
  public void mergeOrderIntoStudy() throws Exception
  {
    Helper.writeTextFile(CFG, "PANM H\nPAID H\n");
    IMProperties updates = new IMProperties();
    // d(0008,0050) drops that field from the merge, so the destination's accession number stays
    // empty
    updates.setProperty("d(0008,0050)", "");
    int mark = Studies.logMark();

    assertTrue(new Merge().mergeStudies("9.10.5", new String[] { m_order }, null, Studies.LOG, updates));

    // concat_ws keeps the empty ACCESSIONNO, hence the two spaces; status 0 after the merge
    assertEquals("New^Patient T10ORD  Ref^Doc 0", Studies.row("9.10.5", "concat_ws(' ',PNAME,PID,ACCESSIONNO,REFPHYSICIAN,STUDYSTATUS)"));
    // -5 marks the order cancelled, in its row and in its order object
    assertEquals("-5", Studies.row(m_order, "STUDYSTATUS"));
    assertFalse(new File(IMEnvBase.getEnv("VAR") + "/lock/study.9.10.5").exists());
    // PHRF isn't in the config, so it comes over soft, the destination lacking it
    String log = Studies.waitLog(mark, "9.10.5 edited by system: 1 objects; PAID H PANM H PHRF S");
    assertTrue(log.contains("order " + m_order + " by SYSTEM_MERGE: (f215,1002)=-5"));
    assertTrue(Studies.tag(Studies.dir(m_order) + "/ORD." + m_order, "f215,1002").contains("[-5]"));
    String img = Studies.dir("9.10.5") + "/IMG1";
    assertTrue(Studies.tag(img, "0010,0010").contains("[New^Patient]"));
    assertEquals(2, Studies.tag(img, "0008,0090").split("\n").length);
    assertTrue(Helper.readTextFile(Studies.dir("9.10.5") + "/.info/merge.log").contains("h(0010,0010)=New^Patient from "));
  }

  // the merge tool fails (the source's report object has no DICOM object beside it), into a study with or without a
  // report: nothing changes (the source order isn't cancelled), unlocked
  @Test
  public void failedMergeChangesNothing() throws Exception
  {
    // 0 objects but a report object: a source the merge tool fails on
    Studies.make("9.10.6", 0, "Source^Only", true);
    Studies.make("9.10.8", 1, "With^Report", true);
    int mark = Studies.logMark();

    assertFalse(new Merge().mergeStudies("9.10.5", new String[] { "9.10.6" }, null, Studies.LOG, null));
    assertFalse(new Merge().mergeStudies("9.10.8", new String[] { "9.10.6" }, null, Studies.LOG, null));

    assertEquals("Wrong^Name 50", Studies.row("9.10.5", "concat_ws(' ',PNAME,STUDYSTATUS)"));
    assertEquals("50", Studies.row("9.10.6", "STUDYSTATUS"));
    // every lock taken in the two tries is freed
    assertEquals(0, new File(IMEnvBase.getEnv("VAR") + "/lock").list().length);
    // time for any unwaited log line to arrive; none may
    Thread.sleep(500);
    assertEquals(mark, Studies.logMark());
  }

  // the merge fields; the config as the settings page reads and writes it; the hard and soft fields of the
  // server's config (read again when it changes) or given
  @Test
  public void mergeSettings() throws Exception
  {
    assertEquals(13, Merge.getMergeFields().length);
    Hashtable<String,String> table = new Hashtable<String,String>();
    table.put("PANM", "H");
    table.put("ACCN", "S");
    table.put("PSEX", "M");
    Merge.writeMergeConfig(table, CFG);

    Hashtable<String,String> read = Merge.readMergeConfig(CFG);
    // all 13 fields come back, those the table left out as M; PSEX with M is no merge field
    assertEquals(13, read.size());
    assertEquals("H S M M", read.get("PANM") + " " + read.get("ACCN") + " " + read.get("PSEX") + " " + read.get("INSN"));
    Merge merge = new Merge();
    assertEquals("[PANM] [ACCN]", Arrays.toString(merge.getHardFields()) + " " + Arrays.toString(merge.getSoftFields()));
    assertTrue(merge.isHardField("PANM") && merge.isSoftField("ACCN") && merge.isMergeField("ACCN") && merge.hasHardFields());
    assertFalse(merge.isMergeField("PSEX"));

    Helper.writeTextFile(CFG, "# soft only\nACCN S\nPDOB S\n");
    assertFalse(new Merge().hasHardFields());
    // the earlier instance reads the changed file again, so PDOB is now soft for it
    assertTrue(merge.isSoftField("PDOB"));
    // fields given to the constructor replace the config's; null gives no soft fields
    merge = new Merge(new String[] { "PAID" }, null);
    assertTrue(merge.isHardField("PAID") && !merge.isSoftField("ACCN"));
  }
}
