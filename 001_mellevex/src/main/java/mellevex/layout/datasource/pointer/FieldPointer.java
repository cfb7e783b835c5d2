package mellevex.layout.datasource.pointer;

import mellevex.layout.LayoutPart;

/**
 * A field of a layout: its code (a field of the fields table, or a value of the report) in its source.
 */
public class FieldPointer
{
  public SourcePointer m_source;
  public String m_sfieldID;

  public FieldPointer(String parSource, String parFieldID)
  {
    m_source = new SourcePointer(parSource);
    m_sfieldID = parFieldID;
  }

  /** a field of the layout the part is in: its source is the layout's type (e.g. "study") */
  public FieldPointer(LayoutPart parOwner, String parFieldID)
  {
    this(parOwner.getRoot().getLayoutType(),parFieldID);
  }
}
