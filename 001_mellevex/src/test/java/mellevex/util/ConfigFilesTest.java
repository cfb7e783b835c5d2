/*
 * Tests property files. IMProperties writes and reads .rec files whose values hold quotes,
 * backslashes and newlines, reads single keys from a hand-written file, and sets a key in place.
 * DualPropsConfigReader lets a site file override a default file.
 */
package mellevex.util;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFilesTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  @Test
  public void recFileKeepsQuotedValues() throws Exception
  {
    String file = m_tmp.newFile("a.rec").getPath();
    IMProperties written = new IMProperties();
    written.setProperty("TITLE","say \"hi\" to C:\\x\nand bye");
    written.setProperty("EMPTY","");
    written.recWrite(file);

    IMProperties read = new IMProperties();
    read.recRead(file);
    // The two objects are equal after the write and read, so recRead undoes the escaping that
    // recWrite applies, and an empty value survives the round trip.
    assertEquals(written,read);

    // as the pages write security.rec by hand
    Helper.writeTextFile(file,"# security\noptSecure=\"On\"\noptTimeout=60\n");
    assertEquals("On",IMProperties.readValueFromFile(file,"optSecure",0));
    IMProperties.setValueInFile(file,"siteID","S 1");
    assertEquals("S 1",IMProperties.readValueFromFile(file,"siteID",0));
    // A value without quotes is read as it stands. Setting siteID left the existing lines
    // readable.
    assertEquals("60",IMProperties.readValueFromFile(file,"optTimeout",0));
  }

  @Test
  public void missingRecFileReadsEmpty()
  {
    IMProperties read = new IMProperties();
    read.recRead(m_tmp.getRoot()+"/none.rec");
    assertTrue(read.isEmpty());
  }

  @Test
  public void siteFileOverDefaultFile() throws Exception
  {
    String site = m_tmp.newFile("site.conf").getPath();
    String def = m_tmp.newFile("default.conf").getPath();
    Helper.writeTextFile(def,"maxburn=\"10\"\nexpireddays=\"1000\"\n");
    Helper.writeTextFile(site,"expireddays=\"7\"\n");

    DualPropsConfigReader reader = new DualPropsConfigReader(site,def);
    // expireddays is in both files, so the site value wins, while maxburn exists only in the
    // default file and is taken from there.
    assertEquals("7",reader.getProperty("expireddays","1"));
    assertEquals("10",reader.getProperty("maxburn","1"));
    // A key found in neither file gives the caller's default.
    assertEquals("3",reader.getProperty("maxinprocess","3"));
    assertEquals(reader.getProperties(),IMEnv.getConfigProperties(site,def));
  }
}
