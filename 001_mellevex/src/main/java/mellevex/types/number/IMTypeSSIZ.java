package mellevex.types.number;

import mellevex.types.IMType;

/**
 * The study size type (SSIZ): sizes stored in KB, shown in KB, MB, GB or TB.
 */
public class IMTypeSSIZ extends IMType
{
  private static final String[] UNITS = { "KB", "MB", "GB", "TB" };

  /** the size in the largest unit it has one of, with a decimal below 10; a value that isn't a number as it is */
  public String displayText(String parValue)
  {
    double size;
    try
    {
      size = Long.parseLong(parValue.trim());
    }
    catch (Exception e)
    {
      return super.displayText(parValue);
    }
    int unit = 0;
    for (; unit < UNITS.length-1 && size >= 1024; unit++)
      size /= 1024;
    return ((size < 10 && unit > 0) ? String.valueOf(Math.round(size*10)/10.0) : String.valueOf(Math.round(size)))
      +" "+UNITS[unit];
  }
}
