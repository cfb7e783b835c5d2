package mellevex.layout;

import java.util.Properties;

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
  private Properties m_props = new Properties();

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

  /** takes the properties the layout's definition gives the part (e.g. a macro's field and range) */
  public void setProperties(Properties parProps)
  {
    m_props = parProps;
  }

  /** a property of the part, null if it has none */
  public String getProperty(String parName)
  {
    return m_props.getProperty(parName);
  }

  /** the part's id (its property "id"), null if it has none */
  public String getID()
  {
    return getProperty("id");
  }

  /** the indentation of the HTML one level deeper */
  public String indent(String parTab)
  {
    return parTab+"  ";
  }

  /** the indentation of the HTML one level up */
  public String unIndent(String parTab)
  {
    return parTab.substring(0,Math.max(parTab.length()-2,0));
  }
}
