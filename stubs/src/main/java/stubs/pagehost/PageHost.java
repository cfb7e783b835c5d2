package stubs.pagehost;

import com.hs.erad.Helper;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMSession;
import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/**
 * Stand-in for the web pages (JSPs) that host the server's page code: does their part and no more.
 * It builds an IMSession as a page does (request parameters and headers, the logged-in user and his
 * session variables; out a JspWriter to standard output), calls public methods of a class, and prints
 * what each returns after what it wrote, its Properties and collection arguments after it, and at the end
 * the response (when a method set one) and the session variables.
 *
 * PageHost [-p name=value]... [-m name=value|name=@file]... [-H header=value]... [-s var=value]... [-u user]
 *          [-r rights] [-g group] [-i ip] TARGET METHOD [ARG]... [+ METHOD [ARG]...]...
 *
 * -m makes the request's body multipart/form-data (as the PracticeBuilder viewer posts), of the parts
 * given: a field, or with @ the file's content as a file part.
 *
 * TARGET is a class name, or CLASS(ARG,...) to call the instance methods of an object made with those
 * constructor arguments (else a static method is called, or an instance made without arguments), or
 * @session for the page's IMSession.
 * "+" calls a further method on the same target. An ARG is turned into the parameter's type:
 * "@session", "@request", "@response", "@out", "@props" (one Properties the page keeps for all its calls,
 * e.g. a report's), "@params" (the request's parameter map), "@null"; a number, true/false, a String, a File
 * (path), a String[] (a,b,c), Properties or a Hashtable (k=v&k=v), a Vector of Properties ([k=v&k=v;k=v], e.g. a report's
 * interpretations), an enum constant by its name, a constant CLASS.NAME (e.g. mellevex.layout.LayoutPart.EDITING), or an object
 * CLASS(ARG,...).
 */
public class PageHost
{
  private IMSession m_session = new IMSession();
  private Properties m_props = new Properties();

  public static void main(String[] args) throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest("POST","/page.jsp");
    PageHost host = new PageHost();
    IMSession session = host.m_session;
    session.request = request;
    session.response = new MockHttpServletResponse();
    session.out = new MockJspWriter(new PrintWriter(System.out))
    {
      // MockJspWriter's own flush leaves what was written in its writer
      public void flush() throws IOException
      {
        getTargetWriter().flush();
      }
    };
    session.sessionVariables = new Properties();
    session.COOKIE = new Properties();
    session.COOKIE.setProperty("sessionid","00"+System.currentTimeMillis());
    session.regID = "admin";
    session.regGroup = "";
    session.regRights = "";
    session.regIP = "127.0.0.1";
    session.http_server = "127.0.0.1";
    session.tabbean = new TabBean();

