package mellevex.dcprocessing;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Editing a study's or a series' fields and making an order, with the edit tools' stand-ins on DICOM objects */
public class EditStudyTest
{
  /**
   * edited together they give one hard and one soft field: PANM H, PHRF S
   */
  private static final String[] PANM_PHRF = { "PANM", "PHRF" };

  @Before
  public void makeStudy() throws Exception
  {
    // also run before, so rows left by a run that stopped midway don't clash with the inserts of
    // make
    Studies.removeAll();
    Studies.make("9.10.1", 2, "Wrong^Name", false);
  }

  @After
  public void removeStudies() throws Exception
  {
    Studies.removeAll();
  }

  private static String operLog()
  {
    // trim drops the closing newline so the last line is the last entry; with one line lastIndexOf
    // gives -1 and the whole log is kept
    String log = Helper.readTextFile(IMEnvBase.getEnv("VAR") + "/log/operlog.log").trim();
    return log.substring(log.lastIndexOf('\n') + 1);
  }

  private static boolean locked(String parStudy)
  {
    // a study's lock is the file VAR/lock/study.<uid>
    return new File(IMEnvBase.getEnv("VAR") + "/lock/study." + parStudy).exists();
  }

  // the rows change, the objects get the values (a soft field keeps its old one among the original attributes), the
  // operation log has the entry, the lock is freed
  @Test
  public void editStudy() throws Exception
  {
    IMSession page = Studies.page("ed", "9.10.1", "PANM", "O'Brien^Jane", "PHRF", "Ref^Doc");
    // the mark is taken before the edit, since the edit tools write their log unwaited
    int mark = Studies.logMark();

    Properties changes = new EditStudy("9.10.1", Studies.LOG).edit(PANM_PHRF, page, new Properties());

    assertEquals("PANM H\nPHRF S\n", changes.getProperty("MERGE_CFG"));
    assertEquals("O'Brien^Jane", Studies.row("9.10.1", "PNAME"));
    assertEquals("Ref^Doc", Studies.row("9.10.1", "REFPHYSICIAN"));
    assertTrue(operLog().contains("Study edit USER=\"ed\" STUDY=\"9.10.1\" PNAME=\"O'Brien^Jane\" CHANGES=\"Patient Name:="));
    assertFalse(locked("9.10.1"));
    assertTrue(Studies.waitLog(mark, "9.10.1 edited by ed: 2 objects; PANM H PHRF S").length() > 0);
    String img = Studies.dir("9.10.1") + "/IMG2";
    // the regex keeps the first bracketed value of the dump
    assertEquals("[O'Brien^Jane]", Studies.tag(img, "0010,0010").replaceAll("(?s).*?(\\[.*?\\]).*", "$1"));
    // dcmdump +P lists nested occurrences too, so the soft field gives two lines
    assertEquals(2, Studies.tag(img, "0008,0090").split("\n").length);
    assertTrue(Studies.tag(img, "0400,0565").contains("[CORRECT]"));
  }

  // a date is typed in the server's format (m/d/Y) and stored as YYYYMMDD in the row and the objects; one that isn't a
  // date is refused with its message, and nothing changes
  @Test
  public void editDateTyped() throws Exception
  {
    int mark = Studies.logMark();
    // 04/21/1975 (m/d/Y) is stored as 19750421
    assertNotNull(new EditStudy("9.10.1", Studies.LOG).edit(new String[] { "PDOB" }, Studies.page("ed", "9.10.1", "PDOB", "04/21/1975"), new Properties()));
    assertEquals("19750421", Studies.row("9.10.1", "PBIRTHDATE"));
    Studies.waitLog(mark, "9.10.1 edited by ed");
    assertTrue(Studies.tag(Studies.dir("9.10.1") + "/IMG2", "0010,0030").contains("[19750421]"));

    try
    {
      new EditStudy("9.10.1", Studies.LOG).edit(new String[] { "PDOB" }, Studies.page("ed", "9.10.1", "PDOB_t", "31/31/ab"), new Properties());
      fail();
    }
    catch (IMException e)
    {
      // the message is the field's label, a newline, then the reason
      assertEquals("Birth Date:\nNot a date: 31/31/ab (the date format is 12/31/2009)\n", e.getMessage());
    }
    assertEquals("19750421", Studies.row("9.10.1", "PBIRTHDATE"));
  }

