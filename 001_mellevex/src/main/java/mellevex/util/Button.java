package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * Buttons of the pages. The pages draw them with their JavaScript functions
 * getButton(label, tooltip) and getInputButton(label, param, value) (a submit
 * button posting param=value); a Button object is a linked button of a MessageBox.
 */
public class Button
{
  private String m_href;
  private String m_text;
  private String m_tooltip;
  private boolean m_enabled;

  public Button(String parHref, String parText, String parTooltip, boolean parEnabled)
  {
    m_href = parHref;
    m_text = parText;
    m_tooltip = parTooltip;
    m_enabled = parEnabled;
  }

  /** the button, a link to its href when enabled */
  String getHtml()
  {
    // The label and tooltip reach the page only through jsString, inside a script element.
    String button = getJsButton(null,m_text,m_tooltip);
    if (!m_enabled)
      return button;
    // The href is HTML-encoded because it goes into an attribute.
    return "<A href=\""+Helper.htmlEncode(m_href)+"\">"+button+"</A>";
  }

  public static String getJsButton(IMSession parSession, String parName, String parTooltip)
  {
    return "<script language=\"JavaScript\">getButton("+jsString(parName)+", "+jsString(parTooltip)+");</script>";
  }

  public static String getJsInputButton(IMSession parSession, String parName, String parParam, String parValue)
  {
    return "<script language=\"JavaScript\">getInputButton("+jsString(parName)+", "+jsString(parParam)+", "
      +jsString(parValue)+");</script>";
  }

  public static void printJsInputButton(IMSession parSession, String parName, String parParam, String parValue)
    throws IOException
  {
    // The session's out must not be null.
    parSession.out.println(getJsInputButton(parSession,parName,parParam,parValue));
  }

  /** a JavaScript string literal; null gives "" */
  static String jsString(String parText)
  {
    // Null still gives a string literal, so the JavaScript call keeps all its arguments.
    if (parText == null) return "\"\"";
    // Backslashes are escaped first, so the backslashes added before quotes and line breaks are
    // not doubled again. For example, a"b gives "a\"b".
    return "\""+Helper.replace(Helper.replace(Helper.replace(parText,"\\","\\\\"),"\"","\\\""),"\n","\\n")+"\"";
  }
}
