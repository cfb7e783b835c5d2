package mellevex.util;

import com.hs.erad.Helper;
import mellevex.dotcom.Dotcom;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Hands a page's request on to the server that owns the study (see Dotcom.getProxyID): a POST to that
 * page of its web server, which answers its outcome as lines key=value (e.g. IMLock=FAILED with the lock's
 * holder, ERROR=message); they are put into the caller's properties.
 */
public class Proxy
{
  /** POSTs the form-encoded data; false if the server can't be reached or refuses (ERROR, IMLock=FAILED) */
  public static boolean issueAndCheckProxyURL(IMSession parSession, String parProxyID, String parUrl, String parPostData,
                                              Properties parResult)
  {
    try
    {
      return check(Dotcom.getHttpPage(parProxyID, parUrl, parPostData, null, null), parResult);
    }
    catch (IMException e)
    {
      parResult.setProperty("ERROR", e.getMessage());
      return false;
    }
  }

  /** POSTs the multipart body (its file parts with the files' content); false as issueAndCheckProxyURL */
  public static boolean issueAndCheckMultipartProxyURL(IMSession parSession, String parProxyID, String parUrl,
                                                       MultipartRequest parRequest, Properties parResult)
  {
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(Dotcom.getServerURL(parProxyID) + parUrl).openConnection();
      con.setConnectTimeout(10000);
      con.setReadTimeout(60000);
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", parRequest.getContentType());
      OutputStream out = con.getOutputStream();
      parRequest.writeTo(out);
      out.close();
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IMException(parProxyID + parUrl + ": HTTP " + con.getResponseCode());
      InputStream in = con.getInputStream();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; -1 != (n = in.read(buffer)); )
        page.write(buffer, 0, n);
      in.close();
      return check(page.toString("UTF-8"), parResult);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("Proxy", parProxyID + parUrl + ": " + Helper.throwable2String(e));
      parResult.setProperty("ERROR", "Server " + parProxyID + " can't be reached: " + e.getMessage());
      return false;
    }
  }

  private static boolean check(String parAnswer, Properties parResult)
  {
    StringTokenizer lines = new StringTokenizer(parAnswer, "\r\n");
    while (lines.hasMoreTokens())
    {
      String line = lines.nextToken().trim();
      int eq = line.indexOf('=');
      if (eq > 0)
        parResult.setProperty(line.substring(0, eq), line.substring(eq + 1));
    }
    return parResult.getProperty("ERROR") == null && !"FAILED".equals(parResult.getProperty("IMLock"));
  }
}
