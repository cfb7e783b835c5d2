package mellevex.tables;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;

/**
 * The look of the tables and pages: their colours, from the site file
 * $CONF/tables.cfg over the default file $CASES_HOME/cfg/tables.cfg
 * (KEY="#rrggbb" lines).
 */
public class TableProperties
{
  private DualPropsConfigReader m_conf;

  public TableProperties()
  {
    m_conf = new DualPropsConfigReader(IMEnvBase.getEnv("CONF")+"/tables.cfg", IMEnvBase.getEnv("CASES_HOME")+"/cfg/tables.cfg");
  }

  /** @return the colour of that part, "" when none is set */
  public String getColor(String parKey)
  {
    return m_conf.getProperty(parKey,"");
  }
}
