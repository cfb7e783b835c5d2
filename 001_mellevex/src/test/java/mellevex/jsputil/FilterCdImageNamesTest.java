/*
 * Tests FilterCdImageNames as a filename filter on the CD-image folder. With a site config of two
 * expiry days, listing keeps the fresh image that matches the prefix, leaves out a file of another
 * name, and deletes an image older than the expiry.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import org.junit.Test;

public class FilterCdImageNamesTest
{
  // listing the CD-image folder shows the unexpired images; an expired one is hidden and cleaned up
  @Test
  public void listingHidesAndCleansUpExpiredImages() throws Exception
  {
    File dir = new File(IMEnvBase.getEnv("VAR"),"cd");
    String siteConf = IMEnvBase.getEnv("CONF")+"/cdburn.conf";
    Helper.writeTextFile(siteConf,"expireddays=\"2\"\n");
    try
    {
      new File(dir,"image201.iso").createNewFile();
      new File(dir,"notes201.txt").createNewFile();
      File old = new File(dir,"image202.iso");
      old.createNewFile();
      // Three days old against two expiry days, so it counts as expired.
      old.setLastModified(System.currentTimeMillis()-3L*24*60*60*1000);

      // The filter deletes the expired file while the listing runs.
      String[] names = dir.list(new FilterCdImageNames("image20"));

      assertArrayEquals(new String[] { "image201.iso" },names);
      assertFalse(old.exists());
      assertTrue(new File(dir,"notes201.txt").exists());
    }
    finally
    {
      // Writing null removes the site config, and the folder is removed with all its files.
      Helper.writeTextFile(siteConf,null);
      Helper.removeDirectoryRecursively(dir.getPath(),true);
    }
  }
}
