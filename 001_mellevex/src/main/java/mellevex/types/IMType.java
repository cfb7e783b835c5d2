package mellevex.types;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import javax.servlet.http.HttpServletRequest;

/**
 * The type of a field's values: how they are shown, put in and stored. This class
 * is the plain text type (code ""); each other type is the class IMType<code>
 * (IMTypell, IMTypesi, IMTypePN, IMTypeDA, IMTypeDA_TM ...) in one of the packages
 * mellevex.types.{enumeration,string,date,number}, found by its name.
 *
 * An input widget of field NAME posts its parts as NAME_<part>; convertInput
 * gets them keyed by <part> and gives the value to store.
 */
public class IMType
{
  private static final String[] PACKAGES =
    { "mellevex.types.", "mellevex.types.enumeration.", "mellevex.types.string.",
      "mellevex.types.date.", "mellevex.types.number." };

  /**
   * This is the shared cache of type instances, keyed by code and filled on first use. Hashtable
   * synchronizes each call.
   */
  private static Hashtable<String,IMType> m_types = new Hashtable<String,IMType>();

  /** the shared instance of the type with this code, null if there is none */
  public static IMType getTypeFor(String parCode)
  {
    IMType type = m_types.get(parCode);
    if (type != null) return type;
    // The packages are tried in order and the first class found wins, so a code defined in two
    // packages resolves to the earlier package.
    for (int i=0; i<PACKAGES.length; i++)
    {
      try
      {
        // For example, code "DA" tries mellevex.types.IMTypeDA, then
        // mellevex.types.enumeration.IMTypeDA, and so on. Code "" gives this class itself.
        type = (IMType) Class.forName(PACKAGES[i]+"IMType"+parCode).newInstance();
        m_types.put(parCode,type);
        return type;
      }
      catch (ClassNotFoundException e)
      {
        // try the next package
      }
      catch (Throwable t)
      {
        // Any failure other than a missing class stops the search. Nothing is cached, so the next
        // call tries again.
        Helper.ERRORLOG("IMType.getTypeFor",parCode+": "+Helper.throwable2String(t));
        return null;
      }
    }
    // Unknown codes are not cached, so every call for one searches all the packages again.
    Helper.ERRORLOG("IMType.getTypeFor","no type "+parCode);
    return null;
  }

  /** the type of a field (its code in the fields table, FIELDSTBL); the plain type for a field the table doesn't know */
  public static IMType getTypeForColid(String parColid)
  {
    // The code stays "" when the row is missing, its TYPE is null or the query fails, and "" gives
    // the plain type.
    String code = "";
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select TYPE from "+IMEnvBase.getEnv("FIELDSTBL")+" where ID=?");
      try
      {
        ps.setString(1,parColid);
        ResultSet rs = ps.executeQuery();
        if (rs.next() && rs.getString("TYPE") != null)
          code = rs.getString("TYPE");
      }
      finally
      {
        ps.close();
      }
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("IMType.getTypeForColid",parColid+": "+Helper.throwable2String(e));
    }
    return getTypeFor(code);
  }

  /** the value as plain text */
  public String displayText(String parValue)
  {
    return (parValue == null) ? "" : parValue;
  }

  /** the value as HTML */
  public String display(String parValue)
  {
    return Helper.htmlEncode(displayText(parValue));
  }

  /** the value of a field of a row as text; types that show a value by its field or row override it */
  public String displayFieldText(String parValue, String parField, Properties parRow, IMSession parSession)
  {
    return displayText(parValue);
  }

  /** the input widget: a text input, part "t" */
  public String input(String parName, String parValue, boolean parMultiple, IMSession parSession,
                      Properties parOptions) throws IOException
  {
    // The part name "t" must match the key that convertInput reads.
    return "<INPUT type=\"text\" name=\""+parName+"_t\" value=\""+Helper.htmlEncode(parValue)+"\">";
  }

  /** the value to store from the parts of the input */
  public String convertInput(Properties parParts) throws IMException
  {
    return parParts.getProperty("t");
  }

  /**
   * The value to store from the request: the parts NAME_<part>, else the parameter NAME as the text typed
   * (part "t"); null if the field isn't there.
   */
  public String convertInputField(HttpServletRequest parRequest, String parField) throws IMException
  {
    Properties parts = new Properties();
    Enumeration<String> names = parRequest.getParameterNames();
    while (names.hasMoreElements())
    {
      String name = names.nextElement();
      // For example, for field "DOB" the parameter "DOB_t" becomes part "t".
      if (name.startsWith(parField+"_"))
        parts.setProperty(name.substring(parField.length()+1),parRequest.getParameter(name));
    }
    // The bare parameter NAME is used only when no NAME_<part> was posted.
    if (parts.isEmpty())
    {
      if (parRequest.getParameter(parField) == null) return null;
      parts.setProperty("t",parRequest.getParameter(parField));
    }
    return convertInput(parts);
  }
}
