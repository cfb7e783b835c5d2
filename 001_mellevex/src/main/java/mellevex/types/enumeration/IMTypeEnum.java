package mellevex.types.enumeration;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import java.io.IOException;
import java.util.Properties;

/**
 * A type whose values are one of a list (enumValues): put in with a SELECT.
 */
public abstract class IMTypeEnum extends IMType
{
  public abstract String[] enumValues();

  /** a SELECT over enumValues(), part "s", the value selected */
  public String input(String parName, String parValue, boolean parMultiple, IMSession parSession,
                      Properties parOptions) throws IOException
  {
    String[] values = enumValues();
    StringBuffer sb = new StringBuffer("<SELECT name=\""+parName+"_s\""+(parMultiple ? " MULTIPLE" : "")+">\n");
    for (int i=0; i<values.length; i++)
      sb.append("  <OPTION value=\""+Helper.htmlEncode(values[i])+"\""+(values[i].equals(parValue) ? " SELECTED" : "")
                +">"+Helper.htmlEncode(displayText(values[i]),true)+"\n");
    sb.append("</SELECT>");
    return sb.toString();
  }

  /** the value selected (or typed, part "t"); one that isn't in the list is refused */
  public String convertInput(Properties parParts) throws IMException
  {
    String value = parParts.getProperty("s",parParts.getProperty("t"));
    if (value == null || "".equals(value)) return value;
    String[] values = enumValues();
    for (int i=0; i<values.length; i++)
      if (values[i].equals(value)) return value;
    throw new IMException("Not a valid value: "+value);
  }
}
