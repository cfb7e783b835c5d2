package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The space on the disks of the study repositories (CACHE, PROCESSED, DATA), as the
 * disk check last found it in the file $VAR/disk_info: one line a repository and
 * disk, "<repository> <disk> <total> <used> <free> <used by the repository>", the
 * sizes in KB; '#' lines are comments.
 */
public class MakeSpaceTask
{
  /**
   * The disk information: repository -> disk -> Properties TOTAL, USED, FREE, MYUSED.
   * Throws IOException when there is none.
   */
  public static Map<String,Map<String,Properties>> parseDiskInfo() throws IOException
  {
    Map<String,Map<String,Properties>> info = new HashMap<String,Map<String,Properties>>();
    BufferedReader in = new BufferedReader(new FileReader(IMEnvBase.getEnv("VAR")+"/disk_info"));
    try
    {
      String line;
      while (null != (line = in.readLine()))
      {
        StringTokenizer tok = new StringTokenizer(line);
        if (line.trim().startsWith("#") || tok.countTokens() < 6) continue;
        String repository = tok.nextToken();
        String disk = tok.nextToken();
        Properties sizes = new Properties();
        sizes.setProperty("TOTAL",tok.nextToken());
        sizes.setProperty("USED",tok.nextToken());
        sizes.setProperty("FREE",tok.nextToken());
        sizes.setProperty("MYUSED",tok.nextToken());
        Map<String,Properties> disks = info.get(repository);
        if (disks == null)
        {
          disks = new HashMap<String,Properties>();
          info.put(repository,disks);
        }
        disks.put(disk,sizes);
      }
    }
    finally
    {
      in.close();
    }
    return info;
  }
}
