package mellevex.dotcom;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Report;
import mellevex.util.StoreState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Calls on the other servers of the server network ("dotcom"): a server is a device of the devices table
 * ($TARGETTBL: its HOST), its web server on the port HTTP_PORT of its device settings
 * $DICOM_VAR/devices/<id>.cfg (80 if they set none).
 */
public class Dotcom
{
  /** the address of the server's web server, http://HOST:PORT */
  public static String getServerURL(String parDevice) throws IMException, SQLException
  {
    String host = null;
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?");
    try
    {
      ps.setString(1, parDevice);
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        host = rs.getString("HOST");
    }
    finally
    {
      ps.close();
    }
    if (host == null)
      throw new IMException("Device " + parDevice + " is not in the devices table");
    return "http://" + host + ":" + IMEnv.getConfigProperty(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + parDevice + ".cfg", "HTTP_PORT", "80");
  }

  /**
   * The server that edits of the study go to: null when this server owns it (its store state names no other
   * owner, as Report.isOurStudy), else the neighbour on the way to its owner, or with parOwner the owner.
   */
  public static String getProxyID(IMSession parSession, String parStudy, boolean parOwner) throws IMException
  {
    if (parStudy == null || Report.isOurStudy(parStudy))
      return null;
    StoreState state = new StoreState(parStudy);
    state.load();
    return parOwner ? state.getAttribute("OwnerDevice") : state.getNextToStudyTop(DotcomConfig.selfDevice());
  }

  /**
   * The page of the server's web server: GET, or POST of parPostData (form-encoded) when given; with the
   * user and password (basic authentication) when a user is given.
   * @return the page's content
   */
  public static String getHttpPage(String parDevice, String parPage, String parPostData, String parUser,
                                   String parPassword) throws IMException
  {
    try
    {
      HttpURLConnection con = (HttpURLConnection) new URL(getServerURL(parDevice) + parPage).openConnection();
      con.setConnectTimeout(10000);
      con.setReadTimeout(60000);
      if (parUser != null)
        con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
          (parUser + ":" + (parPassword == null ? "" : parPassword)).getBytes("UTF-8")));
      if (parPostData != null)
      {
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = con.getOutputStream();
        out.write(parPostData.getBytes("UTF-8"));
        out.close();
      }
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
        throw new IMException(parDevice + parPage + ": HTTP " + con.getResponseCode());
      InputStream in = con.getInputStream();
      ByteArrayOutputStream page = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) > -1)
        page.write(buffer, 0, n);
      in.close();
      return page.toString("UTF-8");
    }
    catch (IMException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("Dotcom.getHttpPage", parDevice + parPage + ": " + Helper.throwable2String(e));
      throw new IMException("Server " + parDevice + " can't be reached: " + e.getMessage());
    }
  }
}