    MultipartRequest multipart = null;
    int i = 0;
    for (; i+1 < args.length && args[i].length() == 2 && args[i].startsWith("-"); i += 2)
    {
      String value = args[i+1];
      String name = value.substring(0,Math.max(value.indexOf('='),0));
      value = value.substring(value.indexOf('=')+1);
      switch (args[i].charAt(1))
      {
        case 'p': request.addParameter(name,value); break;
        case 'm':
          if (multipart == null) multipart = new MultipartRequest();
          multipart.addParam(name,value.startsWith("@") ? value.substring(1) : value,value.startsWith("@") ? 1 : 0);
          break;
        case 'H': request.addHeader(name,value); break;
        case 's': session.sessionVariables.setProperty(name,value); break;
        case 'u': session.regID = value; break;
        case 'r': session.regRights = value; break;
        case 'g': session.regGroup = value; break;
        case 'i': session.regIP = value; request.setRemoteAddr(value); break;
        default: throw new IllegalArgumentException("unknown option "+args[i]);
      }
    }
    if (i+1 >= args.length)
    {
      System.err.println("usage: PageHost [-p|-m|-H|-s name=value] [-u user] [-r rights] [-g group] [-i ip]"
                         +" TARGET METHOD [ARG]... [+ METHOD [ARG]...]...");
      System.exit(2);
    }
    if (multipart != null)
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      multipart.writeTo(body);
      request.setContent(body.toByteArray());
      request.setContentType(multipart.getContentType());
    }
    session.imRequest = new IMRequest(request);
    System.exit(host.run(args,i));
  }

  private int run(String[] args, int parStart) throws Exception
  {
    String target = args[parStart];
    Object instance = "@session".equals(target) ? m_session : target.contains("(") ? make(target) : null;
    Class<?> cls = (instance != null) ? instance.getClass() : Class.forName(target);
    int i = parStart+1;
    while (i < args.length)
    {
      Vector<String> call = new Vector<String>();
      for (; i < args.length && !"+".equals(args[i]); i++) call.add(args[i]);
      i++;
      Object[] values = null;
      Method method = null;
      for (Method m : cls.getMethods())
      {
        if (m.getName().equals(call.get(0)) && m.getParameterTypes().length == call.size()-1
            && (values = convertAll(m.getParameterTypes(),call.subList(1,call.size()))) != null)
        {
          method = m;
          break;
        }
      }
      if (method == null)
        throw new IllegalArgumentException("no public method "+call.get(0)+" of "+cls.getName()+" takes "+call.subList(1,call.size()));
      if (!Modifier.isStatic(method.getModifiers()) && instance == null)
      {
        Constructor<?> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        instance = c.newInstance();
      }
      method.setAccessible(true);
      try
      {
        Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance,values);
        m_session.out.flush();
        System.out.println();
        System.out.println("=> "+call.get(0)+" returned: "
                           +(method.getReturnType() == void.class ? "(void)" : Helper.toString(result)));
        for (int k=0; k<values.length; k++)
          if (values[k] instanceof Properties || values[k] instanceof Collection)
            System.out.println("   argument "+(k+1)+" after: "+Helper.toString(values[k]));
      }
      catch (InvocationTargetException e)
      {
        m_session.out.flush();
        System.out.println();
        System.out.println("=> "+call.get(0)+" threw: "+Helper.throwable2String(e.getCause()));
        return 1;
      }
    }
    printResponse((MockHttpServletResponse) m_session.response);
    if (m_session.sessionVariables != null && !m_session.sessionVariables.isEmpty())
      System.out.println("=> session variables: "+Helper.toString(m_session.sessionVariables));
    return 0;
  }

  private void printResponse(MockHttpServletResponse parResponse) throws Exception
  {
    if (parResponse.getHeaderNames().isEmpty() && parResponse.getContentAsByteArray().length == 0
        && parResponse.getContentType() == null && parResponse.getStatus() == 200)
      return;
    System.out.println("=> response: status "+parResponse.getStatus()+", content type "+parResponse.getContentType());
    for (String name : parResponse.getHeaderNames())
      System.out.println("   "+name+": "+parResponse.getHeaderValues(name));
    if (parResponse.getContentAsByteArray().length > 0)
      System.out.println(parResponse.getContentAsString());
  }

  private Object[] convertAll(Class<?>[] parTypes, java.util.List<String> parArgs)
  {
    Object[] values = new Object[parTypes.length];
    try
    {
      for (int i=0; i<parTypes.length; i++)
        values[i] = convert(parTypes[i],parArgs.get(i));
      return values;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  private Object convert(Class<?> parType, String parArg) throws Exception
  {
    Object[] page = { m_session, m_session.request, m_session.response, m_session.out, m_props,
                      m_session.request.getParameterMap() };
    String[] names = { "@session", "@request", "@response", "@out", "@props", "@params" };
    for (int i=0; i<names.length; i++)
      if (names[i].equals(parArg))
      {
        if (!parType.isInstance(page[i])) throw new IllegalArgumentException(parArg);
        return page[i];
      }
    if ("@null".equals(parArg) && !parType.isPrimitive()) return null;
    if (parType == String.class) return parArg;
    if (parType == int.class || parType == Integer.class) return Integer.valueOf(parArg);
    if (parType == long.class || parType == Long.class) return Long.valueOf(parArg);
    if (parType == double.class || parType == Double.class) return Double.valueOf(parArg);
    if (parType == boolean.class || parType == Boolean.class)
    {
      if (!"true".equals(parArg) && !"false".equals(parArg)) throw new IllegalArgumentException(parArg);
      return Boolean.valueOf(parArg);
    }
    if ((parType == char.class || parType == Character.class) && parArg.length() == 1) return parArg.charAt(0);
    if (parType == File.class) return new File(parArg);
    if (parType == String[].class) return parArg.length() == 0 ? new String[0] : parArg.split(",");
    if (parType.isEnum())
      return Enum.valueOf(parType.asSubclass(Enum.class),parArg);
    if ((Properties.class.isAssignableFrom(parType) || parType == Hashtable.class) && !parArg.contains("("))
    {
      Properties props = (parType == Hashtable.class) ? new Properties() : (Properties) parType.newInstance();
      for (String pair : parArg.split("&"))
        if (pair.indexOf('=') > 0)
          props.setProperty(pair.substring(0,pair.indexOf('=')),pair.substring(pair.indexOf('=')+1));
      return props;
    }
    if (parType.isAssignableFrom(Vector.class) && parArg.matches("\\[.*\\]"))
    {
      Vector<Properties> list = new Vector<Properties>();
      for (String item : parArg.substring(1,parArg.length()-1).split(";"))
        if (item.length() > 0) list.add((Properties) convert(Properties.class,item));
      return list;
    }
    if (parArg.matches("[\\w.$]+\\.[A-Z_]+"))
    {
      int dot = parArg.lastIndexOf('.');
      Object value = Class.forName(parArg.substring(0,dot)).getField(parArg.substring(dot+1)).get(null);
      if (parType.isInstance(value)) return value;
    }
    if (parArg.matches("[\\w.$]+\\(.*\\)"))
    {
      Object value = make(parArg);
      if (parType.isInstance(value)) return value;
    }
    throw new IllegalArgumentException(parType.getName()+" from "+parArg);
  }

  /** an object from CLASS(ARG,...) */
  private Object make(String parSpec) throws Exception
  {
    int open = parSpec.indexOf('(');
    Class<?> cls = Class.forName(parSpec.substring(0,open));
    Vector<String> args = new Vector<String>();
    String inner = parSpec.substring(open+1,parSpec.length()-1);
    int depth = 0;
    int start = 0;
    for (int i=0; i<=inner.length(); i++)
    {
      char c = (i < inner.length()) ? inner.charAt(i) : ',';
      if (c == '(') depth++;
      else if (c == ')') depth--;
      else if (c == ',' && depth == 0)
      {
        if (i > start || inner.length() > 0) args.add(inner.substring(start,i));
        start = i+1;
      }
    }
    for (Constructor<?> c : cls.getDeclaredConstructors())
    {
      Object[] values;
      if (c.getParameterTypes().length == args.size() && (values = convertAll(c.getParameterTypes(),args)) != null)
      {
        c.setAccessible(true);
        return c.newInstance(values);
      }
    }
    throw new IllegalArgumentException("no constructor "+parSpec);
  }
}
