package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * The data a layout shows, for the session of the page showing it.
 */
public abstract class LayoutDataSource
{
  private IMSession m_session;

  public LayoutDataSource(IMSession parSession)
  {
    m_session = parSession;
  }

  public IMSession getSession()
  {
    return m_session;
  }
}
