/*
 * Keeps a static tree of named resources that carry thread limits for task execution. initFromFile
 * fills the tree from a properties file whose keys are resource hierarchies and whose values are
 * maximum counts. getResourceThreadObjects resolves a resource string to a node, creating nodes as
 * needed, and returns one thread object for each node on the path up to the root. The root itself
 * is excluded, and each object carries its dotted name relative to the root and its thread limit.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;
import com.hs.erad.Helper;
import mellevex.util.IMProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/* main Resource access manager for TaskD
 */

public class ResourceManager
{
  public static final int THREADNUM_UNDEFINED = -1;

  /**
   * The root has an empty name, is never added to the results, and is where every lookup starts.
   */
  private static ResourceObject m_resourceRoot = new ResourceObject("");

  // initialise resource structure from file
  public static void initFromFile(String parFile) throws Throwable
  {
    DualPropsConfigReader conf = new DualPropsConfigReader(IMEnvBase.getEnv("CONF")+"/"+parFile, IMEnvBase.getEnv("TASKD_HOME")+"/"+parFile);
    IMProperties props = conf.getProperties();

    Enumeration enm = props.keys();
    while (enm.hasMoreElements())
    {
      String curHierachy = (String)enm.nextElement();
      String curMaxNumAsString = props.getProperty(curHierachy);
      int curMaxNum = 0;
      // Any failure for one key, including a non-integer value, is logged, and the loop continues
      // with the next key.
      try
      {
        curMaxNum = Integer.parseInt(curMaxNumAsString);
        Helper.DEBUG("NewTaskd.ResourceManager.initFromFile", "resource: '" + curHierachy + "', maxNum: " + curMaxNum);
        m_resourceRoot.createOrSetResource(curHierachy, curMaxNum, true);
      }
      catch (Throwable t)
      {
        Helper.ERRORLOG("NewTaskd.ResourceManager.initFromFile", "Cannot parse max num in config file: " + curMaxNumAsString);
      }
    }
  }

  public static List<ResourceThreadObject> getResourceThreadObjects(String parResourceString) throws Throwable
  {
    // create resource object rColon = resourceObject referred by parResourceString
    ResourceObject rColon = null;
    // Without a colon, the whole string is resolved from the root. With one, the text before it
    // names the task type and the text after it names the lines; both must be non-empty.
    int colonPos = parResourceString.indexOf(':');
    if (colonPos == -1)
    {
      Helper.DEBUG("NewTaskd", "delimPos == -1");
      rColon = m_resourceRoot.createOrSetResource(parResourceString, 0, false);
      Helper.DEBUG("NewTaskd", "resObj found");
    }
    else
    {
      String sTaskType = parResourceString.substring(0, colonPos);
      String sLines = parResourceString.substring(colonPos+1);

      if ("".equals(sTaskType) || "".equals(sLines))
        throw new Throwable("Invalid empty pre- or postfix at: " + parResourceString);

      ResourceObject rTaskType = m_resourceRoot.createOrSetResource(sTaskType, 0, false);
      // For a newly created task type, the lines are created directly beneath it. Otherwise the
      // text before the first dot is searched level by level under the task type, and the
      // remainder is created beneath the match. Example: TYPE:a.b with an existing node a gives
      // node b under a. If no a is found, a.b is passed whole under TYPE.
      if (rTaskType.isNew())
        rColon = rTaskType.createOrSetResource(sLines, 0, false);
      else
      {
        int dotPos = sLines.indexOf(".");
        String sParent = null;
        String sChild = null;

        if (dotPos == -1)
        {
          sParent = sLines;
          sChild = "";
        }
        else
        {
          sParent = sLines.substring(0, dotPos);       
          sChild = sLines.substring(dotPos + 1);
        } 

        ResourceObject rDotParent = rTaskType.levelOrderFind(sParent);
        if (rDotParent != null)
          rColon = rDotParent.createOrSetResource(sChild, 0, false);
        else
          rColon = rTaskType.createOrSetResource(sLines, 0, false);

      }
    }

    if (rColon == null)
                throw new Throwable("Cannot generate resObj at: " + parResourceString);
 
    List t = new ArrayList();

    ResourceObject r = rColon;
    while (r != null)
    {
      String curName = r.getName();
      int curMaxThreadNum = r.getMaxThreadNum();
      int defMaxThreadNum = r.getDefMaxThreadNum();

      // Example walking up from leaf b under a under the root. First b is added. At a, b is
      // renamed a.b and a is added. At the root nothing is renamed or added, giving [a.b, a]. An
      // entry with an undefined limit takes the first defined default met on the way up.
      for (int i = 0; i < t.size(); i++)
      {
        ResourceThreadObject tro = (ResourceThreadObject)t.get(i);
        if (r != m_resourceRoot)
        tro.setName(curName + "." + tro.getName());
        if (defMaxThreadNum != THREADNUM_UNDEFINED && tro.getMaxThreadNum() == THREADNUM_UNDEFINED)
          tro.setMaxThreadNum(defMaxThreadNum);
      }

      if (r != m_resourceRoot)
        t.add(new ResourceThreadObject(curName, curMaxThreadNum));
      r = r.getParent();
    }

    return t;
  }


}
