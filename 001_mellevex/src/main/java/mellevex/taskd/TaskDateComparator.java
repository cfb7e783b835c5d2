package mellevex.taskd;

import java.util.Comparator;

/**
 * The order of the retry tree (Taskd.COMPARATORDATE): the due time (the date of the task), then the
 * order of creation, so the first task is the next one due.
 */
public class TaskDateComparator implements Comparator<TaskObject>
{
  public int compare(TaskObject parA, TaskObject parB)
  {
    // The dates are fixed-width digit strings, so comparing the strings follows time order.
    int date = parA.getDateTime().compareTo(parB.getDateTime());
    if (date != 0)
      return date;
    // A TreeSet treats a comparison of 0 as the same element, so without the serial a second task
    // due at the same time would be dropped.
    return Long.compare(parA.getSerial(), parB.getSerial());
  }
}
