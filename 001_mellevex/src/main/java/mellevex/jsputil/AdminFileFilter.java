package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The admin files among the entries of the attachment root: its plain files and
 * the folders of multi-page scans (a folder NAME holding its pages NAME#<n>.<ext>),
 * not the category folders of the orders' attachments.
 */
class AdminFileFilter implements FilenameFilter
{
  /**
   * An entry counts if it is a plain file, or a folder holding at least one page named after the
   * folder, e.g. folder "scan" with "scan#1.jpg".
   */
  public boolean accept(File dir, final String name)
  {
    File entry = new File(dir,name);
    if (entry.isFile())
      return true;
    // list() returns null for an entry that is not a directory, so such an entry falls through to
    // false.
    String[] pages = entry.list(new FilenameFilter()
    {
      public boolean accept(File parDir, String parName)
      {
        return parName.startsWith(name+"#");
      }
    });
    return pages != null && pages.length > 0;
  }
}
