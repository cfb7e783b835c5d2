/*
 * Checks the HTML fragments that DicomSrvToolbox builds for the server information pages: disk and
 * archive usage, predicted yearly volume, disk limits, licence, registration, version, product
 * type and site ID. Each test writes the configuration files or Dcstudy rows it needs, calls the
 * toolbox, and asserts on substrings of the returned HTML. It then removes what it wrote in a
 * finally block, so later tests see the defaults again. Sessions from Page("@") and Page("A")
 * decide whether a form comes back editable or as plain text.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.scheduler.SchedulerInterface;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.sql.PreparedStatement;
import java.util.GregorianCalendar;
import org.junit.Test;

public class ServerInfoTest
{
  // the disk usage of each disk from the disk check's information; none: no info
  @Test
  public void diskUsageShowsEachDisk() throws Exception
  {
    // The last number of each row is that area's share of its device. Two rows share /dev/sda1, so
    // the page has to group areas by device.
    String diskInfo = IMEnvBase.getEnv("VAR")+"/disk_info";
    Helper.writeTextFile(diskInfo,"# disk check\nDATA /dev/sda1 1000000 600000 400000 300000\n"
                         +"PROCESSED /dev/sda1 1000000 600000 400000 100000\nCACHE /dev/sdb1 500000 100000 400000 50000\n");
    try
    {
      String html = DicomSrvToolbox.getDiskUsage();
      assertTrue(html.contains("<h4>Disk /dev/sda1</h4>") && html.contains("<h4>Disk /dev/sdb1</h4>"));
      // sda1: system 200000 KB (20%), data 30%, processed 10%, free 40%; sdb1 has half the widest bar
      assertTrue(html.contains("System</TD>\n<TD align=right> 195&nbsp;M</TD>\n<TD align=right> 20&nbsp;%"));
      // 300000 KB / 1024 is 292.97 and shows as 292, so megabytes are cut down, not rounded.
      // System's 200000 KB gives 195 the same way.
      assertTrue(html.contains("Data</TD>\n<TD align=right> 292&nbsp;M</TD>\n<TD align=right> 30&nbsp;%"));
      // This Cache row is sdb1's: 50000 KB is 48 M, and 10 % of its 500000 KB.
      assertTrue(html.contains("Cache</TD>\n<TD align=right> 48&nbsp;M</TD>\n<TD align=right> 10&nbsp;%"));
      assertTrue(html.contains("<TABLE border=0 width=\"250\""));
    }
    finally
    {
      Page.remove(diskInfo);
    }
    // Once disk_info is gone, the same call gives a placeholder text instead of failing.
    assertTrue(DicomSrvToolbox.getDiskUsage().contains("No Info Available"));
  }

  // the archive's disk when there is an archive, nothing when there is none
  @Test
  public void archiveUsageOnlyWithAnArchive() throws Exception
  {
    // Before archive.conf exists there is no archive, and the fragment is empty.
    assertEquals("",DicomSrvToolbox.getArchiveUsage());
    // The folder named as MountPoint below is created under ARCHIVE_DIR first, so the mount point
    // exists.
    new File(IMEnvBase.getEnv("ARCHIVE_DIR"),"vol1").mkdirs();
    Helper.writeTextFile(IMEnv.ARCHIVE_CONF,"Archive=\"yes\"\nMountPoint=\"vol1\"\n");
    try
    {
      String html = DicomSrvToolbox.getArchiveUsage();
      assertTrue(html.contains("<H3>Archive Disk Usage Information</H3>"));
      assertTrue(html.contains("Archived Data") && html.contains("Free"));
    }
    finally
    {
      Page.remove(IMEnv.ARCHIVE_CONF);
    }
  }

  // a year's studies, their size and orders, from those of the last days (30 days; orders 14)
  @Test
  public void volumeIsPredictedFromTheRecentStudiesAndOrders() throws Exception
  {
    GregorianCalendar day = new GregorianCalendar();
    String today = Helper.calcDayStr(day);
    day.add(GregorianCalendar.DAY_OF_YEAR,-14);
    String from = Helper.calcDayStr(day);
    // Baselines are read before inserting, so the checks hold whatever studies the database
    // already has.
    long count = Long.parseLong(VolumeChecker.predictAnnualCount());
    long volume = Long.parseLong(VolumeChecker.predictAnnualVolume());
    int orders = SchedulerInterface.getOrderNum(from,today);
    PreparedStatement ps = IMEnv.getDB().prepareStatement(
      "insert into Dcstudy (STYIUID,NUMOFIMG,STUDYDATE,STUDYSIZE,ORDERNUM) values (?,?,?,1024,?)");
    try
    {
      // 30 new studies (one ordered), one old, one order without images yet
      for (int i=0; i<32; i++)
      {
        ps.setString(1,"1.2.826.7.3."+i);
        // Row 31 has no images, and row 30 is dated 1999, outside the recent window. Neither may
        // add to the study count or volume.
        ps.setInt(2,(i == 31) ? 0 : 5);
        ps.setString(3,(i == 30) ? "19990101" : today);
        ps.setString(4,(i == 0 || i == 31) ? "ORD"+i : "");
        ps.executeUpdate();
      }
      // 30 studies with images in the 30-day window scale to 30*365/30 = 365 more a year.
      assertEquals(count+365,Long.parseLong(VolumeChecker.predictAnnualCount()));
      // Each of the 30 studies adds STUDYSIZE 1024, so the yearly volume grows by 365*1024 =
      // 373760.
      assertEquals(volume+365*1024,Long.parseLong(VolumeChecker.predictAnnualVolume()));
      // ORD0 and ORD31 both fall in the 14-day window. ORD31 counts although its study has no
      // images yet.
      assertEquals(orders+2,SchedulerInterface.getOrderNum(from,today));
      String html = DicomSrvToolbox.getVolumeInformation();
      assertTrue(html.contains("study count:</nobr></td>\n<td>"+(count+365)+"</td>"));
      // Integer arithmetic: with no earlier orders, 365*2/14 = 730/14 = 52, the fraction dropped.
      assertTrue(html.contains("order count:</nobr></td>\n<td>"+(365*(orders+2)/14)+"</td>"));
    }
    finally
    {
      // The LIKE pattern matches only the IDs inserted above.
      IMEnv.getDB().prepareStatement("delete from Dcstudy where STYIUID like '1.2.826.7.3.%'").executeUpdate();
    }
  }

  // the disk limits saved show in the form (as text without '@'); a limit that isn't a number is refused
  @Test
  public void diskLimitsAreSavedAndShown() throws Exception
  {
    try
    {
      // With no limit.conf, the free limit shows its default of 10.
      assertTrue(DicomSrvToolbox.getDiskLimitForm(new Page("@").session).contains("NAME=\"freelimit\" VALUE=\"10\""));
      DicomSrvToolbox.saveLimitConf("20","25");
      String html = DicomSrvToolbox.getDiskLimitForm(new Page("@").session);
      assertTrue(html.contains("NAME=\"freelimit\" VALUE=\"20\"") && html.contains("NAME=\"mincache\" VALUE=\"25\""));
      // Without '@', the same form shows the saved limit as text with a percent sign instead of an
      // input.
      assertTrue(DicomSrvToolbox.getDiskLimitForm(new Page("A").session).contains("<TD>Safety free limit:</TD><TD>20 %</TD>"));
      try
      {
        DicomSrvToolbox.saveLimitConf("lots","25");
        fail();
      }
      catch (IMException e)
      {
        // refused
      }
    }
    finally
    {
      Page.remove(Page.conf("limit.conf"));
    }
  }

  // no licence: invalid, no component; not registered ($ETC/setenv.prp names no registration);
  // the version of an integration server lists its components; the product type can't be chosen
  @Test
  public void licenceRegistrationVersionAndProductType() throws Exception
  {
    String licence = DicomSrvToolbox.getLicenseInfo(new Page("@").session);
    // With no licence, every component reads No, so "Yes" may appear nowhere.
    assertTrue(licence.contains("Invalid<BR>") && licence.contains("Archive: No") && !licence.contains("Yes"));
    assertTrue(DicomSrvToolbox.getRegistrationStatus().contains("The server is not registered"));
    // An unregistered server has no ID at all: null, not an empty string.
    assertNull(DicomSrvToolbox.getServerID());

    String version = DicomSrvToolbox.getVersionInfo();
    assertTrue(version.contains("<B>Integration Server</B>") && version.contains("<TD>dicom</td>"));
    // With nothing chosen, the product type is the NAME_PB123 constant, which the root form shows
    // by name.
    assertEquals(DicomSrvToolbox.NAME_PB123,DicomSrvToolbox.getProductType());
    assertTrue(DicomSrvToolbox.getProductTypeForm(new Page("@").session).contains("<TD>\nPractice Builder 1-2-3</TD>"));
    // Without '@', there is no product type form at all.
    assertEquals("",DicomSrvToolbox.getProductTypeForm(new Page("A").session));
  }

  // the site ID is saved with the right '@' only
  @Test
  public void siteIdIsSavedWithRootRightOnly()
  {
    try
    {
      // A save by a session without '@' is ignored, and the site ID stays empty.
      DicomSrvToolbox.saveSiteCfg(new Page("A","siteID","S1").session);
      assertEquals("",DicomSrvToolbox.getSiteID());
      DicomSrvToolbox.saveSiteCfg(new Page("@","siteID","S2").session);
      assertEquals("S2",DicomSrvToolbox.getSiteID());
      // The root form offers the saved ID in an input of at most 20 characters; 'A' sees it as
      // text.
      assertTrue(DicomSrvToolbox.getSiteSettingsForm(new Page("@").session).contains("name=\"siteID\" size=12 maxlength=20 value=\"S2\""));
      assertTrue(DicomSrvToolbox.getSiteSettingsForm(new Page("A").session).contains("<TD>\nS2</TD>"));
    }
    finally
    {
      Page.remove(IMEnv.SITE_CONF);
    }
  }
}
