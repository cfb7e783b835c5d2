package mellevex.layout;

/**
 * The root of a layout, of a type: "report" for the report page (whose fields post under their
 * plain names).
 */
public class LayoutRoot extends LayoutPart
{
  private String m_type;

  private LayoutRoot(String parType)
  {
    super(null);
    m_type = parType;
  }

  public static LayoutRoot createLayoutRoot(String parType)
  {
    return new LayoutRoot(parType);
  }

  public String getLayoutType()
  {
    return m_type;
  }
}