  // a field that can't be edited, a study the page hasn't locked, a study that mustn't be edited: nothing changes
  @Test
  public void editsRefused() throws Exception
  {
    try
    {
      // only STUI, the field that can't be edited, is named in the message
      new EditStudy("9.10.1", Studies.LOG).edit(new String[] { "STUI", "PAID" }, Studies.page("ed", "9.10.1", "STUI", "1.2", "PAID", "T10x"), new Properties());
      fail();
    }
    catch (IMException e)
    {
      assertEquals("Study UID:\nThe field can't be edited.\n", e.getMessage());
    }
    Studies.make("9.10.2", 1, "Locked^Study", false);
    // al holds the lock of 9.10.2 and ed's page holds none, so the edit returns null and info
    // tells who holds it
    Studies.page("al", "9.10.2");
    Properties info = new Properties();
    assertNull(new EditStudy("9.10.2", Studies.LOG).edit(new String[] { "PANM" }, Studies.page("ed", null, "PANM", "X"), info));
    assertEquals("FAILED", info.getProperty("IMLock"));
    assertEquals("al", info.getProperty("IMLockOwner"));

    // DontEdit="yes" in the study's store state makes the edit return null even with the lock held
    Helper.writeTextFile(Studies.dir("9.10.1") + "/.info/storestate.rec", "DontEdit=\"yes\"\n");
    assertNull(new EditStudy("9.10.1", Studies.LOG).edit(new String[] { "PANM" }, Studies.page("ed", "9.10.1", "PANM", "X"), info));
    assertEquals("Wrong^Name", Studies.row("9.10.1", "PNAME"));
    assertEquals("Locked^Study", Studies.row("9.10.2", "PNAME"));
  }

  // the rows and objects of the series change, the study's others don't
  @Test
  public void editSeries() throws Exception
  {
    IMSession page = Studies.page("ed", "9.10.1", "SRDS", "Axial", "MODA", "MR");
    int mark = Studies.logMark();

    assertNotNull(new EditStudy("9.10.1", "9.10.1.2", Studies.LOG, EditMode.DEFAULT).edit(new String[] { "SRDS", "MODA" }, page, new Properties()));

    // IMG1 has no description, so concat_ws gives "CT" for it and "Axial MR" for IMG2: "CT Axial
    // MR"
    assertEquals("CT Axial MR", Studies.query("select group_concat(concat_ws(' ',SERDESC,MODALITY) order by SERIUID separator ' ')"
                                              + " from Dcobject where STYIUID='9.10.1'"));
    String log = Helper.readTextFile(IMEnvBase.getEnv("VAR") + "/log/operlog.log");
    assertTrue(log.contains("Series edit USER=\"ed\" STUDY=\"9.10.1\" FNAME=\"9.10.1.2\" MODALITY=\"MR\""));
    // a series edit also writes a study entry with an empty FNAME, and that one comes last
    assertTrue(operLog().contains("Study edit USER=\"ed\" STUDY=\"9.10.1\" FNAME=\"\""));
    Studies.waitLog(mark, "9.10.1 series 9.10.1.2 edited by ed: 1 objects");
    assertTrue(Studies.tag(Studies.dir("9.10.1") + "/IMG2", "0008,0060").contains("[MR]"));
    assertTrue(Studies.tag(Studies.dir("9.10.1") + "/IMG1", "0008,0060").contains("[CT]"));
  }

  // an order (the 3-argument createOrder: once a study edit without a study) is a new study with its order object
  @Test
  public void createOrder() throws Exception
  {
    IMSession page = Studies.page("clerk", null, "PANM", "New^Patient", "PAID", "T10ORD", "SCHD", "20240210");

    assertNotNull(new EditStudy(null, Studies.LOG).createOrder(new String[] { "PANM", "PAID", "SCHD" }, page, new Properties()));

    String uid = Studies.query("select STYIUID from Dcstudy where PID='T10ORD'");
    assertTrue(Integer.parseInt(Studies.row(uid, "ORDERNUM")) > 0);
    // no objects yet (NUMOFIMG 0, status 0); the scheduled date is also the sort date
    assertEquals("0 0 New^Patient 20240210 20240210", Studies.row(uid, "concat_ws(' ',NUMOFIMG,STUDYSTATUS,PNAME,SCHEDDATE,SORTDATE)"));
    assertTrue(Studies.tag(Studies.dir(uid) + "/ORD." + uid, "0010,0010").contains("[New^Patient]"));
    assertTrue(new File(Studies.dir(uid) + "/PbR." + uid).exists());
  }

