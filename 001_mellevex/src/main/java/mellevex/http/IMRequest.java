package mellevex.http;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.util.Enumeration;
import javax.servlet.http.HttpServletRequest;

/**
 * The request of a page with its context: a page that must see the same
 * parameters again after it sent the browser elsewhere keeps them in a context
 * file ($TMP/context.<id>) and is called back with the id as parameter cContext.
 */
public class IMRequest
{
  /** the id of the context the page was called with (parameter cContext), else null */
  public String m_context;

  private HttpServletRequest m_request;
  private IMProperties m_passed = new IMProperties();

  public IMRequest(HttpServletRequest parRequest)
  {
    m_request = parRequest;
    m_context = parRequest.getParameter("cContext");
  }

  /** a parameter of the request, else of the context passed on */
  public String getVal(String parName)
  {
    String value = m_request.getParameter(parName);
    return (value == null) ? m_passed.getProperty(parName) : value;
  }

  /** keeps the request's parameters in a new context file and returns its id */
  public String backupContext()
  {
    IMProperties params = new IMProperties();
    Enumeration<String> names = m_request.getParameterNames();
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      params.setProperty(name,m_request.getParameter(name));
    }
    String id = System.currentTimeMillis()+"."+Helper.getCounter();
    params.recWrite(contextFile(id));
    return id;
  }

  /** the parameters kept in the context become values of this request */
  public void passAsFile(String parContext)
  {
    if (parContext.indexOf('/') < 0)
      m_passed.recRead(contextFile(parContext));
  }

  private static String contextFile(String parContext)
  {
    return IMEnvBase.getEnv("TMP")+"/context."+parContext;
  }
}
