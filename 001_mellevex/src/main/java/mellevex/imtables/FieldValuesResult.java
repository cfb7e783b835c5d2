package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The distinct values a field has in a table (e.g. the range of a select input), sorted: the rows of the
 * table parameters' fields (none chosen: the field) whose value of the field differs, the first page of them
 * (page size -1: all). Empty values are left out unless parWithEmpty.
 */
public class FieldValuesResult extends Result
{
  private Vector<Properties> m_rows = new Vector<Properties>();
  private int m_row = -1;

  public FieldValuesResult(TableParams parParams, String parTable, String parField, boolean parWithEmpty)
  {
    String[] fields = parParams.getFields();
    if (fields.length == 0)
      fields = new String[] { parField };
    StringBuffer sql = new StringBuffer("select ");
    for (int i=0; i<fields.length; i++)
      sql.append(i > 0 ? "," : "").append(column(fields[i]));
    String column = "COALESCE("+column(parField)+",'')";
    sql.append(" from "+parTable);
    if (!parWithEmpty)
      sql.append(" where "+column+"<>''");
    sql.append(" group by "+column+" order by "+column);
    if (parParams.getPageSize() >= 0)
      sql.append(" limit "+parParams.getPageSize());
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString());
      try
      {
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
          Properties row = new Properties();
          for (int i=0; i<fields.length; i++)
            row.setProperty(fields[i],(rs.getString(i+1) == null) ? "" : rs.getString(i+1));
          m_rows.add(row);
        }
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("FieldValuesResult",sql+": "+Helper.throwable2String(e));
    }
  }

  /** the SQL of a field's value: its column, or its two columns (date and time) one after the other */
  private static String column(String parField)
  {
    String db = IMBaseFieldManager.staticGetDbName(parField);
    if (db == null || db.indexOf(',') < 0)
      return db;
    return "CONCAT(COALESCE("+db.replace(",",",''),COALESCE(")+",''))";
  }

  public boolean next()
  {
    if (m_row < m_rows.size())
      m_row++;
    return m_row < m_rows.size();
  }

  public String getValue(String parField)
  {
    return (m_row >= 0 && m_row < m_rows.size()) ? m_rows.get(m_row).getProperty(parField) : null;
  }
}
