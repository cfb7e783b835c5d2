package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The fields of the server's tables: the fields table ($FIELDSTBL) maps a field code to its column(s),
 * its type and its name. A field manager is a set of fields (e.g. those of a table, see DBLayoutFactory).
 */
public class IMBaseFieldManager
{
  private String[] m_fields;

  public IMBaseFieldManager(String[] parFields)
  {
    m_fields = parFields;
  }

  /** the fields of this manager */
  public String[] getFields()
  {
    return m_fields;
  }

  /** the name of the field for the headers of tables and forms; its code when the fields table has none */
  public String getHeaderName(String parField)
  {
    String name = lookUp("NAME", parField);
    return (name == null || name.length() == 0) ? parField : name;
  }

  /** the column of the field, "DATE,TIME" for a date/time field; null for a field the table doesn't know */
  public static String staticGetDbName(String parField)
  {
    return lookUp("DBNAME", parField);
  }

  /** a column of the field's row in the fields table */
  private static String lookUp(String parColumn, String parField)
  {
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select " + parColumn + " from " + IMEnvBase.getEnv("FIELDSTBL") + " where ID=?");
      try
      {
        ps.setString(1, parField);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? rs.getString(parColumn) : null;
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("IMBaseFieldManager", parColumn + " of " + parField + ": " + Helper.throwable2String(e));
      return null;
    }
  }
}
