package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.IMProperties;

/**
 * The levels of the database layouts (job, subjob, task ...): the settings $CONF/dblayouts.cfg over
 * $CASES_HOME/cfg/dblayouts.cfg give a level's table (<level>.TABLE, a key of the environment naming it) and
 * its fields (<level>.FIELDS, codes of the fields table).
 */
public class DBLayoutFactory
{
  private static IMProperties getLevel(String parLevel) throws IMException
  {
    IMProperties conf = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/dblayouts.cfg",
                                                  IMEnvBase.getEnv("CASES_HOME") + "/cfg/dblayouts.cfg");
    if (conf.getProperty(parLevel + ".TABLE") == null || conf.getProperty(parLevel + ".FIELDS") == null)
      throw new IMException("dblayouts.cfg has no level " + parLevel);
    return conf;
  }

  private static String[] fields(IMProperties parConf, String parLevel)
  {
    return parConf.getProperty(parLevel + ".FIELDS").trim().split("[ ,]+");
  }

  /** the data source of the level's table */
  public static DBLayoutDataSource getDefaultDBLDS(IMSession parSession, String parLevel) throws IMException
  {
    IMProperties conf = getLevel(parLevel);
    String table = IMEnvBase.getEnv(conf.getProperty(parLevel + ".TABLE"));
    if (table == null)
      throw new IMException("the environment names no table " + conf.getProperty(parLevel + ".TABLE"));
    return new DBLayoutDataSource(parSession, parLevel, table, fields(conf, parLevel));
  }

  /** the fields of the level */
  public static IMBaseFieldManager getDefaultFieldManager(IMSession parSession, String parLevel) throws IMException
  {
    return new IMBaseFieldManager(fields(getLevel(parLevel), parLevel));
  }
}
