package mellevex.jsputil;

/**
 * How a server was set up: installed from a release, cloned from another server's
 * image (it gets updates through applyupdates.sh), or an integration server (its
 * components are put in place one by one, e.g. a checkout of the sources).
 */
public enum SERVER_TYPE
{
  RELEASE("Release"),
  CLONED("Cloned"),
  INTEGRATION("Integration");

  private String m_name;

  SERVER_TYPE(String parName)
  {
    m_name = parName;
  }

  /**
   * The display name, e.g. "Release", whereas name() gives "RELEASE".
   */
  public String getTypeName()
  {
    return m_name;
  }
}
