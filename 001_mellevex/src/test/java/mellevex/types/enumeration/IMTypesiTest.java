package mellevex.types.enumeration;

import static org.junit.Assert.*;

import mellevex.types.IMType;

import org.junit.Test;

public class IMTypesiTest
{
  private IMTypesi m_type = (IMTypesi) IMType.getTypeFor("si");

  // the report form's PB codes and the stored status names
  @Test
  public void pbCodesAndNames()
  {
    // 85 and 50 map to names, and null gives null.
    assertEquals("CREATED RECORDED APPROVED null",m_type.getStatusFromPBStatus("50")+" "+m_type.getStatusFromPBStatus("85")
                 +" "+m_type.getStatusFromPBStatus("100")+" "+m_type.getStatusFromPBStatus(null));
    // The mapping back is not the reverse: RECORDED gives 80, not 85. An unknown name gives 50.
    assertEquals("80 100 50",IMTypesi.getPBStatus("RECORDED")+" "+IMTypesi.getPBStatus("APPROVED")+" "+IMTypesi.getPBStatus("x"));
    // A status with no display name is shown as given.
    assertEquals("Preliminary Final X",m_type.displayText("RECORDED")+" "+m_type.displayText("APPROVED")+" "+m_type.displayText("X"));
  }

  // the statuses offered: from the current one up (admins from the first), Final only with the approve right
  @Test
  public void inputOffersTheStatusesOfTheRights()
  {
    // The select is a single line with the current code 70 selected. A hidden "_orig" field keeps
    // that code.
    String html = m_type.input("int0_statid","TRANSCRIBED",true,false,true);
    assertTrue(html,html.startsWith("<SELECT name=\"int0_statid\" id=\"int0_statid\" size=1><OPTION value=\"70\" SELECTED>"));
    assertTrue(html.endsWith("Preliminary</OPTION></SELECT><INPUT type=\"hidden\" name=\"int0_statid_orig\" value=\"70\">"));
    html = m_type.input("s","RECORDED",false,true,false);
    // Here the select spans 5 lines, starts from 50 and offers Final (100).
    assertTrue(html,html.contains("size=5><OPTION value=\"50\">") && html.contains("<OPTION value=\"100\">Final"));
  }
}
