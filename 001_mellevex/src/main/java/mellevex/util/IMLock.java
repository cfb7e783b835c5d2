package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * The lock a page's session holds on a study (or on a named job) while it changes it: a Lock
 * whose holder is the session's lock ID. The ID is the session variable IMLockID, else the
 * request's cIMLockID (the report page posts it back, see ReportToolbox.getCommonHidden), else the ID
 * of the study's lock if this login session (COOKIE sessionid) took it.
 *
 * Only the server that owns a study (Report.isOurStudy) can lock it; this installation is a network
 * of one server, so a study owned by another server can't be locked: the way to its owner is
 * interrupted (IM_INTERRUPTED).
 */
public class IMLock
{
  private IMSession m_session;
  private String m_study;
  private Lock m_lock;

  public IMLock(String parName, IMSession parSession)
  {
    m_session = parSession;
    m_lock = new Lock(parName);
  }

  /** the study's lock on this server, without asking its owner */
  public static IMLock createLocalStudyLock(String parStudy, IMSession parSession)
  {
    IMLock lock = new IMLock("study."+parStudy,parSession);
    lock.m_study = parStudy;
    return lock;
  }

  /** the lock ID of the session for the study, null if it has none */
  public static String getLockIDFromIS(IMSession parSession, String parStudy)
  {
    String id = (parSession.sessionVariables == null) ? null : parSession.sessionVariables.getProperty("IMLockID");
    if (id == null && parSession.request != null)
      id = parSession.request.getParameter("cIMLockID");
    if (id == null && parStudy != null && parSession.COOKIE != null)
    {
      Lock lock = new Lock("study."+parStudy);
      String session = parSession.COOKIE.getProperty("sessionid");
      if (lock.load() && session != null && session.equals(lock.getSession()))
        id = lock.getID();
    }
    return id;
  }

  /**
   * parCommand "Lock" takes the study's lock for the session (unless someone else holds it), "Break"
   * takes it from whoever holds it, "Unlock" frees the session's lock.
   * @return the session's lock ID (also set as the session variable IMLockID), or null if it failed;
   *         then parInfo tells why: the holder (IMLockID, IMLockOwner, IMLockAge) or IM_INTERRUPTED=true
   */
  public static String lockStudy(IMSession parSession, String parStudy, String parCommand, Properties parInfo)
  {
    IMLock lock = createLocalStudyLock(parStudy,parSession);
    String id = getLockIDFromIS(parSession,parStudy);
    if ("Unlock".equals(parCommand))
    {
      if (lock.m_lock.release(id))
        return (id == null) ? "" : id;
      lock.getLockInfo(parInfo);
      return null;
    }
    if (!Report.isOurStudy(parStudy))
    {
      parInfo.setProperty("IM_INTERRUPTED","true");
      return null;
    }
    if (id == null)
      id = Lock.generateID();
    String session = (parSession.COOKIE == null) ? null : parSession.COOKIE.getProperty("sessionid");
    if (!lock.m_lock.take(id,parSession.regID,session,"Break".equals(parCommand)))
    {
      lock.getLockInfo(parInfo);
      return null;
    }
    if (parSession.sessionVariables != null)
      parSession.sessionVariables.setProperty("IMLockID",id);
    return id;
  }

  /** takes the lock for the session unless someone else holds it */
  public boolean lock()
  {
    String id = getLockIDFromIS(m_session,m_study);
    if (id == null)
      id = Lock.generateID();
    String session = (m_session.COOKIE == null) ? null : m_session.COOKIE.getProperty("sessionid");
    if (!m_lock.take(id,m_session.regID,session,false))
      return false;
    if (m_session.sessionVariables != null)
      m_session.sessionVariables.setProperty("IMLockID",id);
    return true;
  }

  /** whether the session holds the lock */
  public boolean checkLock()
  {
    String id = getLockIDFromIS(m_session,m_study);
    return m_lock.load() && m_lock.getID().equals(id);
  }

  /** the holder of the lock: IMLockID, IMLockOwner (his person name, else his user id), IMLockAge (ms) */
  public void getLockInfo(Properties parInfo)
  {
    if (!m_lock.load())
      return;
    String owner = null;
    try
    {
      owner = Helper.getUserName(m_lock.getUser());
    }
    catch (Exception e) {}
    parInfo.setProperty("IMLockID",m_lock.getID());
    parInfo.setProperty("IMLockOwner",(owner == null || "".equals(owner)) ? m_lock.getUser() : owner);
    parInfo.setProperty("IMLockAge",""+m_lock.getAge());
  }

  /** frees the lock if the session holds it */
  public void unlock()
  {
    m_lock.release(getLockIDFromIS(m_session,m_study));
  }
}
