package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

/** Where the values a layout shows come from, for the session of a page. */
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
