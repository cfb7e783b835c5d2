package mellevex.tables;

import mellevex.imsession.IMSession;

/** A narrow empty top cell between others, of the text colour. */
public class SeparatorTopCell extends TopCell
{
  private TableProperties m_props;
  private int m_width;

  /** @param parWidth its width in pixels */
  public SeparatorTopCell(TableProperties parProps, int parWidth)
  {
    m_props = parProps;
    m_width = parWidth;
  }

  public String getHtml(IMSession parSession)
  {
    return "<td width=\"" + m_width + "\" style=\"min-width:" + m_width + "px\" bgcolor=\"" + m_props.getColor("BodyText")
      + "\"></td>\n";
  }
}
