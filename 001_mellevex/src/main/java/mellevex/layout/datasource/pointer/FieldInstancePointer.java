package mellevex.layout.datasource.pointer;

/**
 * A field in one instance of its source (one of several the page shows, e.g. an interpretation of a
 * report: "int0", "int1" ...).
 */
public class FieldInstancePointer
{
  private FieldPointer m_field;
  private String m_instance;

  public FieldInstancePointer(FieldPointer parField, String parInstance)
  {
    m_field = parField;
    m_instance = parInstance;
  }

  /** the name of the field's input in the page's form: <instance>_<field> (e.g. int0_statid) */
  public String composeFormInputName()
  {
    return m_instance+"_"+m_field.m_sfieldID;
  }
}
