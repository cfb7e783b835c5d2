package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.dotcom.StudyAttributes;
import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

import java.util.Vector;

/**
 * The study's place in the server network.
 */
public class DotcomToolbox
{
  /**
   * Marks the parent server as holding a copy of the study (a staged device) and gives the neighbours
   * holding it the changed attributes. A server at the top has no parent: nothing changes.
   */
  public static void setParentStaged(IMScriptContext parContext, String parStudyUID) throws IMException
  {
    DotcomDevice self = DotcomConfig.selfDevice();
    if (self.getParent() == null)
      return;
    StoreState ss = new StoreState(parStudyUID);
    ss.setMode(1);
    ss.load();
    if (ss.getStagedDevices().contains(self.getParent()))
      return;
    Vector<String> args = new Vector<String>();
    args.add("--setstaged");
    args.add(self.getParent());
    ss.modify(args);
    StudyAttributes.synchronizeAttributes(parContext, parStudyUID, null, false);
  }
}
