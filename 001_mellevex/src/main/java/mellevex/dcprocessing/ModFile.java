package mellevex.dcprocessing;

import com.hs.erad.Helper;
import mellevex.imtables.IMBaseFieldManager;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The modification file of an edit, read by $IFACE_HOME/processedit.sh and seriesedit.sh: one line a
 * DICOM attribute, "FIELD (gggg,eeee)=value" (ISO-8859-1, line breaks of a value made blanks). A field of
 * several tags has one value each, joined by "_"; a field without a tag changes only the rows.
 */
public class ModFile
{
  private Vector<String> m_lines = new Vector<String>();

  public void addModEntry(String parField, String parValue)
  {
    String tags = IMBaseFieldManager.staticGetDicomTag(parField);
    if (tags == null || "".equals(tags))
      return;
    StringTokenizer st = new StringTokenizer(tags, "_");
    String[] values = (st.countTokens() == 1) ? new String[] { parValue } : parValue.split("_", st.countTokens());
    for (int i=0; st.hasMoreTokens(); i++)
      m_lines.add(parField + " (" + st.nextToken() + ")=" + (i < values.length ? values[i] : "").replaceAll("[\r\n]", " "));
  }

  public boolean hasChanges()
  {
    return !m_lines.isEmpty();
  }

  public void writeToFile(String parFile)
  {
    StringBuffer sb = new StringBuffer();
    for (String line : m_lines)
      sb.append(line).append("\n");
    Helper.writeTextFileISO(parFile, sb.toString());
  }
}
