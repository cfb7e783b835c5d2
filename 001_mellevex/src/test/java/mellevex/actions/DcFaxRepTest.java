/*
 * Tests a fax report action through a mocked page. One test posts form parameters through
 * processParamInput, checks what is kept in m_prop, then renders the form again with
 * createParamInput. The other runs the action on two studies of a list, checks the text written to
 * the page, and checks the list's save lock is not held afterwards, including when writing to the
 * page throws. Both build sessions with the session helper, so page output can be read back as a
 * string.
 */
package mellevex.actions;

import static org.junit.Assert.*;

import mellevex.imsession.IMSession;
import mellevex.util.Lock;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockJspWriter;

public class DcFaxRepTest
{
  /**
   * Builds a session for user rita whose page output goes through a MockJspWriter into parOut, so
   * a test can compare the written HTML as a string; sessionVariables starts as empty Properties.
   */
  private static IMSession session(StringWriter parOut)
  {
    IMSession session = new IMSession();
    session.regID = "rita";
    session.sessionVariables = new Properties();
    session.out = new MockJspWriter(parOut);
    return session;
  }

  // the form's input kept (no images, number, study field, prefix) and shown again; no referrer without the
  // scheduler licence
  @Test
  public void keepsAndShowsTheFaxSettings()
  {
    DcFaxRep fax = new DcFaxRep();
    fax.initProp("rita");
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.addParameter("cPhone","555-0199");
    request.addParameter("cTelField","RPPH");
    // An empty cPrefix leaves no PREFIX key in m_prop, as the expected map shows. With no image
    // parameter posted, IMGSIZE comes out as None.
    request.addParameter("cPrefix","");
    fax.processParamInput(request.getParameterMap(),session(new StringWriter()));

    // Copying into a TreeMap sorts the keys, so the string comparison doesn't depend on
    // Properties' hash order.
    assertEquals("{IMGSIZE=None, PHONE=555-0199, TELFIELD=RPPH}",new java.util.TreeMap<Object,Object>(fax.m_prop).toString());
    String html = fax.createParamInput(session(new StringWriter()));
    assertTrue(html.contains("<INPUT type=checkbox name=cPrint value=yes></TD>"));
    assertTrue(html.contains("<INPUT type=text name=cPhone size=16 value=\"555-0199\">"));
    assertTrue(html.contains("<OPTION value=\"RPPH\" SELECTED >Referring Physician Phone<OPTGROUP><OPTION value=\"ACCN\">Accession No."));
    assertFalse(html.contains("cReferrer"));
    // The submit form, like the input form, has no referrer field here.
    assertFalse(fax.getSubmitForm().contains("cReferrer"));
  }

  // run on a list's studies: each refused for want of the fax licence, the list's lock freed afterwards
  @Test
  public void runsOnlyToTheLicenceRefusal() throws Exception
  {
    DcFaxRep fax = new DcFaxRep();
    fax.initProp("rita");
    fax.setList("Urgent");
    fax.m_prop.setProperty("PHONE","555-0199");
    StringWriter out = new StringWriter();
    // The studies are passed as one space-separated string; the expected output has one refusal
    // line per study.
    fax.runActions(session(out),"11.1 11.2");

    assertEquals("Running Fax Report for rita's \"Urgent\" list with new studies: 11.1 11.2<BR>\n"
                 +"No license for fax action....<BR>\nNo license for fax action....<BR>\n",out.toString());
    // load() returning false means no ListSaving lock for rita's Urgent list is left behind after
    // the run.
    assertFalse(new Lock("ListSaving_rita_Urgent").load());

    // the page can't be written (its client went away): the run fails, the list's lock freed
    IMSession gone = session(out);
    // Overriding println to throw stands in for a page whose client has gone; runActions must pass
    // the IOException on rather than swallow it.
    gone.out = new MockJspWriter(out)
    {
      public void println(String parText) throws IOException
      {
        throw new IOException("Broken pipe");
      }
    };
    try
    {
      fax.runActions(gone,"11.1");
      fail("the run succeeded");
    }
    catch (IOException e)
    {
      assertEquals("Broken pipe",e.getMessage());
    }
    // The lock is released on the failing path too, so a broken page doesn't leave the list
    // locked.
    assertFalse(new Lock("ListSaving_rita_Urgent").load());
  }
}
