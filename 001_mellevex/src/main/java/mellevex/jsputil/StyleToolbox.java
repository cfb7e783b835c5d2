package mellevex.jsputil;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * The style sheets of the pages, in parts: part NAME is the file $CONF/styles/NAME.css (the site's), else
 * $CASES_HOME/cfg/styles/NAME.css.
 */
public class StyleToolbox
{
  /** the part as a <style> element, null if there is no such part */
  public static String getStylePart(IMSession parSession, String parName)
  {
    String css = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/styles/" + parName + ".css");
    if (css == null)
      css = Helper.readTextFile(IMEnvBase.getEnv("CASES_HOME") + "/cfg/styles/" + parName + ".css");
    return (css == null) ? null : "<style type=\"text/css\">\n" + css + "</style>";
  }
}
