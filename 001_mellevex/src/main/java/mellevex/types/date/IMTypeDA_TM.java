package mellevex.types.date;

import mellevex.types.IMType;

/**
 * A date and time, stored in two columns: the date YYYYMMDD and the time HHMMSS.
 */
public class IMTypeDA_TM extends IMType
{
  /**
   * The date and the time of a value "YYYYMMDDHHMMSS" (other characters between the digits, as in
   * "YYYY-MM-DD HH:MM:SS", are skipped); a part the value lacks is "".
   */
  public static String[] parseDateTime(String parValue)
  {
    String digits = (parValue == null) ? "" : parValue.replaceAll("[^0-9]", "");
    String date = digits.length() >= 8 ? digits.substring(0, 8) : "";
    String time = digits.length() >= 14 ? digits.substring(8, 14) : (digits.length() > 8 ? digits.substring(8) : "");
    return new String[] { date, time };
  }
}
