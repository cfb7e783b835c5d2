package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The duplicate id of a task (TaskObject.getDuplicate): tasks of the same id do the same work, so
 * when one of them has run successfully, the others still waiting (scheduled or in retry) are
 * deleted; a failure leaves them to run.
 */
public class TaskDuplicate
{
  private String m_duplicateID;
  private TaskObject m_task;

  public TaskDuplicate(String parDuplicateID, TaskObject parTask)
  {
    m_duplicateID = parDuplicateID;
    m_task = parTask;
  }

  public String getDuplicateID()
  {
    return m_duplicateID;
  }

  /** deletes the other waiting tasks of this id (Taskd.delete runs their cleanup) */
  void finishOthers()
  {
    List<TaskObject> others = new ArrayList<TaskObject>();
    synchronized (Taskd.m_duplicateMap)
    {
      Set<TaskObject> set = Taskd.m_duplicateMap.get(m_duplicateID);
      if (set != null)
        others.addAll(set);
    }
    for (TaskObject other : others)
    {
      if (other != m_task)
      {
        Taskd.delete(other.getJobID(), other.getSubjobID(), other.getTaskID());
        Taskd.removeFromDuplicateMap(other);
      }
    }
  }
}
