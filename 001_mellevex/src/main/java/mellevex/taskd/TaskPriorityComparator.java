package mellevex.taskd;

import java.util.Comparator;

/**
 * The order of a scheduled tree (Taskd.COMPARATORPRI): the effective priority first (the base priority
 * minus the relative priority: a lower value runs first, a higher relative priority makes a task more
 * urgent), then the older date, then the order of creation (tasks are never equal).
 */
public class TaskPriorityComparator implements Comparator<TaskObject>
{
  public int compare(TaskObject parA, TaskObject parB)
  {
    // The difference is taken in long so that large or negative priorities can't overflow int. For
    // example, priority 5 with relative priority 2 gives 3, which runs before priority 4 with
    // relative priority 0.
    long a = (long) parA.getPriority() - parA.getRelPriority();
    long b = (long) parB.getPriority() - parB.getRelPriority();
    if (a != b)
      return a < b ? -1 : 1;
    int date = parA.getDateTime().compareTo(parB.getDateTime());
    if (date != 0)
      return date;
    // The serial breaks the last tie, so a TreeSet keeps two tasks that have the same priority and
    // date.
    return Long.compare(parA.getSerial(), parB.getSerial());
  }
}
