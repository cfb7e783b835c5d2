package mellevex.taskd;

import java.util.Hashtable;
import java.util.Properties;

/**
 * What the daemon keeps of a job (Taskd.m_jobIDTable): its data, its relative priority, its sub-jobs
 * and the number of its tasks the daemon holds (scheduled, running or in retry).
 */
public class JobIDTableObject
{
  /** a job without tasks is dropped this long after its last change */
  private static final long KEEP_MILLIS = 10 * 60 * 1000L;

  private Properties m_jobInfo = null;
  private int m_relPriority;
  private int m_taskCount;
  private boolean m_temporary;
  private long m_lastChange = System.currentTimeMillis();
  private Hashtable<String, SubjobIDTableObject> m_subjobs = new Hashtable<String, SubjobIDTableObject>();

  /** a job known only by a priority change: no task of it has come yet */
  public JobIDTableObject(int parRelPriority)
  {
    m_relPriority = parRelPriority;
    m_taskCount = 0;
    m_temporary = true;
  }

  /** the job of a first task, counted */
  public JobIDTableObject(Properties parJobInfo, int parRelPriority)
  {
    m_jobInfo = parJobInfo;
    m_relPriority = parRelPriority;
    m_taskCount = 1;
    m_temporary = false;
  }

  public boolean isTemporary()
  {
    return m_temporary;
  }

  public void setTemporary(boolean parTemporary)
  {
    m_temporary = parTemporary;
  }

  public Properties getJobInfo()
  {
    return m_jobInfo;
  }

  public void setJobInfo(Properties parJobInfo)
  {
    m_jobInfo = parJobInfo;
  }

  public int getRelPriority()
  {
    return m_relPriority;
  }

  public void setRelPriority(int parRelPriority)
  {
    m_relPriority = parRelPriority;
    m_lastChange = System.currentTimeMillis();
  }

  public void countTask()
  {
    m_taskCount++;
    m_lastChange = System.currentTimeMillis();
  }

  public void taskOver()
  {
    if (m_taskCount > 0)
      m_taskCount--;
    m_lastChange = System.currentTimeMillis();
  }

  /** no task of the job is held, and nothing happened to it for a while */
  public boolean isOld()
  {
    return m_taskCount <= 0 && System.currentTimeMillis() - m_lastChange > KEEP_MILLIS;
  }

  public SubjobIDTableObject getSubjobObj(String parSubjobID)
  {
    return m_subjobs.get(parSubjobID);
  }

  public void createNewSubjobObj(TaskObject parTask)
  {
    m_subjobs.put(parTask.getSubjobID(), new SubjobIDTableObject());
  }

  public Hashtable<String, SubjobIDTableObject> getSubjobIDTable()
  {
    return m_subjobs;
  }
}
