package mellevex.layout;

/**
 * A part of a page layout (a macro, a field, the root): a tree whose root is a LayoutRoot. Each part
 * gives its HTML for a mode (VIEWING, EDITING, BATCHAPPROVING) and the data shown.
 */
public abstract class LayoutPart
{
  public static final OperatingMode VIEWING = new OperatingMode("viewing",null);
  public static final OperatingMode EDITING = new OperatingMode("editing",null);
  public static final OperatingMode BATCHAPPROVING = new OperatingMode("batchapproving",EDITING);

  private LayoutPart m_parent;

  public LayoutPart(LayoutPart parParent)
  {
    m_parent = parParent;
  }

  public LayoutRoot getRoot()
  {
    LayoutPart part = this;
    while (part.m_parent != null)
      part = part.m_parent;
    return (LayoutRoot) part;
  }
}
