package mellevex.types.number;

import mellevex.imsession.IMEnvBase;

/**
 * The server's format of time intervals (durations), one of FORMATS, kept in the
 * file getConfigFileName().
 */
public class IMTypeDateTimeInterval
{
  public static final String[] FORMATS = { "hh:mm", "hh:mm:ss", "d hh:mm", "d hh:mm:ss" };
  public static final String DEFAULTFORMAT = "hh:mm";

  public static String getConfigFileName()
  {
    return IMEnvBase.getEnv("CONF")+"/intervalformat.cfg";
  }
}
