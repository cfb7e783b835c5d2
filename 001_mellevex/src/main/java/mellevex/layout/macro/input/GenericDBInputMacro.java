package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * An input of a field of the layout's data (property "field": its code). With the property refresh="true" a
 * change of its value refreshes the page (the values of other fields may depend on it).
 */
public abstract class GenericDBInputMacro extends InputMacro
{
  protected FieldPointer m_field;
  protected boolean m_bshouldRefresh;

  public GenericDBInputMacro(LayoutPart parParent)
  {
    super(parParent);
  }

  public void checkProperties() throws IMException
  {
    String field = getProperty("field");
    if (field == null || field.length() == 0)
      throw new IMException("The required property \"field\" is missing in "+getClass().getName()
                            +((getID() == null) ? "" : " "+getID()));
    m_field = new FieldPointer(this,field);
    m_bshouldRefresh = "true".equals(getProperty("refresh"));
  }
}