  // the request's fields become update clauses (values SQL-escaped), merge config lines (soft: the field's flag R,
  // or the whole edit with cSoftEdit) and the texts of the page and the log
  @Test
  public void requestBecomesUpdateClauses() throws Exception
  {
    String[] fields = { "PANM", "PHRR", "SYDT", "MODA" };
    IMSession page = Studies.page("ed", null, "PANM", "a'b\\c", "PHRR", "Req^Doc", "SYDT", "20240105", "MODA", "MR");
    Properties assign = new Properties();
    assign.setProperty("LOG_PARTIAL", "yes");

    Properties changes = new EditStudy("9.10.1", Studies.LOG).parseRequest(page, fields, assign);

    // the quote and the backslash are backslashed (a'b\c becomes a\'b\\c); each clause starts with
    // a comma so it can follow the rest of a SET list; SYDT sets STUDYDATE and SORTDATE both; MODA
    // goes to the study row, nothing to the objects
    assertEquals(",PNAME='a\\'b\\\\c',REQPHYSICIAN='Req^Doc',STUDYDATE='20240105',SORTDATE='20240105',MODALITY='MR'", changes.getProperty("UPDATE_Dcstudy"));
    assertEquals("", changes.getProperty("UPDATE_Dcobject"));
    assertEquals("PANM H\nPHRR S\nSYDT H\nMODA H\n", changes.getProperty("MERGE_CFG"));
    // the display text is HTML: the quote as &#39;, the person name's ^ shown as ", "
    assertTrue(changes.getProperty("DISPLAY").matches("Patient Name := a&#39;b.*<BR>Requesting Physician := Req, Doc<BR>.*"));
    assertEquals("MR", changes.getProperty("LOG_MODALITY"));
    // keys already in the assignment pass through
    assertEquals("yes", changes.getProperty("LOG_PARTIAL"));

    page = Studies.page("ed", null, "PANM", "X", "cSoftEdit", "true");
    // a null assignment is taken too
    assertEquals("PANM S\n", new EditStudy("9.10.1", Studies.LOG).parseRequest(page, fields, null).getProperty("MERGE_CFG"));
    // one field can fill two columns: 20240105_1200 is split at '_'; an unknown field gives null
    assertEquals("QDATE='20240105',QTIME='1200'", IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause("1DAT", "20240105_1200"));
    assertNull(IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause("XXXX", "1"));
  }

  // HARD edits every field hard (no original attributes kept), SOFT every field soft
  @Test
  public void editModes() throws Exception
  {
    int mark = Studies.logMark();
    new EditStudy("9.10.1", null, ShortcutMode.NONE, Studies.LOG, EditMode.HARD).edit(PANM_PHRF, Studies.page("ed", "9.10.1", "PANM", "A^B", "PHRF", "C^D"), new Properties());
    Studies.waitLog(mark, "9.10.1 edited by ed");
    // an empty dump: the object has no such attribute at all
    assertEquals("", Studies.tag(Studies.dir("9.10.1") + "/IMG1", "0400,0561"));

    mark = Studies.logMark();
    new EditStudy("9.10.1", null, ShortcutMode.NONE, Studies.LOG, EditMode.SOFT).edit(new String[] { "PANM" }, Studies.page("ed", "9.10.1", "PANM", "E^F"), new Properties());
    Studies.waitLog(mark, "9.10.1 edited by ed");
    // SOFT after HARD: the new E^F and, nested, the A^B it replaced
    assertEquals(2, Studies.tag(Studies.dir("9.10.1") + "/IMG1", "0010,0010").split("\n").length);
    assertTrue(Studies.tag(Studies.dir("9.10.1") + "/IMG1", "0010,0010").contains("[A^B]"));
  }

  // merged tag values: s(gggg,eeee) soft (before a hard one), h(...) as the field's flag says; logged as "merge"
  @Test
  public void tagPropertiesBecomeChanges() throws Exception
  {
    IMProperties tags = new IMProperties();
    tags.setProperty("s(0010,0010)", "Soft^Name");
    tags.setProperty("h(0010,0010)", "Hard^Name");
    tags.setProperty("h(0010,0020)", "T10new");
    tags.setProperty("h(0008,0090)", "Ref^Doc");
    int mark = Studies.logMark();

    // the text goes before the changes as it is, with no separator
    Properties changes = new EditStudy("9.10.1", Studies.LOG).edit(tags, "from 9.10.9", Studies.page("ed", "9.10.1"), new Properties());

    // with both s(...) and h(...) for one tag the soft one is taken; PHRF comes out S, its own
    // flag
    assertEquals("PAID H\nPANM S\nPHRF S\n", changes.getProperty("MERGE_CFG"));
    assertEquals("Soft^Name", Studies.row("9.10.1", "PNAME"));
    assertTrue(operLog().contains("Study merge USER=\"ed\" STUDY=\"9.10.1\" PNAME=\"Soft^Name\" CHANGES=\"from 9.10.9Patient ID:="));
    Studies.waitLog(mark, "9.10.1 edited by ed");
  }
}
