package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * The order of the scheduled trees (Taskd.COMPARATORTREEPRI): by their first tasks (TaskPriorityComparator);
 * an empty tree comes after the others. Two trees are never equal.
 */
public class TaskTreePriorityComparator implements Comparator<TreeSet<TaskObject>>
{
  private static final TaskPriorityComparator COMPARATORPRI = new TaskPriorityComparator();

  public int compare(TreeSet<TaskObject> parA, TreeSet<TaskObject> parB)
  {
    // A tree always equals itself, so the set of trees can find and remove it.
    if (parA == parB)
      return 0;
    if (!parA.isEmpty() && !parB.isEmpty())
      return COMPARATORPRI.compare(parA.first(), parB.first());
    // When exactly one of the two trees is empty, the empty one sorts last.
    if (parA.isEmpty() != parB.isEmpty())
      return parA.isEmpty() ? 1 : -1;
    // Two distinct empty trees have no first task, so they are ordered by their identity hash
    // codes.
    return Integer.compare(System.identityHashCode(parA), System.identityHashCode(parB));
  }
}
