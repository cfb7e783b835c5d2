/*
 * Tests the DICOM server settings page and server control through DicomSrvToolbox. Settings posted
 * as request parameters are saved by saveConfQR, then read back by printDICOMOptionsForm, as a
 * form with the '@' right or as read-only text without it. Each step builds a fresh Page, so no
 * request, session or captured HTML is shared; the settings file on disk is the only state carried
 * from a save to the next page, and it is deleted after every test. The restart test writes the
 * system TCP port itself and stops the server again in a finally block.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.util.DeviceConfig;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;

import java.io.File;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

public class DicomServerTest
{
  /**
   * The settings file the save writes: removeSettings deletes it after each test, and the
   * refused-save test checks that it is absent.
   */
  private static final String SETTINGS_FILE = IMEnvBase.getEnv("DICOM_VAR")+"/server.cfg";
  /**
   * Name and value pairs of a valid save. The AE is padded with spaces so the form can show it
   * trimmed to STORE1. cbQRcaseMode is left out, so the form shows that box unchecked and the log
   * carries no case setting.
   */
  private static final String[] SETTINGS = { "port", "11120", "portTLS", "0", "ae", " STORE1 ", "ts", "xe", "pdu", "32768",
    "sendto", "30", "recvto", "40", "conto", "20", "waitto", "5", "querylimit", "100", "storescu", "-v",
    "cbQRemptyMatching", "true", "cbKeepAlive", "true" };

  /**
   * Runs after every test, so settings saved in one test never reach the next.
   */
  @After
  public void removeSettings()
  {
    Page.remove(SETTINGS_FILE);
  }

  /**
   * Saves as user admin from the page's request, logging through a Syslog on the operation log
   * facility, whose last line Page.lastOperLog reads back.
   */
  private static void save(Page parPage) throws IMException
  {
    DicomSrvToolbox.saveConfQR(parPage.request,"admin",new Syslog("DicomSrvToolbox",0,IMEnvBase.getEnv("LOG_OPER_FACILITY")));
  }

  // the settings saved are those the form shows next, and the operation log has them
  @Test
  public void savedSettingsShowInTheFormAndTheLog() throws Exception
  {
    // One page saves and a second page with no parameters only renders, so whatever the form shows
    // can only come from the saved file.
    save(new Page("@",SETTINGS));
    Page page = new Page("@");
    DicomSrvToolbox.printDICOMOptionsForm(page.session);

    String html = page.html.toString();
    assertTrue(html.contains("NAME=\"port\" VALUE=\"11120\""));
    assertTrue(html.contains("NAME=\"ae\" VALUE=\"STORE1\""));
    assertTrue(html.contains("<OPTION value=\"xe\" SELECTED>"));
    assertTrue(html.contains("<OPTION selected>32768"));
    assertTrue(html.contains("NAME=\"cbQRcaseMode\" VALUE=\"true\">"));
    assertTrue(html.contains("NAME=\"cbQRemptyMatching\" VALUE=\"true\"CHECKED"));
    assertFalse(html.contains("NAME=\"arch\""));
    // the empty-matching box is logged as such, not as case sensitivity (the box left out isn't logged)
    String log = Page.lastOperLog();
    // The log line holds the operation, the user and the port; only its start and its end are
    // checked.
    assertTrue(log, log.contains("Admin serverdicom USER=\"admin\" SERVER_DICOM_TCP_PORT=\"11120\""));
    assertTrue(log, log.endsWith("SERVER_DICOM_EMPTYMATCHING=\"true\""));
    assertFalse(log, log.contains("CASESENSITIVE"));
  }

  // a bad value is refused with its message and nothing is saved
  @Test
  public void badSettingsAreRefusedWithTheirMessage() throws Exception
  {
    // Each row is a parameter, a bad value put over the valid set, and the exact message expected;
    // one bad value per save, so each message is checked on its own.
    String[][] bad = { { "port", "70000", "TCP Port must be between 0 and 65535." },
                       { "ae", "BAD\\AE", "Storage AE must not contain the character '\\'." },
                       { "ae", "ABCDEFGHIJKLMNOPQ", "Storage AE must not be longer than 16 characters." },
                       { "ae", " ", "Storage AE must not be empty." },
                       { "ts", "xz", "Preferred transfer syntax is not a known transfer syntax: xz." },
                       { "sendto", "-1", "Send timeout must be at least 0." },
                       { "recvto", "ten", "Receive timeout must be a whole number." } };
    for (int i=0; i<bad.length; i++)
    {
      // A fresh page for each case, so the request holds the valid settings plus only this one bad
      // value.
      Page page = new Page("@",SETTINGS);
      // setParameter replaces the value the constructor added instead of adding a second one.
      page.request.setParameter(bad[i][0],bad[i][1]);
      try
      {
        save(page);
        // Reached only if the save accepted the bad value; the failure message names the field and
        // the value.
        fail(bad[i][0]+"="+bad[i][1]);
      }
      catch (IMException e)
      {
        assertEquals(bad[i][2],e.getMessage());
      }
    }
    // Checked once after all seven cases: none of the refused saves wrote the file.
    assertFalse(new File(SETTINGS_FILE).exists());
  }

  // the AE and number checks: what an empty optional AE gives, the bounds themselves
  @Test
  public void valueChecksKeepTheirBounds() throws Exception
  {
    // With the optional flag true, a null AE stays null, while a blank one trims to an empty
    // string instead of failing.
    assertNull(DeviceConfig.convert2AE(null,"Archive Query AE",true));
    assertEquals("",DeviceConfig.convert2AE(" ","Archive Query AE",true));
    // Only the ends are trimmed; the inner space of "A B" is kept.
    assertEquals("A B",DeviceConfig.convert2AE(" A B ","Storage AE",false));
    // The upper bound itself is accepted once the leading space is trimmed.
    assertEquals(65535,DeviceConfig.convert2Int(" 65535","TCP Port",0,65535));
    // With a maximum of Integer.MIN_VALUE, below the minimum of 0, the test expects
    // Integer.MAX_VALUE to be accepted as it is.
    assertEquals(Integer.MAX_VALUE,DeviceConfig.convert2Int(""+Integer.MAX_VALUE,"PDU size",0,Integer.MIN_VALUE));
  }

  // without the right '@' the settings are shown as text, without a form
  @Test
  public void withoutRootRightTheSettingsAreReadOnly() throws Exception
  {
    // The settings are saved with full rights, then shown to a page whose only right is A.
    save(new Page("@",SETTINGS));
    Page page = new Page("A");
    DicomSrvToolbox.printDICOMOptionsForm(page.session);

    String html = page.html.toString();
    // Neither a form nor any input field may appear.
    assertFalse(html.contains("<FORM") || html.contains("<INPUT"));
    assertTrue(html.contains("<TD>TCP Port:</TD><TD>11120</TD>"));
    // The transfer syntax xe is shown by its description, not by its code.
    assertTrue(html.contains("Prefer Little Endian Explicit VR"));
    // cbQRcaseMode was not saved, so case sensitivity reads no.
    assertTrue(html.contains("<TD>Case sensitive:</TD><TD>no</TD>"));
  }

  // restarting the DICOM server starts it on the port saved; the status shows each component
  @Test
  public void restartedDicomServerRunsOnItsPort() throws Exception
  {
    // Binding port 0 lets the system pick a free port; the socket is closed again so the server
    // can bind that port.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    // The port goes into the system config, and the test then expects the restarted server's
    // command line to end with it.
    SystemConfig sc = new SystemConfig();
    sc.setPortTCP(port);
    sc.save();
    // The control script the finally block uses to stop the server, whether or not the assertions
    // pass.
    String ctrl = IMEnvBase.getEnv("HOME")+"/component/dicom/ctrl";
    try
    {
      DicomSrvToolbox.restart("dicom");
      String status = "";
      // Polls up to 50 times until a component reports OK. The 200 ms sleep is in the update part,
      // so it runs after each try, giving about 10 seconds in all.
      for (int i=0; i<50 && !status.contains("<TD>OK\n"); i++, Thread.sleep(200))
        status = DicomSrvToolbox.getServerStatus(new Page("@").session);
      // While the server runs, Restart is shown disabled instead of as a link.
      assertTrue(status,status.contains("Dicom storage server:</TD><TD>OK\n</TD><TD><span class=FontDisabled>Restart</span>"));
      assertTrue(status,status.contains("HL7 message server:</TD><TD>DISABLED"));
      assertTrue(status,status.contains("Task Queue server:"));
      // The PID file names the running process. Its /proc cmdline separates the arguments with NUL
      // bytes, so this checks that the port is the last argument.
      String pid = Helper.readTextFile(IMEnvBase.getEnv("DICOM_PID")).trim();
      assertTrue(Helper.readTextFile("/proc/"+pid+"/cmdline").endsWith("\0"+port+"\0"));
    }
    finally
    {
      Helper.runCommand(new String[] { ctrl, "stop" });
    }
    // After the stop, the status row for the same component is built directly and now offers
    // Restart as a link.
    String status = DicomSrvToolbox.serverStatusRow(new Page("@").session,"dicom","Dicom storage server",IMEnvBase.getEnv("DICOM_PID"));
    assertTrue(status,status.contains("Not running\n</TD><TD><A href=\"srvinfo.jsp?p_op=Restart&p_cmp=dicom\">"));
  }
}
