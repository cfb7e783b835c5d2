package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

/**
 * The fields of the server's tables: the fields table ($FIELDSTBL) maps a field code to its column(s),
 * its type, its name, its DICOM tag(s) ("gggg,eeee", several joined by "_"), the tables an edit of it
 * changes (TABLES, e.g. "Dcstudy") and how it may be edited (MODFLAG: "A" hard, "R" soft, i.e. the
 * DICOM objects keep the value they had among their original attributes, "N" never). A field manager is a set of fields (e.g. those of
 * a table, see DBLayoutFactory); DEFAULTFIELDMANAGER has all the fields of the fields table. A field without a name is internal:
 * the forms don't offer it.
 */
public class IMBaseFieldManager
{
  public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager(null);

  private String[] m_fields;

  public IMBaseFieldManager(String[] parFields)
  {
    m_fields = parFields;
  }

  /** the fields of this manager (null fields given: every field of the fields table, null if it can't be read) */
  public String[] getFields()
  {
    if (m_fields != null)
      return m_fields;
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("FIELDSTBL") + " order by ID");
      try
      {
        Vector<String> fields = new Vector<String>();
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          fields.add(rs.getString("ID"));
        return fields.toArray(new String[0]);
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("IMBaseFieldManager", "fields: " + Helper.throwable2String(e));
      return null;
    }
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
      String name = lookUp(IMEnvBase.getEnv("FIELDSTBL"), "NAME", parFields[i]);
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
    return staticGetUiName(parField);
  }

  /** "A" edited hard, "R" soft, "N" never; null for a field the table doesn't know */
  public String getModFlag(String parField)
  {
    return lookUp(IMEnvBase.getEnv("FIELDSTBL"), "MODFLAG", parField);
  }

  /**
   * The SET clause giving the field's column(s) the value: COL='value' (the value SQL-escaped); a field of
   * several columns takes one value each, the values joined by "_" ("20240105_1200" for DATE,TIME).
   * @return null for a field the table doesn't know
   */
  public String createUpdateClause(String parField, String parValue)
  {
    String columns = staticGetDbName(parField);
    if (columns == null || columns.length() == 0)
      return null;
    String[] cols = columns.split(",");
    String[] values = (cols.length == 1) ? new String[] { parValue } : (parValue == null ? "" : parValue).split("_", cols.length);
    StringBuffer clause = new StringBuffer();
    for (int i=0; i<cols.length; i++)
    {
      if (i > 0)
        clause.append(",");
      clause.append(cols[i].trim()).append("='").append(Helper.sqlEncode(i < values.length ? values[i] : "")).append("'");
    }
    return clause.toString();
  }

  /** the value as HTML, as the field's type shows it */
  public String display(String parValue, String parField, Object parRow, Properties parOptions, IMSession parSession)
  {
    return IMType.getTypeForColid(parField).display(parValue);
  }

  /** the value as text, as the field's type shows it */
  public String displayText(String parValue, String parField, Object parRow, Properties parOptions)
  {
    return IMType.getTypeForColid(parField).displayText(parValue);
  }

  /**
   * The value the request gives the field (its type reads the input), null if the request has none.
   * @throws IMException if the request gives a value to a field that can't be edited (or the type refuses it)
   */
  public String convertInputField(HttpServletRequest parRequest, String parField) throws IMException
  {
    String value = IMType.getTypeForColid(parField).convertInputField(parRequest, parField);
    String flag = getModFlag(parField);
    if (value != null && (flag == null || "N".equals(flag)))
      throw new IMException("The field can't be edited.");
    return value;
  }

  /** the column of the field, "DATE,TIME" for a date/time field; null for a field the table doesn't know */
  public static String staticGetDbName(String parField)
  {
    return lookUp(IMEnvBase.getEnv("FIELDSTBL"), "DBNAME", parField);
  }

  /** the DICOM tag of the field, "gggg,eeee" (several joined by "_"); "" for a field without, null for an unknown one */
  public static String staticGetDicomTag(String parField)
  {
    return lookUp(IMEnvBase.getEnv("FIELDSTBL"), "TAG", parField);
  }

  /** the tables an edit of the field changes (empty for an unknown field) */
  public static Set staticGetTableNames(String parField)
  {
    Set<String> tables = new LinkedHashSet<String>();
    String names = lookUp(IMEnvBase.getEnv("FIELDSTBL"), "TABLES", parField);
    if (names != null)
    {
      StringTokenizer st = new StringTokenizer(names, ", ");
      while (st.hasMoreTokens())
        tables.add(st.nextToken());
    }
    return tables;
  }

  /** the name of the field shown to the user; its code when the fields table has none */
  public static String staticGetUiName(String parField)
  {
    String name = lookUp(IMEnvBase.getEnv("FIELDSTBL"), "NAME", parField);
    return (name == null || name.length() == 0) ? parField : name;
  }

  /** a column of the field's row in a fields table */
  static String lookUp(String parTable, String parColumn, String parField)
  {
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select " + parColumn + " from " + parTable + " where ID=?");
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
