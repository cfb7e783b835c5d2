package mellevex.jsputil;

import com.hs.erad.Helper;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.TableProperties;

import java.io.IOException;
import java.util.StringTokenizer;
import javax.servlet.jsp.JspWriter;

/**
 * The tabs on top of the pages and the pages' popup window. The tabs are the lines of $CONF/tabs.cfg (the
 * site's), else $CASES_HOME/cfg/tabs.cfg: "PAGE RIGHTS LICENCE LABEL", the tab's page, the rights one of which
 * the user must have ("-" none), the licence bit the tab needs ("-" none, see TabBean), its label.
 */
public class TabToolbox
{
  /** the JavaScript function IMpopup(url, name, width, height) opening a page in a window of its own */
  public static void writeIMpopup(JspWriter parOut) throws IOException
  {
    parOut.println("<SCRIPT language=\"JavaScript\">");
    parOut.println("function IMpopup(url, name, w, h) {");
    parOut.println("  var win = window.open(url, name, \"width=\" + w + \",height=\" + h + \",resizable=yes,scrollbars=yes\");");
    parOut.println("  if (win) win.focus();");
    parOut.println("}");
    parOut.println("</SCRIPT>");
  }

  /**
   * the row of the tabs the user may open; the tab of parSelected (a page) has the colour parColor
   */
  public static void makeTabs(IMSession parSession, TabBean parTabs, String parSelected, String parColor)
    throws IOException
  {
    String text = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/tabs.cfg");
    if (text == null)
      text = Helper.readTextFile(IMEnvBase.getEnv("CASES_HOME") + "/cfg/tabs.cfg");
    if (text == null)
      return;
    TableProperties props = new TableProperties();
    StringBuffer sb = new StringBuffer("<table cellspacing=2 cellpadding=4><tr>");
    StringTokenizer lines = new StringTokenizer(text, "\r\n");
    while (lines.hasMoreTokens())
    {
      String line = lines.nextToken().trim();
      String[] parts = line.split("\\s+", 4);
      if (line.startsWith("#") || parts.length < 4)
        continue;
      if (!"-".equals(parts[1]) && !hasOneRight(parSession, parts[1]))
        continue;
      if (!"-".equals(parts[2]) && !parTabs.hasLicense(Integer.parseInt(parts[2])))
        continue;
      boolean selected = parts[0].equals(parSelected);
      sb.append("<td bgcolor=\"").append(selected ? parColor : props.getColor("FieldEditRow")).append("\">")
        .append(selected ? "<b>" : "<a href=\"/" + parts[0] + "\">").append(Helper.htmlEncode(parts[3]))
        .append(selected ? "</b>" : "</a>").append("</td>");
    }
    parSession.out.println(sb.append("</tr></table>").toString());
  }

  private static boolean hasOneRight(IMSession parSession, String parRights)
  {
    for (int i = 0; i < parRights.length(); i++)
      if (parSession.hasRight(parRights.substring(i, i + 1)))
        return true;
    return false;
  }
}
