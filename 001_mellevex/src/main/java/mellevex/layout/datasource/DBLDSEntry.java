package mellevex.layout.datasource;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

/**
 * One entry (row) of a database layout data source: its fields' values by field
 * ID. A page printed apart from the session (AttachmentManager.printHTML) gets the
 * entry through a temp file.
 */
public class DBLDSEntry extends IMProperties
{
  /**
   * writes the entry as a rec file into $TMP and returns the file's name there
   * (the printed page reads it back by that name)
   */
  public static String writeTmpFile(IMSession parSession, DBLDSEntry parEntry)
  {
    String name = "ldsentry."+parSession.regID+"."+System.currentTimeMillis()+"."+Helper.getCounter();
    parEntry.recWrite(IMEnvBase.getEnv("TMP")+"/"+name);
    return name;
  }
}
