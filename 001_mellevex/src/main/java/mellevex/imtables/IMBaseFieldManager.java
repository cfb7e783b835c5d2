package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The fields of the server's tables: the fields table ($FIELDSTBL) maps a field code to its column(s)
 * and its type.
 */
public class IMBaseFieldManager
{
  /** the column of the field, "DATE,TIME" for a date/time field; null for a field the table doesn't know */
  public static String staticGetDbName(String parField)
  {
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " where ID=?");
      try
      {
        ps.setString(1, parField);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? rs.getString("DBNAME") : null;
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("IMBaseFieldManager.staticGetDbName", parField + ": " + Helper.throwable2String(e));
      return null;
    }
  }
}
