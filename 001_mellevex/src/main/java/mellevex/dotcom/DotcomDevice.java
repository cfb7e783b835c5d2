package mellevex.dotcom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A server of the server network ("dotcom"): its id, its parent server and its child servers.
 */
public class DotcomDevice
{
  private String m_id;
  private String m_parent;
  private String[] m_children;

  public DotcomDevice(String parId, String parParent, String[] parChildren)
  {
    m_id = parId;
    m_parent = parParent;
    m_children = parChildren;
  }

  public String getId()
  {
    return m_id;
  }

  /** the parent server's id, null at the top */
  public String getParent()
  {
    return m_parent;
  }

  public String[] getChildren()
  {
    return m_children;
  }

  public boolean isParent(String parId)
  {
    return parId != null && parId.equals(m_parent);
  }

  public boolean isChild(String parId)
  {
    return Arrays.asList(m_children).contains(parId);
  }

  /** the parent and the children */
  public List<String> getNeighbors()
  {
    List<String> list = new ArrayList<String>();
    if (m_parent != null)
      list.add(m_parent);
    list.addAll(Arrays.asList(m_children));
    return list;
  }
}
