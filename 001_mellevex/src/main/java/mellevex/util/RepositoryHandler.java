package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Where the files of a study lie. DATA: the study's DICOM objects, $IMAGE_DATA/<study uid>
 * (with the study's own state in its sub-directory .info); CACHE: the images made for the pages,
 * $CACHE_DATA/<study uid>; PROCESSED: images processed from the study's, $PROCESSED_DATA/<study uid>.
 */
public class RepositoryHandler
{
  public static final int DATA = 0;
  public static final int CACHE = 1;
  public static final int PROCESSED = 2;

  /** the environment key of each kind's base directory */
  private static final String[] BASES = { "IMAGE_DATA", "CACHE_DATA", "PROCESSED_DATA" };

  public static String getLocation(int parKind, String parStudyUID)
  {
    return IMEnvBase.getEnv(BASES[parKind]) + "/" + parStudyUID;
  }

  /** makes the study's directory of that kind if it's missing; parEmpty empties one that is there */
  public static void createDirectory(int parKind, String parStudyUID, boolean parEmpty)
  {
    String dir = getLocation(parKind,parStudyUID);
    if (parEmpty)
      Helper.removeDirectoryRecursively(dir,true);
    new File(dir).mkdirs();
  }
}
