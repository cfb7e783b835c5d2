package mellevex.util;

import mellevex.exception.IMException;

/**
 * The checks of the DICOM settings (of the server and of the devices it talks to) as
 * they come from a form: each gives the value to store or refuses it with an
 * IMException whose message tells the user what is wrong, naming the setting by
 * its label.
 */
public class DeviceConfig
{
  /** a yes/no setting that may be left unset (DEFAULT: the component's own default) */
  public enum DcBool
  {
    TRUE, FALSE, DEFAULT
  }

  /** the preferred transfer syntaxes a DICOM server may be set to */
  private static final String[] TRANSFER_SYNTAXES = { "xd", "xb", "xe", "xi", "xB", "xE", "xI" };

  /** the longest AE title DICOM allows */
  private static final int AE_LENGTH = 16;

  /**
   * A whole number from parMin to parMax; parMax Integer.MIN_VALUE: no upper bound.
   */
  public static int convert2Int(String parValue, String parLabel, int parMin, int parMax) throws IMException
  {
    int value;
    try
    {
      value = Integer.parseInt(parValue.trim());
    }
    catch (Exception e)
    {
      throw new IMException(parLabel+" must be a whole number.");
    }
    if (parMax == Integer.MIN_VALUE && value < parMin)
      throw new IMException(parLabel+" must be at least "+parMin+".");
    if (parMax != Integer.MIN_VALUE && (value < parMin || value > parMax))
      throw new IMException(parLabel+" must be between "+parMin+" and "+parMax+".");
    return value;
  }

  /**
   * An AE title: at most 16 characters of DICOM's default repertoire without the
   * backslash, leading and trailing spaces dropped. An empty one, when allowed, is
   * given back as it came (null or "").
   */
  public static String convert2AE(String parValue, String parLabel, boolean parAllowEmpty) throws IMException
  {
    String value = (parValue == null) ? "" : parValue.trim();
    if (value.length() == 0)
    {
      if (parAllowEmpty)
        return (parValue == null) ? null : value;
      throw new IMException(parLabel+" must not be empty.");
    }
    if (value.length() > AE_LENGTH)
      throw new IMException(parLabel+" must not be longer than "+AE_LENGTH+" characters.");
    for (int i=0; i<value.length(); i++)
    {
      char c = value.charAt(i);
      if (c < ' ' || c > '~' || c == '\\')
        throw new IMException(parLabel+" must not contain the character '"+c+"'.");
    }
    return value;
  }

  /** one of the TRANSFER_SYNTAXES */
  public static String convert2TS(String parValue, String parLabel) throws IMException
  {
    for (int i=0; i<TRANSFER_SYNTAXES.length; i++)
      if (TRANSFER_SYNTAXES[i].equals(parValue))
        return parValue;
    throw new IMException(parLabel+" is not a known transfer syntax: "+parValue+".");
  }
}
