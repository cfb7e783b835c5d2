/*
 * Checks that each settings form of DicomSrvToolbox shows what its save method wrote. For the
 * right '@' the settings appear as inputs, and for 'A' as plain text or a reduced form. Every save
 * writes one of the files in FILES. removeSettings deletes them all after each test, so each test
 * starts from the defaults. Tests save through the toolbox or write a file by hand, then read back
 * the form HTML and assert on substrings. Input that is not valid must raise an exception.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import org.junit.After;
import org.junit.Test;

public class SettingsFormsTest
{
  private static final String HL7 = IMEnvBase.getEnv("HL7_VAR")+"/server.cfg";
  private static final String EDIT = IMEnvBase.getEnv("IFACE_VAR")+"/edit.cfg";
  private static final String[] FILES = { HL7, IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), IMEnv.SECURITY_REC, Page.conf("passwd.conf"),
    Page.conf("system.rec"), Page.conf("dotcom.cfg"), EDIT, Page.conf("cdburn.conf"), Page.conf("daily.rec"), Page.conf("institution"),
    Page.conf("localIPs.cfg"), Page.conf("searchSelectOptionsLimit.cfg"), Page.conf("dateformat.cfg"), Page.conf("timeformat.cfg"),
    Page.conf("amountformat.cfg"), IMEnv.GUI_CONF, Page.conf("fax.conf") };

  @After
  public void removeSettings()
  {
    Page.remove(FILES);
  }

  // HL7 settings: defaults, a save tells whether anything changed and sets the local line of the device table
  @Test
  public void hl7SettingsAreSavedAndShown()
  {
    // With no server.cfg, HL7 is off and the port is 2575.
    assertEquals("off",DicomSrvToolbox.readHL7Config().getProperty("HL7_TOGGLE"));
    assertEquals("2575",DicomSrvToolbox.readHL7Config().getProperty("HL7_PORT"));
    Helper.writeTextFile(FILES[1],"LOCAL - - - - -\nRIS 10.0.0.5 2575 - RIS HOSP\n");
    // The first save returns true because it changed the settings. The same values a second time
    // return false.
    assertTrue(DicomSrvToolbox.saveHL7Config("on","11121","APP",""));
    assertFalse(DicomSrvToolbox.saveHL7Config("on","11121","APP",""));

    // Only the fifth field of the LOCAL line takes the application name; the RIS line is kept
    // exactly.
    assertEquals("LOCAL - - - APP -\nRIS 10.0.0.5 2575 - RIS HOSP\n",Helper.readTextFile(FILES[1]));
    // a device table of more than 1 KB, its names beyond ASCII
    StringBuffer devices = new StringBuffer();
    // 39 lines of about 32 characters each come to some 1250 characters, over 1 KB, and half the
    // names carry a u-umlaut. The table must survive the rewrite without being cut short or losing
    // characters.
    for (int i = 1; i < 40; i++)
      devices.append("RIS"+i+" 10.0.0."+i+" 2575 - RIS "+(i%2 == 0 ? "D\u00fcsseldorf" : "Z\u00fcrich")+"\n");
    Helper.writeTextFile(FILES[1],"LOCAL - - - - -\n"+devices);
    assertTrue(DicomSrvToolbox.saveHL7Config("on","11121","APP2",""));
    // Apart from the LOCAL line, the whole table must come back byte for byte.
    assertEquals("LOCAL - - - APP2 -\n"+devices,Helper.readTextFile(FILES[1]));
    String html = DicomSrvToolbox.getHL7OptionsForm(new Page("@").session);
    // The root form has "on" selected and the port in an input; 'A' sees the port as text.
    assertTrue(html.contains("<OPTION VALUE=\"on\" SELECTED>") && html.contains("NAME=\"hl7Port\" VALUE=\"11121\""));
    assertTrue(DicomSrvToolbox.getHL7OptionsForm(new Page("A").session).contains("<TD>Port:</TD><TD>11121</TD>"));
  }

  // security settings; the timeout must be a number
  @Test
  public void securitySettingsAreSavedAndShown() throws Exception
  {
    // The password rules come from passwd.conf, written here by hand, since saveSecurityRec takes
    // only the mode and the timeout.
    Helper.writeTextFile(FILES[3],"strength=\"medium\"\nuseupper=\"true\"\n");
    DicomSrvToolbox.saveSecurityRec("On","30");
    String html = DicomSrvToolbox.getSecurityOptionsForm(new Page("@").session);
    assertTrue(html.contains("<OPTION SELECTED>On") && html.contains("name=\"vTimeout\" size=4 maxlength=4 value=\"30\""));
    // Strength medium is the selected option, and useupper true shows as the checked pwBit0 box.
    assertTrue(html.contains("value=\"medium\"SELECTED") && html.contains("name=\"pwBit0\" value=\"true\" checked=true"));
    // a letter, or a digit beyond Latin-1 (a full-width zero)
    for (String timeout : new String[] { "3x", "3\uff10" })
    {
      try
      {
        // The full-width zero is a Unicode decimal digit (Character.isDigit is true for it), yet
        // it must be refused like a letter.
        DicomSrvToolbox.saveSecurityRec("On",timeout);
        fail();
      }
      catch (IMGeneralException e)
      {
        assertEquals("The timeout may contain only number.",e.getMessage());
      }
    }
  }

  // timer settings, copied to the other servers (here one more run folder); curl's only with '@'
  @Test
  public void timerSettingsAreSavedAndProliferated() throws Exception
  {
    // A second server's run folder under TMP, with the var/conf folder the copy is written to.
    // dotcom.cfg names it by SERVERS and RUN_server2.
    File other = new File(IMEnvBase.getEnv("TMP"),"server2");
    new File(other,"var/conf").mkdirs();
    Helper.writeTextFile(Page.conf("dotcom.cfg"),"SERVERS=\"server2\"\nRUN_server2=\""+other+"\"\n");
    // The arguments are lock timeout then curl timeout. The copied system.rec lists CURL_TIMEOUT
    // first all the same.
    DicomSrvToolbox.saveSystemRec("15","200");

    assertEquals("CURL_TIMEOUT=\"200\"\nSYSTEM_LOCK_TIMEOUT=\"15\"\n",Helper.readTextFile(other+"/var/conf/system.rec"));
    // The second server's folder is deleted at once, so later runs don't find it.
    Helper.removeDirectoryRecursively(other.getPath());
    assertTrue(DicomSrvToolbox.getTimerSettingsForm(new Page("@").session).contains("name=\"curlTimeout\" size=4 maxlength=4 value=\"200\""));
    assertTrue(DicomSrvToolbox.getTimerSettingsForm(new Page("A").session).contains("name=\"curlTimeout\" value=\"200\">200"));
    try
    {
      // A negative lock timeout throws IMException.
      DicomSrvToolbox.saveSystemRec("-1","200");
      fail();
    }
    catch (IMException e)
    {
      // refused
    }
  }

  // edit and media-export settings; a burn value that isn't a positive number keeps the one before
  @Test
  public void studyOperationSettingsAreSavedAndShown() throws Exception
  {
    // The null second setting keeps its default, which the form shows as Soft selected.
    DicomSrvToolbox.saveEditCfg("Hard",null,"true","deleteImmediately");
    // "0" for the ISO images and "x" for the space aren't positive numbers. The form keeps 10 and
    // empty for them, while 5 and 30 are saved.
    DicomSrvToolbox.saveBurnCfg("5","0","x","30");
    Page page = new Page("@");
    // This form is printed into page.html rather than returned, so the HTML is read from the Page
    // afterwards.
    DicomSrvToolbox.printStudyOperationOptionsForm(page.session);

    String html = page.html.toString();
    assertTrue(html.contains("<OPTION VALUE=\"Hard\"selected>Hard (cannot") && html.contains("<OPTION VALUE=\"Soft\"selected>Soft\n"));
    assertTrue(html.contains("<OPTION VALUE=\"true\"selected>") && html.contains("\"deleteImmediately\"selected>"));
    assertTrue(html.contains("name=\"burnMaxProcess\" value=\"5\"") && html.contains("name=\"burnMaxIsoImage\" value=\"10\""));
    assertTrue(html.contains("name=\"burnMaxSpace\" value=\"\"") && html.contains("name=\"burnExpired\" value=\"30\""));
    page = new Page("A");
    DicomSrvToolbox.printStudyOperationOptionsForm(page.session);
    // For 'A' there is no form element, but the settings are still listed.
    assertFalse(page.html.toString().contains("<FORM"));
    assertTrue(page.html.toString().contains("<TD>Apply to Shortcut"));
  }

  // purge settings; the old keys are still read
  @Test
  public void purgeSettingsAreSavedAndShown()
  {
    // Only the old keys are written. PurgeLong's "+90 days" shows as the purge time of regular
    // studies.
    Helper.writeTextFile(Page.conf("daily.rec"),"PurgeShort=\"+14 days\"\nPurgeLong=\"+90 days\"\n");
    assertTrue(DicomSrvToolbox.getRegularTasksForm(new Page("A").session).contains("Purge Regular studies after:</TD>\n<TD>\n90 days"));
    // " 7" is saved as 7, the empty order value stays empty, and with a null limit the form shows
    // 7, the same as the final value.
    DicomSrvToolbox.saveDailyRec(" 7","60","",null);
    String html = DicomSrvToolbox.getRegularTasksForm(new Page("@").session);
    assertTrue(html.contains("name=\"final\" size=6 maxlength=6 value=\"7\"") && html.contains("name=\"study\" size=6 maxlength=6 value=\"60\""));
    assertTrue(html.contains("name=\"order\" size=6 maxlength=6 value=\"\"") && html.contains("name=\"limit\" size=6 maxlength=6 value=\"7\""));
  }

  // institution text and LAN addresses, empty at first
  @Test
  public void institutionAndLocalIPsAreSavedAndShown()
  {
    assertTrue(DicomSrvToolbox.getInstitutionInfoForm(new Page("@").session).contains("rows=6></TEXTAREA>"));
    DicomSrvToolbox.saveInstitution("St. Mary <Clinic>\n1 Main St");
    DicomSrvToolbox.saveLocalIPsCfg("127.0.0.*\n10.0.0.0/24");
    // The text is HTML-escaped and its line break becomes &#10;, so it stays intact inside the
    // TEXTAREA.
    assertTrue(DicomSrvToolbox.getInstitutionInfoForm(new Page("@").session).contains(">St. Mary &lt;Clinic&gt;&#10;1 Main St</TEXTAREA>"));
    String html = DicomSrvToolbox.getLocalIPsForm(new Page("@").session);
    // The help text gives both accepted forms: a wildcard and a range with a prefix length.
    assertTrue(html.contains(">127.0.0.*&#10;10.0.0.0/24</TEXTAREA>") && html.contains("127.0.0.*&nbsp;or&nbsp;127.0.0.0/24"));
  }

  // the limit is saved (and logged) only when the form was sent
  @Test
  public void filteredListLimitIsSavedWhenSent()
  {
    // Without l_op=Change, the oLimit parameter is ignored: the form shows -1 and nothing is
    // saved.
    assertTrue(DicomSrvToolbox.getFilteredListSettingsForm(new Page("@","oLimit","9").session).contains("value=\"-1\""));
    Page page = new Page("@","l_op","Change","oLimit","25");
    // The user ID set here appears in the operation log line checked below.
    page.session.regID = "jane";

    assertTrue(DicomSrvToolbox.getFilteredListSettingsForm(page.session).contains("name=\"oLimit\" size=2 maxlength=3 value=\"25\""));
    // The file holds just the number, with no key and no line break.
    assertEquals("25",Helper.readTextFile(Page.conf("searchSelectOptionsLimit.cfg")));
    assertTrue(Page.lastOperLog().endsWith("Admin serverfiltered USER=\"jane\" SERVER_FILTERED_LIMIT=\"25\""));
  }

  // the display formats, changed state, normality, priors and fax settings as set, and the date in the format
  @Test
  public void displaySettingsFormsShowTheSettings()
  {
    IMSession session = new Page("@").session;
    // With no GUI config, the list sample is "Last, First M Suffix" and the common sample adds the
    // prefix and dots.
    assertTrue(DicomSrvToolbox.getNameFormattingForm(session).contains("List sample: <b>Jones, John J Jr.</b>"));
    assertTrue(DicomSrvToolbox.getNameFormattingForm(session).contains("Common sample: <b>Mr. John J. Jones Jr.</b>"));
    Helper.writeTextFile(Page.conf("dateformat.cfg"),"d.M y");
    Helper.writeTextFile(Page.conf("timeformat.cfg"),"hh:mm");
    Helper.writeTextFile(Page.conf("amountformat.cfg"),"{3} EUR");
    Helper.writeTextFile(IMEnv.GUI_CONF,"ListNameFormat=\"$1$0\"\nChangedPresentation=\"Color\"\nShowNormality=\"true\"\n"
                         +"SuppressLocalOnly=\"true\"\nUsePersonNameFilter=\"simple\"\n");
    Helper.writeTextFile(Page.conf("fax.conf"),"drivername=\"hylafax\"\n");

    // ListNameFormat "$1$0" turns the list sample into "John Jones".
    assertTrue(DicomSrvToolbox.getNameFormattingForm(session).contains("List sample: <b>John Jones</b>"));
    assertTrue(DicomSrvToolbox.getNameFormattingForm(session).contains("<option value=\"simple\" selected>"));
    String html = DicomSrvToolbox.getDateFormattingForm(session);
    // In "d.M y", the single M selects the month-name option MMM, and the space before y is kept
    // as a separator value.
    assertTrue(html.contains("<OPTION VALUE=\"M\" SELECTED>MMM") && html.contains("name=\"dateSep3\" value=\" \""));
    assertTrue(html.contains("<OPTION  SELECTED>hh:mm\n") && html.contains("<OPTION  SELECTED>hh:mm\n<OPTION >hh:mm:ss"));
    html = DicomSrvToolbox.getAmountFormattingForm(session);
    // "{3} EUR" gives an empty prefix, option 3 (1.234,56) and "EUR" after the amount without its
    // leading space.
    assertTrue(html.contains("name=\"amountPre\" value=\"\"") && html.contains("<OPTION value=\"3\" SELECTED>1.234,56"));
    assertTrue(html.contains("name=\"amountPost\" value=\"EUR\""));
    assertTrue(DicomSrvToolbox.getChangedPresentationForm(session).contains("<OPTION SELECTED>Color"));
    assertTrue(DicomSrvToolbox.getChangedPresentationForm(new Page("A").session).contains("<TD>\nColor</TD>"));
    html = DicomSrvToolbox.getNormalitySettingsForm(session);
    assertTrue(html.contains("value=\"Normal\"") && html.contains("\"showNormality\" value=\"true\" checked=true"));
    // normalByDefault isn't in the config, so its box is left unchecked.
    assertTrue(html.contains("\"normalByDefault\" value=\"true\">"));
    assertTrue(DicomSrvToolbox.getSuppressLocalOnlyForm(session).contains("value=\"false\">"));
    assertTrue(DicomSrvToolbox.getFaxSettingsForm(session).contains("name=\"drivername\" value=\"hylafax\""));
    // The current date comes as two-digit day, dot, three-letter month, two-digit year, then hour
    // and minute.
    assertTrue(DicomSrvToolbox.getCurrentDate().matches("\\d\\d\\.[A-Z][a-z][a-z] \\d\\d \\d\\d:\\d\\d"));
    // Only the first 10 characters, the date and the space after it, are compared. A minute
    // passing between the two calls can't break the test.
    assertTrue(DicomSrvToolbox.getCurrentDateForm(session).contains(DicomSrvToolbox.getCurrentDate().substring(0,10)));
  }
}
