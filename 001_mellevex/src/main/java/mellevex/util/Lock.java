package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

/**
 * A named lock of the server, shared by all its processes: the rec file $VAR/lock/<name> holding
 * the lock ID of its holder (ID), his user (USER), his login session (SESSION) and when he took it
 * (TIME, ms). A lock older than SYSTEM_LOCK_TIMEOUT minutes of $CONF/system.rec (0 or none: never)
 * has expired: anyone may take it over.
 */
public class Lock
{
  private static SecureRandom m_random = new SecureRandom();

  private String m_name;
  private IMProperties m_record = new IMProperties();

  public Lock(String parName)
  {
    m_name = parName;
  }

  /** a new lock ID, unique among the server's processes */
  public static String generateID()
  {
    return Long.toHexString(System.currentTimeMillis())+Long.toHexString(m_random.nextLong() & Long.MAX_VALUE);
  }

  private File getFile()
  {
    return new File(IMEnvBase.getEnv("VAR")+"/lock/"+m_name);
  }

  /** reads the lock's record; false if nobody holds it */
  public boolean load()
  {
    m_record = new IMProperties();
    m_record.recRead(getFile().getPath());
    return m_record.getProperty("ID") != null;
  }

  public String getID()
  {
    return m_record.getProperty("ID");
  }

  public String getUser()
  {
    return m_record.getProperty("USER");
  }

  public String getSession()
  {
    return m_record.getProperty("SESSION");
  }

  /** ms since the holder took the lock, 0 if nobody holds it */
  public long getAge()
  {
    try
    {
      return System.currentTimeMillis()-Long.parseLong(m_record.getProperty("TIME"));
    }
    catch (RuntimeException e)
    {
      return 0;
    }
  }

  private boolean isExpired()
  {
    int minutes = 0;
    try
    {
      minutes = Integer.parseInt(IMProperties.readValueFromFile(IMEnvBase.getEnv("CONF")+"/system.rec","SYSTEM_LOCK_TIMEOUT",0).trim());
    }
    catch (RuntimeException e) {}
    return minutes > 0 && getAge() > minutes*60000L;
  }

  /** takes the lock for the holder parID, unless someone else holds it (and it hasn't expired) and not parForce */
  public boolean take(String parID, String parUser, String parSession, boolean parForce)
  {
    boolean held = load();
    if (held && !parID.equals(getID()) && !isExpired() && !parForce)
      return false;
    IMProperties record = new IMProperties();
    record.setProperty("ID",parID);
    record.setProperty("USER",(parUser == null) ? "" : parUser);
    record.setProperty("SESSION",(parSession == null) ? "" : parSession);
    record.setProperty("TIME",""+System.currentTimeMillis());
    File file = getFile();
    file.getParentFile().mkdirs();
    File tmp = new File(file.getPath()+"."+parID);
    record.recWrite(tmp.getPath());
    try
    {
      // a free lock is taken only if nobody took it meanwhile; a held one is replaced
      if (held)
        Files.move(tmp.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
      else
        Files.createLink(file.toPath(),tmp.toPath());
    }
    catch (IOException e)
    {
      return false;
    }
    finally
    {
      tmp.delete();
    }
    m_record = record;
    return true;
  }

  /** frees the lock if parID holds it, nobody does or it has expired */
  public boolean release(String parID)
  {
    if (load() && !getID().equals(parID) && !isExpired())
      return false;
    getFile().delete();
    m_record = new IMProperties();
    return true;
  }
}
