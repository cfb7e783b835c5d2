package mellevex.imsession;

import com.hs.erad.Helper;
import mellevex.util.IMProperties;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * The installation environment: paths, table names, the database, ports.
 * It is the settings file mellevex/setenv.rec on the class path (shipped with
 * 001_mellevex), a rec file whose values may refer to ${NAME}: another key of
 * the file, else the Java system property NAME; ${NAME:-default} gives a default
 * when neither is set. The run folder is the system property mellevex.run.
 */
public class IMEnvBase
{
  private static IMProperties m_env = null;

  /**
   * The value of a key of the environment, null for a key it doesn't have.
   * Never throws: it runs in static initialisers.
   */
  public static String getEnv(String parKey)
  {
    try
    {
      return getEnvironment().getProperty(parKey);
    }
    catch (Throwable t)
    {
      Helper.ERRORLOG("IMEnvBase.getEnv",parKey+": "+Helper.throwable2String(t));
      return null;
    }
  }

  private static synchronized IMProperties getEnvironment() throws Exception
  {
    if (m_env == null)
    {
      IMProperties raw = new IMProperties();
      InputStream in = IMEnvBase.class.getResourceAsStream("/mellevex/setenv.rec");
      if (in == null)
        Helper.ERRORLOG("IMEnvBase","mellevex/setenv.rec is not on the class path");
      else
      {
        raw.recLoad(in);
        in.close();
      }
      IMProperties env = new IMProperties();
      Enumeration keys = raw.propertyNames();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        env.setProperty(key,resolve(raw,raw.getProperty(key),0));
      }
      m_env = env;
    }
    return m_env;
  }

  private static String resolve(IMProperties parRaw, String parValue, int parDepth) throws Exception
  {
    if (parDepth > 20)
      throw new Exception("setenv.rec: references nested too deep at "+parValue);
    StringBuffer sb = new StringBuffer();
    int pos = 0;
    int start;
    while ((start = parValue.indexOf("${",pos)) > -1)
    {
      int end = parValue.indexOf('}',start);
      if (end < 0) break;
      String name = parValue.substring(start+2,end);
      String def = "";
      int colon = name.indexOf(":-");
      if (colon > -1)
      {
        def = name.substring(colon+2);
        name = name.substring(0,colon);
      }
      String value = parRaw.getProperty(name);
      if (value != null)
        value = resolve(parRaw,value,parDepth+1);
      else
        value = System.getProperty(name,def);
      sb.append(parValue.substring(pos,start)).append(value);
      pos = end+1;
    }
    sb.append(parValue.substring(pos));
    return sb.toString();
  }
}
