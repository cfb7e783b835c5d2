package mellevex.types.date;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

  /**
   * The time typed (part "t"), "hh:mm[:ss]" or "hhmm[ss]", as HHMM[SS]; "" stays "".
   * @throws IMException if there is no part "t" or it isn't a time
   */
  public String convertInput(Properties parParts) throws IMException
  {
    String text = parParts.getProperty("t");
    if (text == null)
      throw new IMException("No time.");
    text = text.trim();
    if ("".equals(text))
      return text;
    Matcher m = Pattern.compile("(\\d?\\d)(:?)(\\d\\d)(\\2(\\d\\d))?").matcher(text);
    if (!m.matches() || Integer.parseInt(m.group(1)) > 23 || Integer.parseInt(m.group(3)) > 59
        || (m.group(5) != null && Integer.parseInt(m.group(5)) > 59))
      throw new IMException("Not a time: "+text+" (hh:mm or hh:mm:ss)");
    return (m.group(1).length() == 1 ? "0" : "")+m.group(1)+m.group(3)+(m.group(5) == null ? "" : m.group(5));
  }
}
