package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The top cell filtering the table: a value for a field ('*' any characters), chosen from the values of an
 * enumerated field.
 */
public class FiltersTopCell extends TopCell
{
  private TableDescriptor m_td;
  private String m_title;
  private boolean m_allFields;
  private List<String> m_excluded;
  private boolean m_hidden;

  /**
   * @param parTitle     the cell's title, null for "Filters"
   * @param parAllFields whether all fields of the field manager may be filtered, else the fields shown
   * @param parExcluded  fields that may not be filtered
   * @param parHidden    whether its form is hidden until the title is clicked
   */
  public FiltersTopCell(TableDescriptor parTd, String parTitle, boolean parAllFields, String[] parExcluded,
                        boolean parHidden)
  {
    m_td = parTd;
    m_title = (parTitle == null) ? "Filters" : parTitle;
    m_allFields = parAllFields;
    m_excluded = Arrays.asList(parExcluded);
    m_hidden = parHidden;
  }

  public String getHtml(IMSession parSession)
  {
    IMBaseFieldManager fm = m_td.getFieldManager();
    String[] all = m_allFields ? fm.getFields() : m_td.getShownFields();
    List<String> fields = new ArrayList<String>();
    for (int i = 0; i < all.length; i++)
      if (!m_excluded.contains(all[i]))
        fields.add(all[i]);
    TableParams params = m_td.getTableParams();
    StringBuffer sb = new StringBuffer(formTag(m_td, null));
    sb.append(params.getHiddenInputs(new String[] { "cFilters", "cQ", "cPage" }));
    sb.append("<input type=hidden name=\"cFilters\" value=\"").append(String.join(",", fields)).append("\">\n<table>\n");
    for (String code : fields)
    {
      String value = params.getFilters().getProperty(code, "");
      sb.append("<tr><td>").append(fm.getHeaderName(code)).append("</td><td>");
      IMType type = IMType.getTypeForColid(code);
      if (type instanceof IMTypeEnum)
      {
        String[] values = ((IMTypeEnum) type).enumValues();
        sb.append("<select name=\"cQ").append(code).append("\"><option value=\"\">");
        for (int i = 0; i < values.length; i++)
          sb.append("<option value=\"").append(Helper.htmlEncode(values[i])).append("\"")
            .append(values[i].equals(value) ? " selected" : "").append(">").append(Helper.htmlEncode(type.displayText(values[i])));
        sb.append("</select>");
      }
      else
        sb.append("<input type=text name=\"cQ").append(code).append("\" value=\"").append(Helper.htmlEncode(value)).append("\">");
      sb.append("</td></tr>\n");
    }
    sb.append("</table><input type=submit value=\"Filter\"> <a href=\"")
      .append(Helper.htmlEncode(params.getURL(clearing()))).append("\">Clear</a></form>\n");
    return foldingCell(m_title, sb.toString(), m_hidden);
  }

  private static java.util.Properties clearing()
  {
    java.util.Properties p = new java.util.Properties();
    p.setProperty("cFilters", "");
    p.setProperty("cPage", "1");
    return p;
  }
}
