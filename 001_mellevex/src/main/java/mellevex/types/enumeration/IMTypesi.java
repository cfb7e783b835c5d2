package mellevex.types.enumeration;

import com.hs.erad.Helper;

/**
 * The status of a report's interpretation (the report or an addendum), stored as its name
 * (CREATED, DICTATED, TRANSCRIBED, RECORDED, APPROVED) and sent by the report form and the
 * PracticeBuilder 1-2-3 viewer as its PB code (50, 60, 70, 80, 100). RECORDED is shown as
 * "Preliminary", APPROVED as "Final"; a code of 50 or less is nothing reported yet.
 */
public class IMTypesi extends IMTypeEnum
{
  private static final String[] STATUSES = { "CREATED", "DICTATED", "TRANSCRIBED", "RECORDED", "APPROVED" };
  private static final String[] LABELS = { "Created", "Dictated", "Transcribed", "Preliminary", "Final" };
  private static final int[] PBCODES = { 50, 60, 70, 80, 100 };

  private static int indexOf(String parStatus)
  {
    for (int i=0; i<STATUSES.length; i++)
      if (STATUSES[i].equals(parStatus))
        return i;
    return -1;
  }

  public String[] enumValues()
  {
    return STATUSES.clone();
  }

  public String displayText(String parValue)
  {
    int i = indexOf(parValue);
    return (i < 0) ? super.displayText(parValue) : LABELS[i];
  }

  /** the PB code of a status; an unknown one is the code of CREATED */
  public static String getPBStatus(String parStatus)
  {
    return ""+PBCODES[Math.max(indexOf(parStatus),0)];
  }

  /** the status a PB code stands for: the highest reached by it; null if it isn't a number */
  public String getStatusFromPBStatus(String parPBStatus)
  {
    int code;
    try
    {
      code = Integer.parseInt(parPBStatus.trim());
    }
    catch (RuntimeException e)
    {
      return null;
    }
    int i = 0;
    while (i+1 < PBCODES.length && PBCODES[i+1] <= code)
      i++;
    return STATUSES[i];
  }

  /**
   * A SELECT named parName of the statuses by PB code, parValue's selected, and the hidden
   * parName_orig holding parValue's code. It offers the statuses from parValue up (from the first with
   * parAdmin) to Final, or only to Preliminary with parNoApprove; horizontal: a drop-down, else a list.
   */
  public String input(String parName, String parValue, boolean parNoApprove, boolean parAdmin, boolean parHorizontal)
  {
    int current = Math.max(indexOf(parValue),0);
    int last = parNoApprove ? Math.max(indexOf("RECORDED"),current) : STATUSES.length-1;
    int first = parAdmin ? 0 : current;
    StringBuffer sb = new StringBuffer("<SELECT name=\""+parName+"\" id=\""+parName+"\" size="
                                       +(parHorizontal ? 1 : last-first+1)+">");
    for (int i=first; i<=last; i++)
      sb.append("<OPTION value=\""+PBCODES[i]+"\""+(i == current ? " SELECTED" : "")+">"
                +Helper.htmlEncode(LABELS[i])+"</OPTION>");
    sb.append("</SELECT><INPUT type=\"hidden\" name=\""+parName+"_orig\" value=\""+PBCODES[current]+"\">");
    return sb.toString();
  }
}
