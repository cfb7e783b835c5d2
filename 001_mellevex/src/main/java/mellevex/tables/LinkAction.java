package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.imsession.IMSession;

import java.util.Set;

/**
 * A link of a row: its href and its HTML (text or image) may name the row's fields as $$CODE$$.
 * An image link draws the page's image with the pages' JavaScript function getImage(name, width, height, attributes).
 */
public class LinkAction extends Action
{
  protected TableDescriptor m_td;
  private String m_frame;
  private String m_href;
  private String m_html;
  private String m_title;

  /**
   * @param parFrame the frame the link opens in, null for this one
   * @param parHref  the link (e.g. javascript:redirPage_b("URL"))
   */
  public LinkAction(TableDescriptor parTd, String parFrame, String parHref, String parHtml, String parTitle)
  {
    m_td = parTd;
    m_frame = parFrame;
    m_href = parHref;
    m_html = parHtml;
    m_title = parTitle;
  }

  /** a link drawn as the image of that name and size */
  public LinkAction(TableDescriptor parTd, String parFrame, String parHref, String parImage, String parWidth,
                    String parHeight, String parAlt, String parTitle)
  {
    this(parTd, parFrame, parHref, "<script language=\"JavaScript\">getImage('" + parImage + "', " + parWidth + ", "
         + parHeight + ", ' alt=\"" + parAlt + "\" title=\"" + parTitle + "\"');</script>", parTitle);
  }

  /** whether the row has the link; every row has it */
  protected boolean isShown(Result parRow)
  {
    return true;
  }

  public String getHtml(Result parRow, IMSession parSession)
  {
    if (!isShown(parRow))
      return "";
    return "<a href='" + fillIn(m_href, parRow) + "'" + (m_frame == null ? "" : " target=\"" + m_frame + "\"")
      + (m_title == null ? "" : " title=\"" + Helper.htmlEncode(m_title) + "\"") + ">" + fillIn(m_html, parRow) + "</a>";
  }

  public Set<String> getFields()
  {
    Set<String> fields = fieldsOf(m_href);
    fields.addAll(fieldsOf(m_html));
    return fields;
  }
}
