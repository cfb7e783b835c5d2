package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's log, kept as files of the run folder: each facility writes to
 * $VAR/log/<facility>.log, one line a message:
 * "yyyy-MM-dd HH:mm:ss <ident>[<pid>] <priority>: message"
 * (the pid only with option 1, as syslog's LOG_PID). The facilities are the
 * environment's LOG_FACILITY (general and debug log) and LOG_OPER_FACILITY
 * (the operation log, see OperLogEntry).
 */
public class Syslog
{
  private static final String[] PRIORITIES =
    { "emerg", "alert", "crit", "err", "warning", "notice", "info", "debug" };

  private String m_ident;
  private int m_option;
  private String m_facility;

  public Syslog(String parIdent, int parOption, String parFacility)
  {
    m_ident = parIdent;
    m_option = parOption;
    m_facility = parFacility;
  }

  /** priority: 3 error, 6 info, 7 debug (syslog's numbers) */
  public void syslog(int parPriority, String parMessage)
  {
    String ident = m_ident;
    if ((m_option & 1) != 0)
      ident += "["+ManagementFactory.getRuntimeMXBean().getName().split("@")[0]+"]";
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" "+ident+" "
      +(parPriority >= 0 && parPriority < PRIORITIES.length ? PRIORITIES[parPriority] : ""+parPriority)
      +": "+parMessage+"\n";
    File dir = new File(IMEnvBase.getEnv("VAR"),"log");
    synchronized (Syslog.class)
    {
      try
      {
        dir.mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir,m_facility+".log"),true),"UTF-8");
        out.write(line);
        out.close();
      }
      catch (IOException e)
      {
        Helper.ERRORLOG("Syslog",e+" on: "+line);
      }
    }
  }

  public static void debugLog(String parMessage)
  {
    debugLog("mellevex",parMessage);
  }

  public static void debugLog(String parIdent, String parMessage)
  {
    new Syslog(parIdent,0,IMEnvBase.getEnv("LOG_FACILITY")).syslog(7,parMessage);
  }
}
