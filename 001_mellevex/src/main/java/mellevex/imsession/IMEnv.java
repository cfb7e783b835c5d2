package mellevex.imsession;

import mellevex.util.DualPropsConfigReader;
import mellevex.util.IMProperties;
import mellevex.util.Syslog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The server's shared resources: the database connection and the config files
 * (rec files, see IMProperties).
 */
public class IMEnv extends IMEnvBase
{
  public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR")+"/archive.cfg";
  public static final String GUI_CONF = getEnv("CONF")+"/gui.conf";
  public static final String SECURITY_REC = getEnv("CONF")+"/security.rec";
  public static final String SITE_CONF = getEnv("CONF")+"/site.cfg";

  private static Connection m_db = null;

  /**
   * The one connection to the database (MariaDB) that the server shares, made from
   * DB_HOST, DB_PORT, DB_NAME, DB_USER and DB_PASSWORD of the environment;
   * made again when it was lost.
   */
  public static synchronized Connection getDB() throws SQLException
  {
    if (m_db == null || !m_db.isValid(2))
    {
      if (m_db != null)
      {
        try { m_db.close(); } catch (SQLException ign) {}
      }
      m_db = DriverManager.getConnection(
        "jdbc:mariadb://"+getEnv("DB_HOST")+":"+getEnv("DB_PORT")+"/"+getEnv("DB_NAME"),
        getEnv("DB_USER"),getEnv("DB_PASSWORD"));
    }
    return m_db;
  }

  public static String getConfigProperty(String parFile, String parKey)
  {
    return getConfigProperty(parFile,parKey,null);
  }

  public static String getConfigProperty(String parFile, String parKey, String parDefault)
  {
    return getConfigProperties(parFile).getProperty(parKey,parDefault);
  }

  public static IMProperties getConfigProperties(String parFile)
  {
    IMProperties props = new IMProperties();
    props.recRead(parFile);
    return props;
  }

  /** the site file over the default file */
  public static IMProperties getConfigProperties(String parSiteFile, String parDefaultFile)
  {
    return new DualPropsConfigReader(parSiteFile,parDefaultFile).getProperties();
  }

  public static void debugLog(String parMessage)
  {
    Syslog.debugLog(parMessage);
  }
}
