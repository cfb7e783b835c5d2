package mellevex.types.string;

import com.hs.util.PatientNameFormatter;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;

/**
 * The person name type (PN): DICOM names "family^given^middle^prefix^suffix", shown in
 * the server's name formats, the keys ListNameFormat (names in lists) and
 * DefaultNameFormat (everywhere else) of GUI_CONF. A format is up to five name
 * parts, each "$<part>" (0..4, see NAMEPARTS) followed by the text put after it,
 * e.g. "$0,$1$2" for "Jones, John J"; the parts are joined by spaces and an empty
 * one is left out with its text (com.hs.util.PatientNameFormatter).
 */
public class IMTypePN extends IMType
{
  public static final String[] NAMEPARTS = { "Family name", "Given name", "Middle name", "Prefix", "Suffix" };

  private static final String LISTFORMAT = "$0,$1$2$4.";
  private static final String DEFAULTFORMAT = "$3.$1$2.$0$4.";

  /** a format (ListNameFormat or DefaultNameFormat) as 5 pairs of "$<part>" (or "") and its text */
  public static String[] getNameFormat(String parKey)
  {
    String format = IMEnv.getConfigProperty(IMEnv.GUI_CONF,parKey,
                                            "ListNameFormat".equals(parKey) ? LISTFORMAT : DEFAULTFORMAT);
    String[] pairs = { "", "", "", "", "", "", "", "", "", "" };
    int pos = nextPart(format,0);
    for (int i=0; i<pairs.length && pos>-1; i+=2)
    {
      int next = nextPart(format,pos+2);
      pairs[i] = format.substring(pos,pos+2);
      pairs[i+1] = format.substring(pos+2,(next > -1) ? next : format.length());
      pos = next;
    }
    return pairs;
  }

  /** where the next "$<part>" begins from parFrom on, -1 if none */
  private static int nextPart(String parFormat, int parFrom)
  {
    for (int pos=parFormat.indexOf('$',parFrom); pos>-1; pos=parFormat.indexOf('$',pos+1))
      if (pos+1 < parFormat.length() && parFormat.charAt(pos+1) >= '0' && parFormat.charAt(pos+1) < '0'+NAMEPARTS.length)
        return pos;
    return -1;
  }

  /** the name as lists show it */
  public String displayText(String parValue)
  {
    return format(parValue,"ListNameFormat");
  }

  /** the name as it is shown everywhere but in lists */
  public String displayOrdinaryText(String parValue)
  {
    return format(parValue,"DefaultNameFormat");
  }

  private static String format(String parValue, String parKey)
  {
    return PatientNameFormatter.displayNameByFormat(PatientNameFormatter.parseName(parValue).toArray(),getNameFormat(parKey));
  }
}
