package mellevex.util;

/**
 * The effective settings of a configuration kept as two rec files: the site file
 * (the installation's own, e.g. $CONF/cdburn.conf) over the default file shipped
 * with the component (e.g. $CASES_HOME/cfg/cdburn.conf). A key the site file
 * doesn't set keeps its default.
 */
public class DualPropsConfigReader
{
  private IMProperties m_props = new IMProperties();

  public DualPropsConfigReader(String parSiteFile, String parDefaultFile)
  {
    m_props.recRead(parDefaultFile);
    m_props.recRead(parSiteFile);
  }

  public IMProperties getProperties()
  {
    return m_props;
  }

  public String getProperty(String parKey, String parDefault)
  {
    return m_props.getProperty(parKey,parDefault);
  }
}
