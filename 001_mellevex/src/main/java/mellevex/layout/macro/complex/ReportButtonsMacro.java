package mellevex.layout.macro.complex;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.util.Button;

import java.util.Properties;

/**
 * The buttons of the report page, by the session variables ReportToolbox.initSession sets: editing
 * (the mode, or bEdit) Save (with bReportRight) and Cancel; else Edit (with bReportRight), Approve
 * (with bApproveRight, unless the report is final), Print (the printer friendly page) and Back.
 * Save, Edit and Approve submit the page's form with cOp set to their name.
 */
public class ReportButtonsMacro extends LayoutPart
{
  public ReportButtonsMacro(LayoutRoot parRoot)
  {
    super(parRoot);
  }

  /**
   * The href is HTML-encoded because it goes inside a quoted attribute.
   */
  private static String link(IMSession parSession, String parHref, String parName, String parTooltip)
  {
    return "<A href=\""+Helper.htmlEncode(parHref)+"\">"+Button.getJsButton(parSession,parName,parTooltip)+"</A>";
  }

  public String getHtml(String parTab, OperatingMode parMode, ReportDataSource parDataSource, String parSearch)
  {
    IMSession session = parDataSource.getSession();
    Properties vars = session.sessionVariables;
    String page = vars.getProperty("urlName")+"?"+vars.getProperty("urlParam","");
    StringBuffer sb = new StringBuffer();
    // Either the operating mode or the session flag bEdit puts the page into editing, so Save and
    // Cancel replace the other buttons.
    if (parMode.equals(EDITING) || "true".equals(vars.getProperty("bEdit")))
    {
      if ("true".equals(vars.getProperty("bReportRight")))
        sb.append(parTab+Button.getJsInputButton(session,"Save","cOp","Save")+"\n");
      sb.append(parTab+link(session,page,"Cancel","Leave the report unchanged")+"\n");
    }
    else
    {
      if ("true".equals(vars.getProperty("bReportRight")))
        sb.append(parTab+Button.getJsInputButton(session,"Edit","cOp","Edit")+"\n");
      // A final report never offers Approve, whatever the rights.
      if ("true".equals(vars.getProperty("bApproveRight")) && !parDataSource.isFinal())
        sb.append(parTab+Button.getJsInputButton(session,"Approve","cOp","Approve")+"\n");
      // Print points back at the same page with cPrintFriendly=true.
      sb.append(parTab+link(session,page+"cPrintFriendly=true","Print","Printer friendly page")+"\n");
      // Back goes to the page stored in the session variable "back".
      sb.append(parTab+link(session,vars.getProperty("back"),"Back","Back")+"\n");
    }
    return sb.toString();
  }
}
