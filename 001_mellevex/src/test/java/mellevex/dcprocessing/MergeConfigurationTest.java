/*
 * Checks MergeConfiguration.load on a file in a temporary folder: soft and hard field names come
 * back through the getters, and a missing file makes load return false with both getters null.
 */
package mellevex.dcprocessing;

import static org.junit.Assert.*;

import com.hs.erad.Helper;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeConfigurationTest
{
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  // "FIELD S" is soft, "FIELD H" and a bare "FIELD" hard; comments, blank lines and other marks are skipped
  @Test
  public void loadGivesHardAndSoftFields() throws Exception
  {
    File f = m_tmp.newFile("merge.cfg");
    // Covers each line kind: a comment, S, H, a blank line, a bare name (hard) and an unknown mark
    // X (dropped).
    Helper.writeTextFile(f.getPath(),"# merge fields\nPANM S\nPAID H\n\nACCN\nMODY X\n");
    MergeConfiguration conf = new MergeConfiguration();

    assertTrue(conf.load(f));
    // Hard fields keep their file order, PAID before ACCN; MODY with mark X appears in neither
    // list.
    assertArrayEquals(new String[] { "PAID", "ACCN" },conf.getHardFields());
    assertArrayEquals(new String[] { "PANM" },conf.getSoftFields());
  }

  @Test
  public void missingFileIsNotLoaded()
  {
    MergeConfiguration conf = new MergeConfiguration();

    assertFalse(conf.load(new File(m_tmp.getRoot(),"none.cfg")));
    // After a failed load the getters give null, not empty arrays.
    assertNull(conf.getHardFields());
    assertNull(conf.getSoftFields());
  }
}
