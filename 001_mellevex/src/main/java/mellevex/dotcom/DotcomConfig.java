package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The server network ("dotcom") as this server sees it: the settings $CONF/dotcom.cfg over
 * $DOTCOM_HOME/cfg/dotcom.cfg, DEVICE_ID (this server's device id) and PARENT_DB_ONLY ("yes": a parent
 * server keeps only the database of the studies, not their objects). This installation is a network of
 * one server: it has no parent and no children, and so a single cluster.
 */
public class DotcomConfig
{
  private static IMProperties getSettings()
  {
    return IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/dotcom.cfg", IMEnvBase.getEnv("DOTCOM_HOME") + "/cfg/dotcom.cfg");
  }

  /** this server */
  public static DotcomDevice selfDevice() throws IMException
  {
    String id = getSettings().getProperty("DEVICE_ID", "").trim();
    if ("".equals(id))
      throw new IMException("dotcom.cfg names no DEVICE_ID for this server");
    return new DotcomDevice(id, null, new String[0]);
  }

  public static boolean isParentDbOnly()
  {
    return "yes".equals(getSettings().getProperty("PARENT_DB_ONLY", "no"));
  }

  /** whether the network has more than one top server (cluster): not with one server */
  public static boolean hasMultipleClusters()
  {
    return false;
  }
}
