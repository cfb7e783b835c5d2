package mellevex.imtables;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The values of a list file (a .cfg/.lst file of the configuration), one value a
 * line, as the rows of a one-column table: the installation's file in the site
 * folder if it has one, else the default file of the component. Blank lines and
 * '#' comments are skipped. A list of a field's values (e.g. the range of a
 * select input, <name>.lst) is a file of the configuration folders, the site's
 * $CONF over the default $CASES_HOME/cfg.
 */
public class ConfigFileResult extends Result
{
  protected Vector<String> m_values = new Vector<String>();
  protected int m_row = -1;
  /** the field whose values the file lists, null: the lines are every field's */
  protected String m_field;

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

  /**
   * the values of the field parField listed in parFileName of the configuration folders' subfolder parSubDir
   * ("": none): the site's file over the default one, or with parSite false only the default one; sorted
   * with parSort
   */
  public ConfigFileResult(String parField, String parFileName, String parSubDir, boolean parSite, boolean parSort)
  {
    this(parFileName,dir(IMEnvBase.getEnv("CASES_HOME")+"/cfg",parSubDir),
         dir(parSite ? IMEnvBase.getEnv("CONF") : IMEnvBase.getEnv("CASES_HOME")+"/cfg",parSubDir));
    m_field = parField;
    if (parSort)
      Collections.sort(m_values);
  }

  private static String dir(String parFolder, String parSubDir)
  {
    return "".equals(parSubDir) ? parFolder : parFolder+"/"+parSubDir;
  }

  public boolean next()
  {
    if (m_row < m_values.size())
      m_row++;
    return m_row < m_values.size();
  }

  /** the current line (the file has one column: every field, or the field listed, is the line) */
  public String getValue(String parField)
  {
    if (m_field != null && !m_field.equals(parField))
      return null;
    return (m_row >= 0 && m_row < m_values.size()) ? m_values.get(m_row) : null;
  }
}
