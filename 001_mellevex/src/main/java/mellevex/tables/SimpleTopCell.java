/*
 * Wraps the given HTML unchanged in a top-aligned cell that does not wrap, in the properties'
 * BodyText colour.
 */
package mellevex.tables;

import mellevex.imsession.IMSession;

/** A top cell of given HTML. */
public class SimpleTopCell extends TopCell
{
  private TableProperties m_props;
  private String m_html;

  public SimpleTopCell(TableProperties parProps, String parHtml)
  {
    m_props = parProps;
    m_html = parHtml;
  }

  public String getHtml(IMSession parSession)
  {
    return "<td valign=top nowrap><font color=\"" + m_props.getColor("BodyText") + "\">" + m_html + "</font></td>\n";
  }
}
