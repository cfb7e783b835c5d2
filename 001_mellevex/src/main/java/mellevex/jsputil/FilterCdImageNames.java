/*
 * Filters a directory listing of CD image files. Each entry must first pass the inherited name
 * pattern check. Entries whose last-modified time is older than a configured number of days start
 * an external cleanup script and are then excluded. The day limit is read once, at construction,
 * from a config file looked up in two locations.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.FilterNames;
import com.hs.erad.Helper;
import mellevex.util.Syslog;

import java.io.File;

public class FilterCdImageNames extends FilterNames
{
  private int m_expired;

  public FilterCdImageNames(String parFilterPattern)
  {
    super(parFilterPattern,1);
    String sIsoExpired =
      new DualPropsConfigReader(
        IMEnvBase.getEnv("CONF")+"/cdburn.conf",
        IMEnvBase.getEnv("CASES_HOME")+"/cfg/cdburn.conf"
      ).getProperty("expireddays","1000");
    // A fallback of 1000 days stays in effect when the configured value is not an integer.
    m_expired = 1000;
    try
    {
      m_expired = Integer.parseInt(sIsoExpired);
    }
    catch (NumberFormatException nfe)
    {
      Helper.ERRORLOG("Can't parse expireddays value:"+sIsoExpired);
    }
    Syslog.debugLog("ISOexpired:"+m_expired);
  }

  public boolean accept(File dir, String name)
  {
    if ( !super.accept(dir,name) ) return false;
    long lastModified = (new File(dir,name)).lastModified();
    // The days are converted to milliseconds using long arithmetic. For example, 1000 days is
    // 86,400,000,000 ms, which is beyond the int range.
    if ( (System.currentTimeMillis()-lastModified) > ((long)m_expired*1000*60*60*24) )
    {
      // expired image: run the cleanup script and hide the entry
      String cdId = name.substring(5,name.length()-4); // remove prefix and extension
      String command[] = new String[]
      {
        IMEnvBase.getEnv("HOME")+"/component/cd/cleanup.sh",
        cdId,
      };
      String envp[] = new String[]
      {
        "HOME="+IMEnvBase.getEnv("HOME")
      };
      Helper.runCommand(command,envp);
      return false;
    }
    return true;
  }
}
