package mellevex.types.date;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

/**
 * The time type (TM): times stored as HHMM[SS] and shown in the server's time format,
 * the file $CONF/timeformat.cfg: "hh:mm:ss" (the default) or "hh:mm".
 */
public class IMTypeTM extends IMType
{
  /** the time in the server's format; a value that isn't HHMM[SS] as it is */
  public String displayText(String parValue)
  {
    if (parValue == null || parValue.length() < 4 || !Helper.containsOnly(parValue,"0..9"))
      return super.displayText(parValue);
    String format = Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/timeformat.cfg");
    String time = parValue.substring(0,2)+":"+parValue.substring(2,4);
    if ((format == null || format.trim().length() >= 8) && parValue.length() >= 6)
      time += ":"+parValue.substring(4,6);
    return time;
  }
}
