package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

/**
 * HTML that runs JavaScript of the pages.
 */
public class JSHelper
{
  /** an icon button (the page image /cases/images/<icon>.gif, width x height) that runs the JavaScript */
  public static String getJsButtonLink(IMSession parSession, String parJsLink, String parIcon,
                                       int parWidth, int parHeight, String parTooltip)
  {
    String tooltip = Helper.htmlEncode(parTooltip);
    return "<A href=\"javascript:"+parJsLink+"\" title=\""+tooltip+"\"><IMG src=\"/cases/images/"+parIcon
      +".gif\" width="+parWidth+" height="+parHeight+" border=0 alt=\""+tooltip+"\"></A>";
  }
}
