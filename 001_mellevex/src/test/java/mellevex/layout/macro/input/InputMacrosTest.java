/*
 * Checks the HTML that SelectInputMacro and StatusInputMacro produce for a layout field in each
 * operating mode. The helpers build a session from name-value pairs, set a macro's properties and
 * validate them, and wrap report values and interpretation statuses in a ReportDataSource. Study
 * selects take their choices from Dcstudy rows added once for the class, and report selects from a
 * birads.lst file. The output depends on the mode, the record's state and the session's approve
 * right.
 */
package mellevex.layout.macro.input;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.StudyDataSource;

import java.util.Properties;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InputMacrosTest
{
  private static final String SITE = IMEnvBase.getEnv("CONF")+"/birads.lst";
  private static final String DEFAULT = IMEnvBase.getEnv("CASES_HOME")+"/cfg/birads.lst";

  @BeforeClass
  public static void addStudies() throws Exception
  {
    // Two institutions and one empty value give a DB select two values to offer and one record
    // with no value.
    IMEnv.getDB().createStatement().executeUpdate("insert into Dcstudy (STYIUID,INSTITUTION) values "
                                                  +"('11.1','I11 North'),('11.2','I11 South'),('11.3','')");
  }

  @AfterClass
  public static void removeStudies() throws Exception
  {
    // With _ as one character, '11._' matches the three IDs added above.
    IMEnv.getDB().createStatement().executeUpdate("delete from Dcstudy where STYIUID like '11._'");
    Helper.writeTextFile(SITE,null);
    Helper.writeTextFile(DEFAULT,null);
  }

  private static IMSession session(String... parVars)
  {
    IMSession session = new IMSession();
    session.sessionVariables = new Properties();
    // Arguments are name-value pairs; i+1<length drops an unpaired last name.
    for (int i=0; i+1<parVars.length; i+=2)
      session.sessionVariables.setProperty(parVars[i],parVars[i+1]);
    return session;
  }

  private static InputMacro macro(InputMacro parMacro, String... parProps) throws IMException
  {
    Properties props = new Properties();
    for (int i=0; i+1<parProps.length; i+=2)
      props.setProperty(parProps[i],parProps[i+1]);
    parMacro.setProperties(props);
    // checkProperties throws IMException for a missing or malformed property, so a bad macro fails
    // here, before getHtml.
    parMacro.checkProperties();
    return parMacro;
  }

  private static ReportDataSource report(String parValues, String... parStatuses)
  {
    Vector<Properties> interps = new Vector<Properties>();
    // One interpretation per status, in order, with sopiuid 1.9.<index>.
    for (int i=0; i<parStatuses.length; i++)
    {
      interps.add(new Properties());
      interps.get(i).setProperty("statid",parStatuses[i]);
      interps.get(i).setProperty("sopiuid","1.9."+i);
    }
    Properties values = new Properties();
    values.setProperty("birads",parValues);
    // The report gets a fresh session with no variables, so it has no approve right unless a test
    // adds one.
    return new ReportDataSource(session(),values,interps,null);
  }

  // a study's select of the values the field has in the table; an empty value with "---", refresh on change
  @Test
  public void selectsFromTheValuesOfTheDatabase() throws Exception
  {
    InputMacro select = macro(new SelectInputMacro(LayoutRoot.createLayoutRoot("study")),"field","INSN","range","DB:",
                              "emptyinit","true","refresh","true");
    // Study 11.3 has an empty institution, so with emptyinit the "---" choice is selected.
    String html = select.getHtml("",LayoutPart.EDITING,new StudyDataSource(session(),"11.3"),null);

    // In a study layout the input is named qe_INSN and registered as selectQE, and refresh adds
    // the onChange handler.
    assertTrue(html.startsWith("<script language=javascript>registerInput(\"INSN\",\"selectQE\");</script>\n"
                               +"<select name=\"qe_INSN\" id=\"INSNsel\" onChange='refresh(self.document.saveForm, this)'"
                               +" justselect=true origval=\"\">\n  <option value=\"\" selected>---</option>\n"));
    assertTrue(html.contains("  <option value=\"I11 North\">I11 North</option>\n  <option value=\"I11 South\">"));
    // The empty INSN of 11.3 isn't offered as a value of its own.
    assertFalse(html.contains("<option value=\"\">"));
    html = select.getHtml("",LayoutPart.EDITING,new StudyDataSource(session(),"11.1"),null);
    assertTrue(html.contains("<option value=\"I11 North\" selected>") && !html.contains("---"));
  }

  // read-only: the value when viewing, or when the study isn't there; a DB range needs a database source
  @Test
  public void showsTheValueWhereItCantBeChanged() throws Exception
  {
    InputMacro select = macro(new SelectInputMacro(LayoutRoot.createLayoutRoot("study")),"field","INSN","range","DB:");

    assertEquals("I11 North",select.getHtml("",LayoutPart.VIEWING,new StudyDataSource(session(),"11.1"),null));
    // Study 11.9 doesn't exist, so even when editing the result is empty.
    assertEquals("",select.getHtml("",LayoutPart.EDITING,new StudyDataSource(session(),"11.9"),null));
    assertEquals("I11 North",new StudyDataSource(session(),"11.1").getValue(((SelectInputMacro) select).m_field));
    try
    {
      // A DB range with a report source throws a RuntimeException, not IMException.
      select.getHtml("",LayoutPart.EDITING,report(""),null);
      fail();
    }
    catch (RuntimeException e)
    {
      // refused
    }
  }

  // a report's select of the list file named by the field, the site's over the default; read-only when final
  @Test
  public void selectsFromAListFile() throws Exception
  {
    // The comment line and the blank line are skipped, leaving two choices.
    Helper.writeTextFile(DEFAULT,"# scores\nBI-RADS 1\n\nBI-RADS 2\n");
    InputMacro select = macro(new SelectInputMacro(LayoutRoot.createLayoutRoot("report")),"field","birads","range","FILE:",
                              "emptyinit","true");

    // The report has a value, so emptyinit adds no "---", and origval carries that value.
    assertEquals("<script language=javascript>registerInput(\"birads\",\"select\");</script>\n"
                 +"<select name=\"birads\" id=\"biradssel\" justselect=true origval=\"BI-RADS 2\">\n"
                 +"  <option value=\"BI-RADS 1\">BI-RADS 1</option>\n"
                 +"  <option value=\"BI-RADS 2\" selected>BI-RADS 2</option>\n</select>\n",
                 select.getHtml("",LayoutPart.EDITING,report("BI-RADS 2","CREATED"),null));
    Helper.writeTextFile(SITE,"BI-RADS 0\n");
    // Once the site file exists, its BI-RADS 0 is offered. A report with no interpretations is
    // still a select when batch approving.
    assertTrue(select.getHtml("",LayoutPart.BATCHAPPROVING,report("BI-RADS 2"),null).contains(">BI-RADS 0</option>\n</select>"));
    // With an APPROVED interpretation, only the value is returned.
    assertEquals("BI-RADS 2",select.getHtml("",LayoutPart.EDITING,report("BI-RADS 2","APPROVED"),null));
    // Viewing escapes <, > and & in the value.
    assertEquals("&lt;none&gt; &amp; 0",select.getHtml("",LayoutPart.VIEWING,report("<none> & 0","CREATED"),null));
  }

  // the properties a select needs: a field and a range of FILE: or DB:
  @Test
  public void refusesWrongProperties()
  {
    String[][] wrong = { { "field","MODY" }, { "field","MODY","range","LIST:x","id","m1" }, { "range","DB:" } };
    // When the id property is set, it is appended to the message, as with m1.
    String[] errors = { "The required property \"range\" is missing in mellevex.layout.macro.input.SelectInputMacro",
                        "The required property \"range\" is malformed (LIST:x) in mellevex.layout.macro.input.SelectInputMacro m1",
                        "The required property \"field\" is missing in mellevex.layout.macro.input.SelectInputMacro" };
    for (int i=0; i<wrong.length; i++)
    {
      try
      {
        macro(new SelectInputMacro(LayoutRoot.createLayoutRoot("study")),wrong[i]);
        fail();
      }
      catch (IMException e)
      {
        assertEquals(errors[i],e.getMessage());
      }
    }
  }

  // the status of the interpretation shown (the last): a select when editing (up to Final with the approve
  // right), hidden PB codes when batch approving, nothing when viewing or for a final report
  @Test
  public void showsTheStatusInputByMode() throws Exception
  {
    InputMacro status = macro(new StatusInputMacro(LayoutRoot.createLayoutRoot("report")),"horizontal","true");
    // The interpretation shown is the last, DICTATED, at index 1, which gives the int1_ prefix.
    LayoutDataSource ds = report("","APPROVED","DICTATED");
    ds.getSession().sessionVariables.setProperty("bApproveRight","true");

    String html = status.getHtml("",LayoutPart.EDITING,ds,null);
    assertTrue(html.startsWith("<SELECT name=\"int1_statid\" id=\"int1_statid\" size=1><OPTION value=\"60\" SELECTED>"));
    // With bApproveRight the list reaches Final (100), and the original status sits in a hidden
    // input next to it.
    assertTrue(html.contains("<OPTION value=\"100\">Final</OPTION></SELECT><INPUT type=\"hidden\" name=\"int1_statid_orig\""));
    assertTrue(html.endsWith("<INPUT TYPE=HIDDEN NAME=\"int1_sopiuid\" id=\"int1_sopiuid\" VALUE=\"1.9.1\">\n"
                             +"<INPUT TYPE=HIDDEN NAME=\"int1_typeid\" id=\"int1_typeid\" VALUE=\"AMENDMENT\">\n"
                             +"<SCRIPT language=\"JavaScript\">\n  self.document.saveForm.int1_statid.onchange = doChange;\n"
                             +"  registerHidden('int1_sopiuid');\n  registerHidden('int1_typeid');\n</SCRIPT>\n"));
    // A CREATED report whose session lacks the approve right gets no Final option.
    assertFalse(status.getHtml("",LayoutPart.EDITING,report("","CREATED"),null).contains("Final"));

    html = status.getHtml("",LayoutPart.BATCHAPPROVING,ds,null);
    // Batch approving sends the status and its original value as hidden inputs only, with no
    // change handler.
    assertTrue(html.startsWith("<INPUT TYPE=HIDDEN NAME=\"int1_statid\" id=\"int1_statid\" VALUE=\"60\">\n"
                               +"<INPUT TYPE=HIDDEN NAME=\"int1_statid_orig\" id=\"int1_statid_orig\" VALUE=\"60\">\n"));
    assertTrue(html.contains("registerHidden('int1_statid');\n  registerHidden('int1_statid_orig');\n</SCRIPT>") && !html.contains("doChange"));

    // Viewing gives just "&nbsp", as does a report whose last interpretation is approved.
    assertEquals("&nbsp",status.getHtml("",LayoutPart.VIEWING,ds,null));
    assertEquals("&nbsp",status.getHtml("",LayoutPart.EDITING,report("","APPROVED","APPROVED"),null));
  }
}
