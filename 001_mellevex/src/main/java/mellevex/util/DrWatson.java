package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An alert for the operators ("Dr. Watson"): kept as the rec file $VAR/drwatson/<key>.rec (a new alert of
 * the same key replaces it) and logged to the general log.
 */
public class DrWatson
{
  private String m_key;
  private int m_severity;
  private int m_clearAfter;
  private String m_message;

  /**
   * @param parSeverity 1 error, 2 warning
   * @param parClearAfter minutes after which the alert may be cleared by itself, 0: only by an operator
   */
  public DrWatson(String parKey, int parSeverity, int parClearAfter, String parMessage)
  {
    m_key = parKey;
    m_severity = parSeverity;
    m_clearAfter = parClearAfter;
    m_message = parMessage;
  }

  /** raises the alert */
  public void report()
  {
    File dir = new File(IMEnvBase.getEnv("VAR"), "drwatson");
    dir.mkdirs();
    IMProperties alert = new IMProperties();
    alert.setProperty("KEY", m_key);
    alert.setProperty("SEVERITY", "" + m_severity);
    alert.setProperty("CLEAR_AFTER", "" + m_clearAfter);
    alert.setProperty("MESSAGE", m_message);
    alert.setProperty("TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    alert.recWrite(new File(dir, m_key.replace('/', '_') + ".rec").getPath());
    new Syslog("DrWatson", 0, IMEnvBase.getEnv("LOG_FACILITY")).syslog(m_severity == 1 ? 3 : 4, m_key + ": " + m_message);
  }
}
