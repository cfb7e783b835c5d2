/*
 * Builds a centred HTML box for a JSP page: the constructor sets its title and table width,
 * setMessage and addButton fill it, and print writes the title row, the message row and the
 * buttons in the order they were added.
 */
package mellevex.util;

import java.io.IOException;
import java.util.Vector;
import javax.servlet.jsp.JspWriter;

/**
 * A centred box on a page: a title, a message (HTML) and a row of buttons.
 */
public class MessageBox
{
  private String m_title;
  private String m_width;
  /**
   * Starts empty, so a box whose message is never set still prints an empty message row.
   */
  private String m_message = "";
  private Vector<Button> m_buttons = new Vector<Button>();

  public MessageBox(String parTitle, String parWidth)
  {
    m_title = parTitle;
    m_width = parWidth;
  }

  public void setMessage(String parMessage)
  {
    m_message = parMessage;
  }

  public void addButton(Button parButton)
  {
    m_buttons.add(parButton);
  }

  public void print(JspWriter out) throws IOException
  {
    out.println("<CENTER><TABLE width=\""+m_width+"\" cellpadding=4 cellspacing=0 class=BgMedLight>");
    out.println("<TR class=BgShadow><TD align=center><B>"+m_title+"</B></TD></TR>");
    out.println("<TR><TD align=center>"+m_message+"</TD></TR>");
    out.print("<TR><TD align=center>");
    // Only buttons after the first get two non-breaking spaces in front, so three buttons get two
    // gaps.
    for (int i=0; i<m_buttons.size(); i++)
      out.print((i > 0 ? "&nbsp;&nbsp;" : "")+m_buttons.get(i).getHtml());
    out.println("</TD></TR>");
    out.println("</TABLE></CENTER>");
  }
}
