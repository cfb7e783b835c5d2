/*
 * Supplies the server names for a selection field. fillServers reads the session user's
 * RESTRICTSERVER entry from the Access table and, if it is set, takes that configuration subtree,
 * otherwise all configured servers sorted case-insensitively. input and enumValues refill the
 * shared static SERVERS and read it under the class lock, so each caller gets the list it filled.
 */
package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import com.hs.erad.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * Diese Datenklasse enthält alle Server aus der Konfiguration,
 * ggf. eingeschränkt auf die für den Benutzer freigegebenen Server<br><br>
 *
 ****************************************************************************/

public class IMTypere extends IMTypeEnum {
  private static String[] SERVERS;
  
  public static synchronized void fillServers(IMSession session) {
    try {
      if (session != null) {
        String restrictServer = "";
        PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from Access WHERE ID=?");
        try {
          ps.setString(1, String.valueOf(session.regID));
          ResultSet rs = ps.executeQuery();
          // If several rows match, the last row read decides the restriction.
          while (rs.next())
          	restrictServer = rs.getString("RESTRICTSERVER");
        } finally {
          ps.close();
        }
  
        // A null or empty entry means no restriction and falls through to the full list; a subtree
        // list is kept in configuration order, unsorted.
        if (restrictServer != null && !"".equals(restrictServer)) {
        	SERVERS = DotcomConfig.getConfig().getSubtree(restrictServer).toArray(new String[0]);
        	return;
        }
      }
      SERVERS = Helper.sortCaseInSensitive(DotcomConfig.getConfig().getServers());
    } catch (Exception e) {
      // On failure SERVERS keeps its previous value, which is null if no fill has succeeded yet.
      Helper.ERRORLOG("IMTypere.fillServers", Helper.throwable2String(e));
    }
  }
  
  private String code(String v) {
    // The empty server value stands for all servers and is shown as All.
    if ("".equals(v))
      return "All";
    return v;
  }
  
  public String displayText(String v) {
    return code(v);
  }
  
  /** Erzeugt eine Auswahlliste der Server, der aktuelle Wert ist vorausgewählt.
    */
  public String input(String name, String value, boolean multiple, IMSession session, Properties optionsProps)
      throws IOException {

    String[] servers;
    synchronized (IMTypere.class) { // the list of this session, not of one filled meanwhile
      fillServers(session);
      servers = SERVERS;
    }

    StringBuffer ss = new StringBuffer("<SELECT name=\"" + name + "_r\" id=\"id_URES_sel\" >\n");

    for (int i = 0; i < servers.length; i++) {
      String nr = servers[i];
      String sel = (value.equals(nr) ? " SELECTED" : "");
      ss.append("  <OPTION value=\"" + nr + "\"" + sel + ">" + Helper.htmlEncode(code(nr), true) + "\n");
    }
    ss.append("</SELECT>");
    return ss.toString();
  }
  
  public String convertInput(Properties valueProp) {
    StringBuffer buffer = new StringBuffer();
    Enumeration enu = valueProp.propertyNames();
    // Concatenates the values of all submitted properties in enumeration order, so a single field
    // yields just its own value.
    while (enu.hasMoreElements())
      buffer.append(valueProp.getProperty((String)enu.nextElement()));
    return buffer.toString();
  }

	public String[] enumValues() {
		synchronized (IMTypere.class) {
			// Passing null skips the Access lookup, so the full sorted server list is built.
			fillServers(null);
			return SERVERS;
		}
	}
	
}
