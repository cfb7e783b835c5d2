package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * What a table is made of: its page, its fields (the field manager), what it shows of them (the table
 * parameters), its look, its extra columns, the cells above it and its rows (the result).
 */
public class TableDescriptor
{
  /** the name of the table's form */
  public static final String FORMNAME = "Batch";

  /** the attributes of the table's form tag (its name and action; pages add theirs, and hidden inputs) */
  public String formParams;

  private String m_url;
  private boolean m_header;
  private boolean m_sortable;
  private boolean m_form;
  private boolean m_striped;
  private IMBaseFieldManager m_fieldManager;
  private TableParams m_params;
  private TableProperties m_props;
  private int m_sortDepth = 1;
  private LinkedHashMap<String, Column> m_columns = new LinkedHashMap<String, Column>();
  private List m_topCells = new ArrayList();
  private Result m_result;

  /**
   * @param parURL      the table's page
   * @param parHeader   whether the table has a header row with the fields' names
   * @param parSortable whether a field's name in the header sorts the table by the field
   * @param parForm     whether the table is a form (to post its checked rows)
   * @param parStriped  whether every other row has the row colour
   */
  public TableDescriptor(String parURL, boolean parHeader, boolean parSortable, boolean parForm, boolean parStriped)
  {
    m_url = parURL;
    m_header = parHeader;
    m_sortable = parSortable;
    m_form = parForm;
    m_striped = parStriped;
    formParams = "name=\"" + FORMNAME + "\" action=\"" + parURL + "\"";
  }

  public String getURL()
  {
    return m_url;
  }

  public boolean hasHeader()
  {
    return m_header;
  }

  public boolean isSortable()
  {
    return m_sortable;
  }

  public boolean isForm()
  {
    return m_form;
  }

  public boolean isStriped()
  {
    return m_striped;
  }

  public void setFieldManager(IMBaseFieldManager parFieldManager)
  {
    m_fieldManager = parFieldManager;
  }

  public IMBaseFieldManager getFieldManager()
  {
    return m_fieldManager;
  }

  public void setTableParams(TableParams parParams)
  {
    m_params = parParams;
  }

  public TableParams getTableParams()
  {
    return m_params;
  }

  public void setTableProperties(TableProperties parProps)
  {
    m_props = parProps;
  }

  public TableProperties getTableProperties()
  {
    return m_props;
  }

  /** how many fields the table may be sorted by, one after the other */
  public void setSortDepth(int parDepth)
  {
    m_sortDepth = parDepth;
  }

  public int getSortDepth()
  {
    return m_sortDepth;
  }

  /** a column that is no field: "_FIRST" before the fields, a field's code after that field, else after all */
  public void addExtraColumn(String parPlace, Column parColumn)
  {
    m_columns.put(parPlace, parColumn);
  }

  /** the extra column at that place, null if none */
  public Column getExtraColumn(String parPlace)
  {
    return m_columns.get(parPlace);
  }

  /** the places of the extra columns */
  public Set<String> getExtraColumnPlaces()
  {
    return m_columns.keySet();
  }

  /** the cells above the table (TopCell) */
  public void setTopCells(List parCells)
  {
    m_topCells = parCells;
  }

  public List getTopCells()
  {
    return m_topCells;
  }

  public void setResult(Result parResult)
  {
    m_result = parResult;
  }

  public Result getResult()
  {
    return m_result;
  }

  /** the fields the table shows: those of the parameters the field manager knows, else all of its fields */
  public String[] getShownFields()
  {
    List<String> all = Arrays.asList(m_fieldManager.getFields());
    List<String> shown = new ArrayList<String>();
    String[] fields = (m_params == null) ? new String[0] : m_params.getFields();
    for (int i = 0; i < fields.length; i++)
      if (all.contains(fields[i]) && !shown.contains(fields[i]))
        shown.add(fields[i]);
    return shown.isEmpty() ? m_fieldManager.getFields() : shown.toArray(new String[0]);
  }

  /** the fields of the rows the extra columns read */
  public Set<String> getColumnFields()
  {
    Set<String> fields = new HashSet<String>();
    for (Column column : m_columns.values())
      fields.addAll(column.getFields());
    return fields;
  }
}
