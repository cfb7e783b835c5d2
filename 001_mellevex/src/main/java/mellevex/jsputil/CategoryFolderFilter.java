package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The category folders of an attachment root (each holds one folder per order
 * number): its entries that are folders.
 */
class CategoryFolderFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    // Plain files of the root are left out.
    return new File(dir,name).isDirectory();
  }
}
