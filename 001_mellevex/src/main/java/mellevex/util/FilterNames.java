package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists the files of a directory whose names fit a pattern: with mode 1 the names
 * starting with it, with mode 2 those ending with it, with any other mode the
 * name that equals it.
 */
public class FilterNames implements FilenameFilter
{
  private String m_pattern;
  private int m_mode;

  public FilterNames(String parPattern, int parMode)
  {
    m_pattern = parPattern;
    m_mode = parMode;
  }

  public boolean accept(File dir, String name)
  {
    switch (m_mode)
    {
      case 1:
        return name.startsWith(m_pattern);
      case 2:
        return name.endsWith(m_pattern);
      default:
        return name.equals(m_pattern);
    }
  }
}
