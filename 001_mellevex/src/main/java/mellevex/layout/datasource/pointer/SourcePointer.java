package mellevex.layout.datasource.pointer;

import mellevex.exception.IMException;
import mellevex.layout.datasource.DBLayoutFactory;

/**
 * The source of a layout's fields, by its name: a level of the database layouts (job, study ...; see
 * DBLayoutFactory), whose table holds the fields' values, or a part of a data source without a table
 * (the report and its "addendum", see ReportDataSource).
 */
public class SourcePointer
{
  public String m_sname;
  /** the source's table, null if it has none */
  public String m_stable;

  public SourcePointer(String parName)
  {
    m_sname = parName;
    try
    {
      m_stable = DBLayoutFactory.getDefaultDBLDS(null,parName).getTable();
    }
    catch (IMException e)
    {
      m_stable = null;
    }
  }
}
