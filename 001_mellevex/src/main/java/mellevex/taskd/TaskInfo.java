package mellevex.taskd;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The task daemon's RMI service, bound as "EradTaskInfo" in the registry on 127.0.0.1:$RMIREGISTRY_PORT
 * (TaskInfoObject). A job, sub-job or task is named by its job id with a sub-job id (null: all; a sub-job
 * takes its derived sub-jobs along, see Taskd.isDerivedFrom) and a task id (null: all).
 */
public interface TaskInfo extends Remote
{
  /** gives the waiting tasks of the job/sub-job/task the relative priority (renaming their files) */
  boolean changeRelPriority(String parJobID, int parRelPriority, String parSubjobID, String parTaskID) throws RemoteException;

  /** moves the waiting tasks (queue, scheduled, retry, failed) to the suspended queue */
  boolean suspend(String parJobID, String parSubjobID, String parTaskID) throws RemoteException;

  /** starts the tasks in retry now; failed and suspended tasks go back into the queue */
  boolean schedule(String parJobID, String parSubjobID, String parTaskID) throws RemoteException;

  /** schedule for the task of this file name */
  boolean schedule(String parTaskFileName) throws RemoteException;

  /** deletes the waiting tasks after their cleanup; running tasks run on */
  boolean delete(String parJobID, String parSubjobID, String parTaskID) throws RemoteException;

  /** delete for the task of this file name */
  boolean delete(String parTaskFileName) throws RemoteException;

  /**
   * Fills the table of the jobs ("Job"), sub-jobs ("Subjob") or tasks ("Task") with the columns of the
   * field codes, for the tasks of the queue status (see IMTypequ; null: all) and of the job (null: all).
   */
  boolean writeInfo(String[] parCodes, String parObjectType, String parStatus, String parFilterJobID) throws RemoteException;

  /** the job's data, "#key=value#key=value..." */
  String getJobInfo(String parJobID) throws RemoteException;

  /** the job's relative priority */
  String getRelPriority(String parJobID) throws RemoteException;

  /** stops the daemon once its running tasks are over */
  boolean stopTaskd() throws RemoteException;
}
