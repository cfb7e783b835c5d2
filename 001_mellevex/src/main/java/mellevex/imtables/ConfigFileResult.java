package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.tables.Result;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The values of a list file (a .cfg/.lst file of the configuration), one value a
 * line, as the rows of a one-column table: the installation's file in the site
 * folder if it has one, else the default file of the component. Blank lines and
 * '#' comments are skipped.
 */
public class ConfigFileResult extends Result
{
  protected Vector<String> m_values = new Vector<String>();
  protected int m_row = -1;

  public ConfigFileResult(String parFileName, String parDefaultDir, String parSiteDir)
  {
    String text = Helper.readTextFile(parSiteDir+"/"+parFileName);
    if (text == null)
      text = Helper.readTextFile(parDefaultDir+"/"+parFileName);
    if (text == null)
      return;
    StringTokenizer lines = new StringTokenizer(text,"\r\n");
    while (lines.hasMoreTokens())
    {
      String line = lines.nextToken().trim();
      if (line.length() > 0 && !line.startsWith("#"))
        m_values.add(line);
    }
  }

  public boolean next()
  {
    if (m_row < m_values.size())
      m_row++;
    return m_row < m_values.size();
  }

  /** the current line (the file has one column: every field is the line) */
  public String getValue(String parField)
  {
    return (m_row >= 0 && m_row < m_values.size()) ? m_values.get(m_row) : null;
  }
}
