package mellevex.layout.datasource;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * The rows of a level's database table (see DBLayoutFactory) by their fields: counted and read with filters
 * (a value, '*' any characters), sort fields ("-" before a descending one; numbers sort by their value) and a
 * window of rows. A field of
 * two columns (date and time) is their values one after the other. A layout of the level shows one entry
 * (none: empty): its fields' values, each editable.
 */
public class DBLayoutDataSource extends LayoutDataSource
{
  private String m_level;
  private String m_table;
  private List<String> m_fields;
  /** the entry the layout shows */
  protected DBLDSEntry m_entry = new DBLDSEntry();

  public DBLayoutDataSource(IMSession parSession, String parLevel, String parTable, String[] parFields)
  {
    super(parSession);
    m_level = parLevel;
    m_table = parTable;
    m_fields = Arrays.asList(parFields);
  }

  public String getLevel()
  {
    return m_level;
  }

  public String getTable()
  {
    return m_table;
  }

  public String getValue(FieldPointer parField, String parDefault)
  {
    return m_entry.getProperty(parField.m_sfieldID,parDefault);
  }

  /** a field of the level in the entry shown */
  public boolean isEditable(FieldPointer parField)
  {
    return !m_entry.isEmpty() && m_fields.contains(parField.m_sfieldID);
  }

  /** the SQL of a field's value, null for a field the level hasn't */
  private String column(String parField)
  {
    String db = m_fields.contains(parField) ? IMBaseFieldManager.staticGetDbName(parField) : null;
    if (db == null || db.indexOf(',') < 0)
      return db;
    return "CONCAT(COALESCE(" + db.replace(",", ",''),COALESCE(") + ",''))";
  }

  /** the where clause of the filters, their values added to parValues */
  private String where(Properties parFilters, Vector<String> parValues)
  {
    StringBuffer sb = new StringBuffer();
    Enumeration<?> codes = parFilters.propertyNames();
    while (codes.hasMoreElements())
    {
      String code = (String) codes.nextElement();
      String column = column(code);
      if (column == null)
        continue;
      String value = parFilters.getProperty(code);
      sb.append(sb.length() == 0 ? " where " : " and ");
      if (value.indexOf('*') > -1)
      {
        sb.append(column).append(" like ?");
        value = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
      }
      else
        sb.append(column).append("=?");
      parValues.add(value);
    }
    return sb.toString();
  }

  private PreparedStatement prepare(String parSql, Vector<String> parValues) throws SQLException
  {
    Helper.DEBUG("DBLayoutDataSource", parSql + " " + parValues);
    PreparedStatement ps = IMEnv.getDB().prepareStatement(parSql);
    for (int i = 0; i < parValues.size(); i++)
      ps.setString(i + 1, parValues.get(i));
    return ps;
  }

  /** the number of rows passing the filters */
  public int count(Properties parFilters) throws SQLException
  {
    Vector<String> values = new Vector<String>();
    PreparedStatement ps = prepare("select count(*) from " + m_table + where(parFilters, values), values);
    try
    {
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
    finally
    {
      ps.close();
    }
  }

  /** the values of the fields (those the level has) of parMax rows from the row parFirst (0 the first) */
  public Vector<DBLDSEntry> getEntries(String[] parFields, Properties parFilters, String[] parSorts, int parFirst,
                                       int parMax) throws SQLException
  {
    Vector<String> fields = new Vector<String>();
    StringBuffer sql = new StringBuffer();
    for (int i = 0; i < parFields.length; i++)
    {
      String column = column(parFields[i]);
      if (column != null && !fields.contains(parFields[i]))
      {
        sql.append(fields.isEmpty() ? "select " : ",").append(column);
        fields.add(parFields[i]);
      }
    }
    Vector<DBLDSEntry> entries = new Vector<DBLDSEntry>();
    if (fields.isEmpty())
      return entries;
    Vector<String> values = new Vector<String>();
    sql.append(" from ").append(m_table).append(where(parFilters, values));
    String sep = " order by ";
    for (int i = 0; i < parSorts.length; i++)
    {
      boolean desc = parSorts[i].startsWith("-");
      String column = column(desc ? parSorts[i].substring(1) : parSorts[i]);
      if (column == null)
        continue;
      // numbers by their value, then as text
      sql.append(sep).append(column).append("+0").append(desc ? " desc," : ",").append(column).append(desc ? " desc" : "");
      sep = ",";
    }
    sql.append(" limit ").append(parMax).append(" offset ").append(parFirst);
    PreparedStatement ps = prepare(sql.toString(), values);
    try
    {
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        DBLDSEntry entry = new DBLDSEntry();
        for (int i = 0; i < fields.size(); i++)
          if (rs.getString(i + 1) != null)
            entry.setProperty(fields.get(i), rs.getString(i + 1));
        entries.add(entry);
      }
    }
    finally
    {
      ps.close();
    }
    return entries;
  }
}
