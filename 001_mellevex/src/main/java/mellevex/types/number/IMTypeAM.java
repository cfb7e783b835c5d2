package mellevex.types.number;

import mellevex.imsession.IMEnvBase;

/**
 * The server's format of amounts (money), the file getConfigFileName(): a number
 * format (an index of NUMBERFORMATS) in braces with the text before and after it,
 * e.g. "${1}" (the default) for "$1,234.56".
 */
public class IMTypeAM
{
  public static final String[] NUMBERFORMATS = { "1234.56", "1,234.56", "1234,56", "1.234,56", "1 234,56" };
  public static final String DEFAULTFORMAT = "${1}";

  public static String getConfigFileName()
  {
    return IMEnvBase.getEnv("CONF")+"/amountformat.cfg";
  }

  /** the format as { text before, number format index, text after }; one that isn't a format: the default */
  public static String[] parseFormat(String parFormat)
  {
    int open = parFormat.indexOf('{');
    int close = parFormat.indexOf('}',open+1);
    try
    {
      int index = Integer.parseInt(parFormat.substring(open+1,close));
      if (open > -1 && index >= 0 && index < NUMBERFORMATS.length)
        return new String[] { parFormat.substring(0,open), String.valueOf(index), parFormat.substring(close+1).trim() };
    }
    catch (Exception e)
    {
      // not a format
    }
    return parseFormat(DEFAULTFORMAT);
  }
}
