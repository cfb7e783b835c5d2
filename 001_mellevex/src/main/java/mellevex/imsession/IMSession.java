package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;

import java.util.Properties;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * What a page hands to the code it calls for one request: the request, the
 * response, the page's writer, and the logged-in user with the variables of
 * his session. The page fills the fields.
 */
public class IMSession
{
  public HttpServletRequest request;
  public HttpServletResponse response;
  public JspWriter out;
  public IMRequest imRequest;
  /** the session's variables (set at login and by the pages); may be null */
  public Properties sessionVariables;
  public Properties COOKIE;
  public TabBean tabbean;
  /** the user's id, group, rights (a letter each: '@' support, 'A' admin, 'R' report, 'G' approve, 'T' transcription) and IP */
  public String regID;
  public String regGroup;
  public String regRights;
  public String regIP;
  /** the server's name as the browser called it */
  public String http_server;
  /** the session was opened by the server that owns the study (a parent) */
  public boolean isParentSession;

  public boolean hasRight(String parRight)
  {
    return regRights != null && regRights.indexOf(parRight) > -1;
  }

  /** the value of a button's parameter (see Button.getJsInputButton) */
  public String getButtonParam(String parName)
  {
    return (imRequest != null) ? imRequest.getVal(parName) : request.getParameter(parName);
  }

  /** the user whose settings the pages use: the session variable profileUser, else the user */
  public String getProfileUser()
  {
    String user = (sessionVariables == null) ? null : sessionVariables.getProperty("profileUser");
    return (user == null) ? regID : user;
  }

  /** the session variable registeredViewer is "true": the user works in the registered image viewer */
  public boolean isRegisteredViewer()
  {
    return sessionVariables != null && "true".equals(sessionVariables.getProperty("registeredViewer"));
  }

  /** tells the browser not to keep the page */
  public void setNonCacheable()
  {
    response.setHeader("Cache-Control","no-cache, no-store");
    response.setHeader("Pragma","no-cache");
    response.setDateHeader("Expires",0);
  }
}
