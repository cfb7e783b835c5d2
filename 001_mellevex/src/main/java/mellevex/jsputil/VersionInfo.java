package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

/**
 * The server's version, as its setup wrote it to the rec file $ETC/version.rec:
 * VERSION, SERVER_TYPE (a name of SERVER_TYPE) and, on a cloned server, CLONE_DATE.
 * A server without the file was not set up from a release or a clone: an
 * integration server.
 */
public class VersionInfo
{
  private IMProperties m_props = new IMProperties();

  public VersionInfo()
  {
    m_props.recRead(IMEnvBase.getEnv("ETC")+"/version.rec");
  }

  public SERVER_TYPE getServerType()
  {
    try
    {
      return SERVER_TYPE.valueOf(m_props.getProperty("SERVER_TYPE"));
    }
    catch (Exception e)
    {
      return SERVER_TYPE.INTEGRATION;
    }
  }

  public String getVersion()
  {
    return m_props.getProperty("VERSION","");
  }

  /** the day the server was cloned, null if it wasn't */
  public String getCloneDate()
  {
    return m_props.getProperty("CLONE_DATE");
  }
}
