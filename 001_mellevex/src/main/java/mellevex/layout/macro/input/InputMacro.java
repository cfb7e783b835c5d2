package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * An input field of a layout. The layout checks the properties its definition gives the macro
 * (checkProperties, an IMException for a wrong one), then asks for its HTML in a mode with the data shown
 * (in EDITING an input, else the value) and for the id of the element to focus.
 */
public abstract class InputMacro extends LayoutPart
{
  public InputMacro(LayoutPart parParent)
  {
    super(parParent);
  }

  public abstract void checkProperties() throws IMException;

  public abstract String getHtml(String parTab, OperatingMode parMode, LayoutDataSource parDataSource, String parSearch);

  /** the id of the element of the input to focus, null if none */
  public abstract String getFocusID(DBLayoutDataSource parDataSource);
}
