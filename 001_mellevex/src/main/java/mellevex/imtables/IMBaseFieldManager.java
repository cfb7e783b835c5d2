package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The fields of the server's tables: the fields table ($FIELDSTBL) maps a field code to its column(s),
 * its type and its name. A field manager is a set of fields (e.g. those of a table, see DBLayoutFactory);
 * DEFAULTFIELDMANAGER's are all the fields of the fields table. A field without a name is internal: the
 * forms don't offer it.
 */
public class IMBaseFieldManager
{
  public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager(null);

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

  /** the fields (of this manager) whose columns are columns of the table */
  public List<String> getFields(String parTable)
  {
    List<String> fields = new ArrayList<String>();
    try
    {
      Set<String> columns = new HashSet<String>();
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + parTable + " where 1=0");
      try
      {
        ResultSetMetaData md = ps.executeQuery().getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
          columns.add(md.getColumnName(i).toUpperCase());
      }
      finally
      {
        ps.close();
      }
      ps = IMEnv.getDB().prepareStatement("select ID, DBNAME from " + IMEnvBase.getEnv("FIELDSTBL") + " order by ID");
      try
      {
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          if ((m_fields == null || Arrays.asList(m_fields).contains(rs.getString("ID")))
              && columns.containsAll(Arrays.asList(rs.getString("DBNAME").toUpperCase().split(","))))
            fields.add(rs.getString("ID"));
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("IMBaseFieldManager", "fields of " + parTable + ": " + Helper.throwable2String(e));
    }
    return fields;
  }

  /** the fields that have a name, sorted by it (case ignored) */
  public List<String> sortNonInternalFieldsByUiName(String[] parFields)
  {
    final Properties names = new Properties();
    for (int i = 0; i < parFields.length; i++)
    {
      String name = lookUp("NAME", parFields[i]);
      if (name != null && name.length() > 0)
        names.setProperty(parFields[i], name);
    }
    List<String> fields = new ArrayList<String>(names.stringPropertyNames());
    Collections.sort(fields, new Comparator<String>()
    {
      public int compare(String parA, String parB)
      {
        return names.getProperty(parA).compareToIgnoreCase(names.getProperty(parB));
      }
    });
    return fields;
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
