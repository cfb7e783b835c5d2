package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.taskd.TaskInfo;

import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The rows of the task daemon's jobs ("Job"), sub-jobs ("Subjob") or tasks ("Task") for a table: at the first
 * next() the daemon writes its current state into the level's table (Taskd.writeInfo over RMI, for the fields
 * the table needs, the queue status filter 1QUE and the job, if one is given), then the page of rows the
 * table parameters ask is read from there. m_success tells whether the daemon wrote: if not, the rows are
 * the last state it wrote.
 */
public class TasksResult extends Result
{
  /** whether the daemon wrote its current state */
  public boolean m_success;

  private TableDescriptor m_td;
  private DBLayoutDataSource m_ds;
  private String m_objectType;
  private String m_jobFilter;
  private String[] m_required = new String[0];
  private Vector<DBLDSEntry> m_rows;
  private int m_row = -1;

  /**
   * @param parObjectType "Job", "Subjob" or "Task"
   * @param parJobFilter  the job whose rows are wanted, null for all
   */
  public TasksResult(TableDescriptor parTd, DBLayoutDataSource parDs, String parObjectType, String parJobFilter)
  {
    m_td = parTd;
    m_ds = parDs;
    m_objectType = parObjectType;
    m_jobFilter = parJobFilter;
  }

  /** fields read for each row besides those the table shows */
  public void setRequiredFields(String[] parFields)
  {
    m_required = parFields;
  }

  public boolean next()
  {
    if (m_rows == null)
      load();
    if (m_row < m_rows.size())
      m_row++;
    return m_row < m_rows.size();
  }

  /** back before the first row */
  public void reset()
  {
    m_row = -1;
  }

  public String getValue(String parField)
  {
    return (m_rows != null && m_row >= 0 && m_row < m_rows.size()) ? m_rows.get(m_row).getProperty(parField) : null;
  }

  public String getValue(String parField, String parDefault)
  {
    String value = getValue(parField);
    return (value == null) ? parDefault : value;
  }

  private void load()
  {
    m_rows = new Vector<DBLDSEntry>();
    TableParams params = m_td.getTableParams();
    Properties filters = new Properties();
    filters.putAll(params.getFilters());
    // the daemon writes the tasks of that queue status only
    String status = (String) filters.remove("1QUE");
    String[] sorts = params.getSorts();
    sorts = Arrays.copyOf(sorts, Math.min(sorts.length, m_td.getSortDepth()));

    Set<String> wanted = new LinkedHashSet<String>(Arrays.asList(m_td.getShownFields()));
    wanted.addAll(Arrays.asList(m_required));
    wanted.addAll(m_td.getColumnFields());
    wanted.addAll(filters.stringPropertyNames());
    for (int i = 0; i < sorts.length; i++)
      wanted.add(sorts[i].startsWith("-") ? sorts[i].substring(1) : sorts[i]);
    wanted.retainAll(Arrays.asList(m_td.getFieldManager().getFields()));
    String[] codes = wanted.toArray(new String[0]);

    m_success = refresh(codes, status);
    try
    {
      int rows = m_ds.count(filters);
      int size = params.getPageSize();
      params.setRowCount(rows);
      params.setPage(Math.max(1, Math.min(params.getPage(), (rows + size - 1) / size)));
      m_rows = m_ds.getEntries(codes, filters, sorts, (params.getPage() - 1) * size, size);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("TasksResult", m_ds.getTable() + ": " + Helper.throwable2String(e));
    }
  }

  /** the daemon writes the rows into the level's table */
  private boolean refresh(String[] parCodes, String parStatus)
  {
    try
    {
      TaskInfo ti = (TaskInfo) LocateRegistry.getRegistry("127.0.0.1",
        Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT"))).lookup("EradTaskInfo");
      return ti.writeInfo(parCodes, m_objectType, parStatus, m_jobFilter);
    }
    catch (Throwable e)
    {
      Helper.ERRORLOG("TasksResult", "the task daemon doesn't write its state: " + e);
      return false;
    }
  }
}
