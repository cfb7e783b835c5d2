package mellevex.types.date;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The date type (DA): dates stored as YYYYMMDD and shown in the server's date format,
 * the file $CONF/dateformat.cfg. A format is three tags with a separator of up to two
 * characters after the first two, e.g. "m/d/Y" (the default); the tags are Y (year),
 * y (year of two digits), M (month name), m (month), d (day) and ' ' (nothing).
 */
public class IMTypeDA extends IMType
{
  private static final String DEFAULTFORMAT = "m/d/Y";

  private static final String TAGS = "YyMmd";
  private static final String[] MONTHS =
    { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

  /** the format as { tag, separator, tag, separator, tag }; null: the default */
  public static String[] divideFormatStr(String parFormat)
  {
    String format = (parFormat == null) ? DEFAULTFORMAT : Helper.replace(Helper.replace(parFormat,"\n",""),"\r","");
    String[] parts = { " ", "", " ", "", " " };
    int pos = 0;
    for (int i=0; i<parts.length && pos<format.length(); i++)
    {
      if (i%2 == 0)
      {
        char c = format.charAt(pos);
        if (c == ' ' || TAGS.indexOf(c) > -1)
        {
          parts[i] = String.valueOf(c);
          pos++;
        }
      }
      else
      {
        int start = pos;
        while (pos < format.length() && pos-start < 2 && TAGS.indexOf(format.charAt(pos)) < 0)
          pos++;
        parts[i] = format.substring(start,pos);
      }
    }
    return parts;
  }

  /** the date in the server's format; a value that isn't YYYYMMDD as it is */
  public String displayText(String parValue)
  {
    if (parValue == null || parValue.length() != 8 || !Helper.containsOnly(parValue,"0..9"))
      return super.displayText(parValue);
    String[] parts = divideFormatStr(Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/dateformat.cfg"));
    StringBuffer sb = new StringBuffer();
    for (int i=0; i<parts.length; i++)
    {
      if (i%2 == 1)
        sb.append(parts[i]);
      else if ("Y".equals(parts[i]))
        sb.append(parValue.substring(0,4));
      else if ("y".equals(parts[i]))
        sb.append(parValue.substring(2,4));
      else if ("M".equals(parts[i]))
        sb.append(MONTHS[(Integer.parseInt(parValue.substring(4,6))+11)%12]);
      else if ("m".equals(parts[i]))
        sb.append(parValue.substring(4,6));
      else if ("d".equals(parts[i]))
        sb.append(parValue.substring(6,8));
    }
    return sb.toString();
  }

  /**
   * The date typed (part "t") as YYYYMMDD: in the server's format, or already YYYYMMDD; "" stays "".
   * @throws IMException if there is no part "t" or it isn't a date
   */
  public String convertInput(Properties parParts) throws IMException
  {
    String text = parParts.getProperty("t");
    if (text == null)
      throw new IMException("No date.");
    text = text.trim();
    if ("".equals(text) || (text.length() == 8 && parse(text,"yyyyMMdd") != null))
      return text;
    String[] parts = divideFormatStr(Helper.readTextFile(IMEnvBase.getEnv("CONF")+"/dateformat.cfg"));
    StringBuffer pattern = new StringBuffer();
    for (int i=0; i<parts.length; i++)
    {
      if (i%2 == 1)
        pattern.append(parts[i].length() > 0 ? "'"+Helper.replace(parts[i],"'","''")+"'" : "");
      else if (!" ".equals(parts[i]))
        pattern.append(new String[] { "yyyy", "yy", "MMM", "MM", "dd" }[TAGS.indexOf(parts[i])]);
    }
    Date date = parse(text,pattern.toString());
    if (date == null)
      throw new IMException("Not a date: "+text+" (the date format is "+displayText("20091231")+")");
    return new SimpleDateFormat("yyyyMMdd").format(date);
  }

  /** the date of the whole text in the pattern, null if it isn't one */
  private static Date parse(String parText, String parPattern)
  {
    SimpleDateFormat format = new SimpleDateFormat(parPattern,Locale.US);
    format.setLenient(false);
    ParsePosition pos = new ParsePosition(0);
    Date date = format.parse(parText,pos);
    return (pos.getIndex() == parText.length()) ? date : null;
  }
}
