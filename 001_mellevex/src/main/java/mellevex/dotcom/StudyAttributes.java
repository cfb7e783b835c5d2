package mellevex.dotcom;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.taskd.IMScriptContext;
import mellevex.util.StoreState;

/**
 * The attributes of a study's store state that the servers of the network holding it share.
 */
public class StudyAttributes
{
  /** OK: the peer has the attributes; NOT_A_SERVER: the peer is no neighbour server of this one */
  public enum CheckResult
  {
    OK, NOT_A_SERVER
  }

  private String m_studyUID;
  private String m_peer;

  /** the attributes of the study (its store state parStoreState) for the peer server */
  public StudyAttributes(String parStudyUID, String parPeer, IMScriptContext parContext, StoreState parStoreState)
  {
    m_studyUID = parStudyUID;
    m_peer = parPeer;
  }

  /**
   * Gives the peer server the study's attributes. Only a neighbour server of this one takes them, and
   * this server has none (DotcomConfig: a network of one server): the peer is refused.
   */
  public CheckResult setAttributes(boolean parForce, boolean parWait) throws IMException
  {
    DotcomDevice self = DotcomConfig.selfDevice();
    Helper.DEBUG("StudyAttributes", m_peer + " is no neighbour server of " + self.getId() + " for " + m_studyUID);
    return CheckResult.NOT_A_SERVER;
  }

  /** gives the neighbour servers holding the study (but parExclude) its attributes */
  public static void synchronizeAttributes(IMScriptContext parContext, String parStudyUID, String parExclude, boolean parForce)
    throws IMException
  {
    StoreState ss = new StoreState(parStudyUID);
    ss.load();
    String[] holders = ss.getDotcomDevices();
    DotcomDevice self = DotcomConfig.selfDevice();
    for (int i = 0; i < holders.length; i++)
    {
      if (holders[i].equals(parExclude) || !self.getNeighbors().contains(holders[i]))
        continue;
      if (new StudyAttributes(parStudyUID, holders[i], parContext, ss).setAttributes(parForce, false) != CheckResult.OK)
        throw new IMException("the attributes of " + parStudyUID + " did not reach " + holders[i]);
    }
  }
}
