package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.util.Lock;

/**
 * The named locks of the server an action takes while it runs (e.g. ListSaving_<user>_<list>: the list
 * isn't saved meanwhile), held under the action's own lock ID. lock waits for a lock someone else holds
 * until he frees it (or it expires), at most WAIT ms.
 */
public class ActionLockManager
{
  public static final long WAIT = 60000;

  private String m_id = Lock.generateID();

  public void lock(String parName) throws IMException, InterruptedException
  {
    Lock lock = new Lock(parName);
    long end = System.currentTimeMillis()+WAIT;
    while (!lock.take(m_id,"","",false))
    {
      if (System.currentTimeMillis() > end)
        throw new IMException("The lock "+parName+" is held by someone else");
      Thread.sleep(200);
    }
  }

  public void release(String parName)
  {
    new Lock(parName).release(m_id);
  }
}
