package mellevex.imtables;

/**
 * The fields of a fields table given by name (the server's is $FIELDSTBL, its types $TYPESTBL, see
 * IMBaseFieldManager): their columns and DICOM tags.
 */
public class IMFieldManager
{
  private String m_fieldsTable;

  /** the types table isn't needed for the columns and tags */
  public IMFieldManager(String parFieldsTable, String parTypesTable)
  {
    m_fieldsTable = parFieldsTable;
  }

  /** the column(s) of the field ("DATE,TIME" for a date/time field), null for a field the table doesn't know */
  public String getDbName(String parField)
  {
    return IMBaseFieldManager.lookUp(m_fieldsTable, "DBNAME", parField);
  }

  /** the DICOM tag(s) of the field ("gggg,eeee", several joined by "_"), "" for a field without */
  public String getDicomTag(String parField)
  {
    return IMBaseFieldManager.lookUp(m_fieldsTable, "TAG", parField);
  }
}
