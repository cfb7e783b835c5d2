/*
 * Tests the attachment store: uploads land as temp files in the manager's temp folder and are
 * moved under the attachment root per type and id, optionally converted to PDF. Scan pages gather
 * in a folder until the last page. Listing, deleting and re-keying by order number are checked.
 * Printing is also tested: the client's IP picks a printer from the printer config, and jobs are
 * spooled into numbered folders. Each test's files, printer config, spool folders and 9.9.* study
 * rows are removed after it.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.actions.DcPrintRep;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSEntry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.Vector;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AttachmentManagerTest
{
  /**
   * Root of all stored attachments; paths such as ROOT/order/102/chart.pdf are built from it.
   */
  private static final String ROOT = AttachmentManager.getDirRoot();
  private static final String CONF = IMEnvBase.getEnv("CONF");
  /**
   * Print jobs are spooled here, one numbered folder per job (1, 2, 3, 4 in the print test).
   */
  private static final String SPOOL = IMEnvBase.getEnv("VAR")+"/spool/print";

  /**
   * Temp files made by a test that may survive it, such as a refused upload or a printed entry
   * file, deleted in cleanUp.
   */
  private Vector<File> m_temp = new Vector<File>();

  @After
  public void cleanUp() throws Exception
  {
    for (File file : m_temp)
      file.delete();
    Helper.removeDirectoryRecursively(ROOT,true);
    Helper.removeDirectoryRecursively(CONF+"/printers");
    Helper.removeDirectoryRecursively(SPOOL);
    // Removes the study rows that listsOrderAndStudyAttachments inserts with uids 9.9.1 and 9.9.2.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like '9.9.%'");
    ps.executeUpdate();
    ps.close();
  }

  /** an uploaded image, as the page gets it: a temp file */
  private String upload(String parName) throws Exception
  {
    // Writes a 16x12 JPEG into the manager's temp folder, where the page receives uploads, and
    // returns its path.
    File file = new File(AttachmentManager.getTempDir(),parName);
    m_temp.add(file);
    ImageIO.write(new BufferedImage(16,12,BufferedImage.TYPE_INT_RGB),"jpg",file);
    return file.getPath();
  }

  private static String head(String parFile)
  {
    String text = Helper.readTextFile(parFile);
    // Returns at most the first four characters, enough to see a PDF's "%PDF" signature; null when
    // the file can't be read.
    return text == null ? null : text.substring(0,Math.min(4,text.length()));
  }

  // attach to an order (kept or overwritten), generic as PDF, admin
  @Test
  public void attachesKeepsOverwritesAndConvertsToPdf() throws Exception
  {
    String first = upload("up1");
    assertTrue(AttachmentManager.create("order","101","ref.jpg",first,false,false));
    // A successful create moves the upload away, so the temp file no longer exists.
    assertFalse(new File(first).exists());
    String again = upload("up2");
    assertTrue(AttachmentManager.exists("order","101","ref.jpg"));
    // A second create on an existing name returns false; dontOverwrite then discards the waiting
    // upload.
    assertFalse(AttachmentManager.create("order","101","ref.jpg",again,false,false));
    assertTrue(AttachmentManager.dontOverwrite(again));
    assertFalse(new File(again).exists());
    assertTrue(AttachmentManager.overwrite("order","101","ref.jpg",upload("up3")));

    String pdfUpload = upload("up4");
    // With the last flag true the JPEG upload is stored as a PDF under the .pdf name.
    assertTrue(AttachmentManager.createGeneric("order","101","consent.pdf",pdfUpload,false,true));
    assertEquals("%PDF",head(AttachmentManager.getFileGeneric("order","101","consent.pdf")));
    assertFalse(new File(pdfUpload).exists());
    // an upload that isn't an image can't be converted: refused, and kept
    File empty = new File(AttachmentManager.getTempDir(),"up6");
    m_temp.add(empty);
    Helper.writeTextFile(empty.getPath(),"");
    try
    {
      // An empty file isn't an image, so conversion throws IMException; the upload stays in the
      // temp folder and nothing is stored.
      AttachmentManager.create("order","101","notes.pdf",empty.getPath(),false,true);
      fail();
    }
    catch (IMException e)
    {
      assertTrue(e.getMessage(),e.getMessage().startsWith("Couldn't convert "));
    }
    assertTrue(empty.exists());
    assertNull(AttachmentManager.getFile("order","101","notes.pdf"));

    assertTrue(AttachmentManager.createAdmin("form.jpg",upload("up5"),false,false));
    assertArrayEquals(new String[] { "form.jpg" },AttachmentManager.getAdminNames());
  }

  // the pages of a scan gather in a folder (as images, also for a PDF's name); the last makes the PDF
  @Test
  public void scanPagesBecomeOnePdf() throws Exception
  {
    // The page number comes after the first '_' of the upload name, and "2" is the page count.
    // Page 1 is stored as chart#1.jpg in a folder named after the attachment without its
    // extension.
    assertTrue(AttachmentManager.createScanned("scan_1.jpg","order","102","chart.pdf",upload("p1"),false,false,"2",false,true));
    assertTrue(AttachmentManager.isMultiple("order","102","chart"));
    assertArrayEquals(new String[] { "chart#1.jpg" },AttachmentManager.getNamesMultiple("order/102/chart"));
    assertTrue(AttachmentManager.createScanned("scan_2.jpg","order","102","chart.pdf",upload("p2"),false,false,"2",false,true));
    // The second of two pages replaces the folder with the finished chart.pdf.
    assertFalse(new File(ROOT+"/order/102/chart").exists());
    assertEquals("%PDF",head(ROOT+"/order/102/chart.pdf"));
  }

  // a page 1 doesn't replace a scan that is kept; one page only is a plain attachment; admin scans are listed
  @Test
  public void scanRules() throws Exception
  {
    AttachmentManager.createScanned("s_1.jpg","order","103","a.jpg",upload("p1"),false,true,"2",false,false);
    // A second page 1 for the same kept scan name returns false and the folder stays.
    assertFalse(AttachmentManager.createScanned("s_1.jpg","order","103","a.jpg",upload("p2"),false,true,"2",false,false));
    assertTrue(AttachmentManager.isMultipleGeneric("order","103","a"));

    // With a page count of "1" the scan is stored as a plain attachment b.jpg, not a folder.
    assertTrue(AttachmentManager.createScanned("s_1.jpg","order","103","b.jpg",upload("p3"),false,false,"1",false,false));
    assertNotNull(AttachmentManager.getFile("order","103","b.jpg"));

    // With no type and id and the admin flag set, the scan folder ins is an admin attachment,
    // listed by getAdminNames.
    AttachmentManager.createScanned("s_1.jpg",null,null,"ins.jpg",upload("p4"),false,false,"2",true,false);
    assertTrue(AttachmentManager.isMultiple("ins"));
    assertArrayEquals(new String[] { "ins" },AttachmentManager.getAdminNames());
  }

  // an order's attachments, a scan page by page, and a study's through its order number
  @Test
  public void listsOrderAndStudyAttachments() throws Exception
  {
    AttachmentManager.create("order","104","ref.jpg",upload("u1"),false,false);
    AttachmentManager.createGeneric("order","104","consent.pdf",upload("u2"),false,true);
    AttachmentManager.createScanned("s_1.jpg","order","104","id.jpg",upload("p1"),false,true,"2",false,false);
    AttachmentManager.createScanned("s_2.jpg","order","104","id.jpg",upload("p2"),false,true,"2",false,false);
    // Study 9.9.1 links to order 104 through ORDERNUM; 9.9.2 has an empty order number, so it gets
    // no list.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into Dcstudy (STYIUID, ORDERNUM) values ('9.9.1','104'), ('9.9.2','')");
    ps.executeUpdate();
    ps.close();

    Vector<Info> list = AttachmentManager.listAttachmentsForStudy("9.9.1");

    // Four entries: ref.jpg, consent.pdf, and the two scan pages listed as id/0 and id/1, numbered
    // from zero though uploaded as s_1 and s_2.
    assertEquals(4,list.size());
    assertEquals("ref.jpg",list.get(0).title);
    assertEquals(TYPE.JPEG,list.get(0).type);
    // The path is URL-encoded, with / as %2F, and the content type follows the JPEG type.
    assertEquals("/cases/showattachment.jsp?cFileName=order%2F104%2Fref.jpg&cExport=true&cEmbed=true&cContentType=image%2Fjpeg",
                 list.get(0).url);
    Vector<String> generic = new Vector<String>();
    for (Info info : list.subList(1,4))
      generic.add(info.title+" "+info.type);
    // Only the single attachment's position is asserted; the generic ones are compared as a set.
    assertTrue(generic.containsAll(java.util.Arrays.asList("consent.pdf PDF","id/0 JPEG","id/1 JPEG")));
    assertNull(AttachmentManager.listAttachmentsForStudy("9.9.2"));
    // An order number with no attachments gives null rather than an empty list.
    assertNull(AttachmentManager.listAttachments("199"));
  }

  // delete single, generic, admin and scan attachments; re-key an order's attachments
  @Test
  public void deletesAndRekeys() throws Exception
  {
    AttachmentManager.create("order","105","a.jpg",upload("u1"),false,false);
    AttachmentManager.create("order","105","b.jpg",upload("u2"),false,false);
    AttachmentManager.createGeneric("order","105","c.jpg",upload("u3"),false,false);
    AttachmentManager.createAdmin("d.jpg",upload("u4"),false,false);
    AttachmentManager.createScanned("s_1.jpg","order","105","e.jpg",upload("p1"),false,false,"2",false,false);

    assertTrue(AttachmentManager.delete("order","105","a.jpg"));
    // Deleting a name that is already gone returns false.
    assertFalse(AttachmentManager.delete("order","105","a.jpg"));
    assertTrue(AttachmentManager.deleteAdmin("d.jpg"));
    assertTrue(AttachmentManager.deleteFileWithRelativeName("order/105/e"));
    // Only single attachments are named here: generic c.jpg is absent even though it still exists.
    assertArrayEquals(new String[] { "b.jpg" },AttachmentManager.getNames("order","105"));

    assertTrue(AttachmentManager.renameID("105","205"));
    // After renameID the old id has no attachments and the file is found under 205.
    assertNull(AttachmentManager.getNames("order","105"));
    assertNotNull(AttachmentManager.getFile("order","205","b.jpg"));
    assertTrue(AttachmentManager.deleteGeneric("order","205","c.jpg"));
  }

  // re-keying an order's attachments on a fresh run folder (setup/make-run.sh), where no generic attachment was made yet
  @Test
  public void rekeysOnAFreshRunFolder() throws Exception
  {
    Helper.removeDirectoryRecursively(ROOT,true);
    // Rebuilds the run folder with the setup script at the path in the mellevex.run system
    // property; the script must exit 0.
    Process mk = new ProcessBuilder("sh","setup/make-run.sh",System.getProperty("mellevex.run")).inheritIO().start();
    assertEquals(0,mk.waitFor());
    AttachmentManager.create("order","106","a.jpg",upload("u1"),false,false);
    assertTrue(AttachmentManager.renameID("106","206"));
    assertNotNull(AttachmentManager.getFile("order","206","a.jpg"));
  }

  /**
   * regIP drives the printer choice; a non-null parLpParams is posted as lpparams, which replaces
   * the IP-based choice.
   */
  private static IMSession session(String parIP, String parLpParams)
  {
    IMSession session = new IMSession();
    MockHttpServletRequest request = new MockHttpServletRequest();
    if (parLpParams != null)
      request.addParameter("lpparams",parLpParams);
    session.request = request;
    session.regID = "admin";
    session.regIP = parIP;
    return session;
  }

  private static void printers() throws Exception
  {
    new File(CONF+"/printers").mkdirs();
    // One printer per line, most preferred first; anything after the name is that printer's
    // options. localIPs-<printer>.cfg holds the addresses of each printer, as wildcard or CIDR
    // patterns.
    Helper.writeTextFile(CONF+"/printers/printers.cfg","# most preferred first\nwardA -o media=A4\n\nfrontdesk\n");
    Helper.writeTextFile(CONF+"/printers/localIPs-wardA.cfg","10.0.5.*\n");
    Helper.writeTextFile(CONF+"/printers/localIPs-frontdesk.cfg","# the desk\n10.0.0.0/16\n");
  }

  // an image, a scan, a PDF and a page go to the client's printer with its options; the info shown
  @Test
  public void printsOnTheClientsPrinter() throws Throwable
  {
    printers();
    AttachmentManager.create("order","106","a.jpg",upload("u1"),false,false);
    AttachmentManager.create("order","106","doc.pdf",upload("u2"),false,true);
    AttachmentManager.createScanned("s_1.jpg","order","106","e.jpg",upload("p1"),false,false,"2",false,false);
    AttachmentManager.createScanned("s_2.jpg","order","106","e.jpg",upload("p2"),false,false,"2",false,false);
    IMSession ward = session("10.0.5.20",null);

    assertEquals("Printing on the following printer(s): wardA<BR>",AttachmentManager.getPrinterInfo(ward));
    // An empty string means the job was spooled; this first job goes to SPOOL/1.
    assertEquals("",AttachmentManager.printGS("order/106/a.jpg",ward));
    assertEquals("",AttachmentManager.printGS("order/106/e",session("10.0.7.1",null)));
    assertEquals("",AttachmentManager.printPDF(ROOT+"/order/106/doc.pdf",session("192.168.0.1",null)));
    DBLDSEntry entry = new DBLDSEntry();
    entry.setProperty("PANM","Doe^John");
    // The lpparams become the options, and the entry's fields are written to a temp file whose
    // name is added to the URL as cTmpEntryName.
    assertEquals("",AttachmentManager.printHTML("http://127.0.0.1/cases/order.jsp?o=106",session("1.2.3.4","-d lab -n 2"),entry));

    // A job file has tool, dest, options ("-d <printer>" plus the configured options) and the file
    // to print.
    assertEquals("tool=printGS.sh\ndest=wardA\noptions=-d wardA -o media=A4\nprint="+ROOT+"/order/106/a.jpg\n",
                 Helper.readTextFile(SPOOL+"/1/job"));
    assertArrayEquals(new String[] { "e#1.jpg", "e#2.jpg", "job" },Helper.sortCaseInSensitive(new File(SPOOL+"/2").list()));
    assertTrue(Helper.readTextFile(SPOOL+"/2/job").contains("dest=frontdesk\noptions=-d frontdesk\n"));
    assertTrue(Helper.readTextFile(SPOOL+"/3/job").contains("dest=default\noptions=\n"));
    String page = Helper.readTextFile(SPOOL+"/4/job");
    assertTrue(page.contains("options=-d lab -n 2\nprint=http://127.0.0.1/cases/order.jsp?o=106&cTmpEntryName=ldsentry.admin."));
    // 14 is the length of "cTmpEntryName=", so this leaves the entry file's name.
    String entryFile = page.substring(page.indexOf("cTmpEntryName=")+14).trim();
    m_temp.add(new File(AttachmentManager.getTempDir(),entryFile));
    assertEquals("PANM=\"Doe^John\"\n",Helper.readTextFile(SPOOL+"/4/"+entryFile));

    // A missing file isn't spooled; an error text containing "can't read" is returned instead of
    // an empty string.
    assertTrue(AttachmentManager.printGS("order/106/gone.jpg",ward).contains("can't read"));
  }

  // the printer of an IP is the first (most preferred) whose list holds it; lpparams of the request override
  @Test
  public void printerChoice() throws Exception
  {
    printers();
    Helper.writeTextFile(CONF+"/printers/localIPs-frontdesk.cfg","10.0.0.0/16\n10.1.2.3\n");
    assertEquals("[wardA, frontdesk]",DcPrintRep.getPrintersPrioritized().toString());
    assertEquals("wardA",AttachmentManager.getPrinterForIP("10.0.5.9"));
    assertEquals("frontdesk",AttachmentManager.getPrinterForIP("10.0.6.9"));
    assertEquals("frontdesk",AttachmentManager.getPrinterForIP("10.1.2.3"));
    assertNull(AttachmentManager.getPrinterForIP("10.1.2.4"));
    assertEquals(0,DcPrintRep.getPrinterOps(null).length);
    assertEquals(" default printer",AttachmentManager.getPrinterInfoOnButton(session("10.1.2.4",null)));
    // With lpparams the -d printer names are joined with " and "; without them and with no
    // matching printer the button says default printer.
    assertEquals(" lab and ward",AttachmentManager.getPrinterInfoOnButton(session("10.0.5.9","-d lab\n-d ward")));
    // An empty lpparams overrides the IP's wardA and prints on the system default.
    assertEquals("Printing on the system default printer<BR>",AttachmentManager.getPrinterInfo(session("10.0.5.9","")));
    // Printer names are HTML-escaped, so R&D shows as R&amp;D.
    assertEquals("Printing on the following printer(s): R&amp;D, lab<BR>",AttachmentManager.getPrinterInfo(session("10.0.5.9","-d R&D -d lab")));
  }

  @Test
  public void ipPatterns()
  {
    String cfg = CONF+"/printers/ips.cfg";
    new File(CONF+"/printers").mkdirs();
    Helper.writeTextFile(cfg,"# comment\n192.168.*.10\n172.16.0.0/12\n10.0.0.1/32\n");
    assertTrue(LocalIp.isLocal("192.168.77.10",cfg));
    assertFalse(LocalIp.isLocal("192.168.77.11",cfg));
    assertTrue(LocalIp.isLocal("172.31.255.1",cfg));
    assertFalse(LocalIp.isLocal("172.32.0.1",cfg));
    assertTrue(LocalIp.isLocal("10.0.0.1",cfg));
    assertFalse(LocalIp.isLocal("10.0.0.2",cfg));
    // A non-numeric address matches nothing, and a missing config file makes every IP non-local.
    assertFalse(LocalIp.isLocal("not.an.ip.10",cfg));
    assertFalse(LocalIp.isLocal("10.0.0.1",CONF+"/printers/none.cfg"));
  }

  // the name helpers: the extension keeps its dot; the page number follows the first '_' of an upload's name
  @Test
  public void nameHelpers()
  {
    // The extension starts at the last dot and keeps it; a name without a dot gives "".
    assertEquals(".pdf",AttachmentManager.getExtension("a.b/c.pdf"));
    assertEquals("",AttachmentManager.getExtension("scan"));
    assertEquals("c:\\up\\x",AttachmentManager.getNameWithoutExtension("c:\\up\\x.jpg"));
    // Both / and \ count as separators, so only the part after the last one is left.
    assertEquals("x.jpg",AttachmentManager.getRelativeName("c:\\up/dir\\x.jpg"));
    // getBaseName drops the folder, the extension and the page suffix from '_'.
    assertEquals("scan",AttachmentManager.getBaseName("/tmp/scan_2.jpg"));
    assertTrue(AttachmentManager.isImage("A.JPEG"));
    assertFalse(AttachmentManager.isImage("a.pdf"));
    assertTrue(AttachmentManager.isPdf("a.PDF"));
    assertFalse(AttachmentManager.isPdf("pdf"));
    assertEquals(3,AttachmentManager.nameMultiple("/tmp/scan_3.jpg"));
    // -1 means no page number: no '_' at all, or a non-numeric part after it.
    assertEquals(-1,AttachmentManager.nameMultiple("scan.jpg"));
    assertEquals(-1,AttachmentManager.nameMultiple("scan_x.jpg"));
  }
}
