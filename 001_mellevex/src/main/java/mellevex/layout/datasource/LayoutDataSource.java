package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/**
 * The data a layout shows, for the session of the page showing it.
 */
public abstract class LayoutDataSource
{
  protected IMSession m_session;

  protected LayoutDataSource(IMSession parSession)
  {
    m_session = parSession;
  }

  public IMSession getSession()
  {
    return m_session;
  }
}
