package mellevex.types.enumeration;

import java.util.Arrays;

/**
 * The queue status of a task (field 1QUE of the jobs/sub-jobs/tasks tables).
 */
public class IMTypequ extends IMTypeEnum
{
  private static final String[] STATUS = { "Running", "Scheduled", "Retry", "Failed", "Suspended", "Not Scheduled" };

  public String[] enumValues()
  {
    return STATUS;
  }

  /**
   * Whether a status passes the filter: one status or several separated by commas.
   * @param parEmptyMatches whether no filter (null or "") lets every status pass
   */
  public boolean isMatching(String parFilter, String parValue, boolean parEmptyMatches)
  {
    if (parFilter == null || parFilter.trim().length() == 0)
      return parEmptyMatches;
    String[] wanted = parFilter.split(",");
    for (int i = 0; i < wanted.length; i++)
      wanted[i] = wanted[i].trim();
    return Arrays.asList(wanted).contains(parValue);
  }
}
