package mellevex.jsputil;

import mellevex.imsession.IMSession;

/**
 * What a page works with, taken from its session: the user (who a change is logged for).
 * The database name is the database the page works on; null for this server's own, the
 * only one the settings pages use.
 */
public class Defs
{
  private IMSession m_session;

  public Defs(IMSession parSession, String parDatabaseName)
  {
    m_session = parSession;
  }

  /** the logged-in user */
  public String getUser()
  {
    return m_session.regID;
  }
}
