package mellevex.taskd;

/**
 * What the daemon keeps of a sub-job: the relative priority set on it (Taskd.changeRelPriority);
 * Integer.MAX_VALUE while none is set, the job's applying then.
 */
public class SubjobIDTableObject
{
  private int m_relPriority = Integer.MAX_VALUE;

  public int getRelPriority()
  {
    return m_relPriority;
  }

  public void setRelPriority(int parRelPriority)
  {
    m_relPriority = parRelPriority;
  }
}
