package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The checkbox of a row, to act on the checked rows at once: its value is the row's values of the fields,
 * separated by '/' ("null" for a field the row hasn't), e.g. "J7/1_a/null".
 */
public class CheckboxAction extends Action
{
  private TableProperties m_props;
  private String[] m_fields;
  private String m_name;
  private Collection<String> m_checked;

  /**
   * @param parFields  the fields, separated by ';'
   * @param parName    the checkboxes' parameter
   * @param parChecked the values to show checked, null for none
   */
  public CheckboxAction(TableProperties parProps, String parFields, String parName, Collection<String> parChecked)
  {
    m_props = parProps;
    m_fields = parFields.split(";");
    m_name = parName;
    m_checked = parChecked;
  }

  public String getHtml(Result parRow, IMSession parSession)
  {
    StringBuffer value = new StringBuffer();
    for (int i = 0; i < m_fields.length; i++)
    {
      String v = parRow.getValue(m_fields[i]);
      value.append(i > 0 ? "/" : "").append(v == null ? "null" : v);
    }
    boolean checked = m_checked != null && m_checked.contains(value.toString());
    return "<input type=checkbox name=\"" + m_name + "\" value=\"" + Helper.htmlEncode(value.toString()) + "\""
      + (checked ? " checked" : "") + " style=\"background-color:" + m_props.getColor("StudyRowBg") + "\">";
  }

  public Set<String> getFields()
  {
    return new HashSet<String>(Arrays.asList(m_fields));
  }
}
