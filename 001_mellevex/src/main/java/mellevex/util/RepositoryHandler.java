package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * Where the files of a study lie. DATA: the study's DICOM objects, $IMAGE_DATA/<study uid>
 * (with the study's own state in its sub-directory .info).
 */
public class RepositoryHandler
{
  public static final int DATA = 0;

  /** the environment key of each kind's base directory */
  private static final String[] BASES = { "IMAGE_DATA" };

  public static String getLocation(int parKind, String parStudyUID)
  {
    return IMEnvBase.getEnv(BASES[parKind]) + "/" + parStudyUID;
  }
}
