package mellevex.taskd;

import java.util.LinkedList;
import java.util.Vector;

/**
 * A node of the resource hierarchy of ResourceManager ("System", "System.NET", "System.NET.Devices" ...):
 * the number of tasks that may use it at once (-1: no limit), and the default limit of the nodes
 * below it that have none of their own (set in the config with the name "*": Batch.*="1").
 */
public class ResourceObject
{
  private String m_name;
  private int m_maxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
  private int m_defMaxThreadNum = ResourceManager.THREADNUM_UNDEFINED;
  private ResourceObject m_parent = null;
  private Vector<ResourceObject> m_children = new Vector<ResourceObject>();
  private boolean m_new = false;

  /** "" is the root */
  public ResourceObject(String parName)
  {
    m_name = parName;
  }

  public String getName()
  {
    return m_name;
  }

  public int getMaxThreadNum()
  {
    return m_maxThreadNum;
  }

  public int getDefMaxThreadNum()
  {
    return m_defMaxThreadNum;
  }

  public ResourceObject getParent()
  {
    return m_parent;
  }

  /** whether the last createOrSetResource that returned this node created it */
  public boolean isNew()
  {
    return m_new;
  }

  /**
   * Finds the node of the dotted path below this one, creating the missing nodes (without a limit).
   * With parSet the node gets the limit parMaxNum; a last name "*" sets the default limit of the
   * node above it instead.
   * @return the node; this one for ""
   */
  public ResourceObject createOrSetResource(String parPath, int parMaxNum, boolean parSet)
  {
    ResourceObject node = this;
    boolean created = false;
    String[] names = "".equals(parPath) ? new String[0] : parPath.split("\\.", -1);
    for (int i = 0; i < names.length; i++)
    {
      if ("*".equals(names[i]) && i == names.length - 1)
      {
        if (parSet)
          node.m_defMaxThreadNum = parMaxNum;
        return node;
      }
      ResourceObject child = node.getChild(names[i]);
      created = (child == null);
      if (created)
      {
        child = new ResourceObject(names[i]);
        child.m_parent = node;
        node.m_children.add(child);
      }
      node = child;
    }
    node.m_new = created;
    if (parSet)
      node.m_maxThreadNum = parMaxNum;
    return node;
  }

  private ResourceObject getChild(String parName)
  {
    for (int i = 0; i < m_children.size(); i++)
    {
      if (m_children.get(i).m_name.equals(parName))
        return m_children.get(i);
    }
    return null;
  }

  /** the nearest node below this one (breadth first) of that name, null if none */
  public ResourceObject levelOrderFind(String parName)
  {
    LinkedList<ResourceObject> queue = new LinkedList<ResourceObject>(m_children);
    while (!queue.isEmpty())
    {
      ResourceObject node = queue.removeFirst();
      if (node.m_name.equals(parName))
        return node;
      queue.addAll(node.m_children);
    }
    return null;
  }
}
