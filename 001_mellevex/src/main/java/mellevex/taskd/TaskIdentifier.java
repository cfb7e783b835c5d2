package mellevex.taskd;

/**
 * A job, sub-job or task picked on the queue pages: "jobID/subjobID/taskID", a null part standing for all.
 */
public class TaskIdentifier
{
  public String m_jobID;
  public String m_subjobID;
  public String m_taskID;

  public TaskIdentifier(String parJobID, String parSubjobID, String parTaskID)
  {
    m_jobID = parJobID;
    m_subjobID = parSubjobID;
    m_taskID = parTaskID;
  }
}
