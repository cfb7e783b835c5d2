package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The data a layout shows, for the session of the page showing it: the value of each of its fields,
 * whether the page may change it and the name of its input in the page's form.
 */
public abstract class LayoutDataSource
{
  protected IMSession m_session;

  protected LayoutDataSource(IMSession parSession)
  {
    m_session = parSession;
  }

  public IMSession getSession()
  {
    return m_session;
  }

  /** the field's value, parDefault if the data has none */
  public abstract String getValue(FieldPointer parField, String parDefault);

  /** the field's value, null if the data has none */
  public String getValue(FieldPointer parField)
  {
    return getValue(parField,null);
  }

  /** whether the page may change the field's value */
  public abstract boolean isEditable(FieldPointer parField);

  /** the name of the field's input in the page's form: its code (the form of one entry posts each field by it) */
  public String getFormInputName(FieldPointer parField)
  {
    return parField.m_sfieldID;
  }
}
