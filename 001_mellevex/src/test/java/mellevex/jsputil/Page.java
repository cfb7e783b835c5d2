package mellevex.jsputil;

import com.hs.erad.Helper;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.StringWriter;
import java.util.Properties;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

/** A page's session as the server settings pages make it, for the tests */
class Page
{
  IMSession session = new IMSession();
  MockHttpServletRequest request = new MockHttpServletRequest("POST","/imadmin/dicomsrv.jsp");
  StringWriter html = new StringWriter();

  /** user admin with the rights, request parameters name, value, name, value ... */
  Page(String parRights, String... parParams)
  {
    // i+1 < length, so a trailing name with no value is dropped.
    for (int i=0; i+1<parParams.length; i+=2)
      request.addParameter(parParams[i],parParams[i+1]);
    session.request = request;
    session.response = new MockHttpServletResponse();
    // The session holds both the raw mock request and the IMRequest built on it; code under test
    // may read either one.
    session.imRequest = new IMRequest(request);
    // Everything the code prints to session.out ends up in html, where the tests read it.
    session.out = new MockJspWriter(html);
    session.sessionVariables = new Properties();
    session.regID = "admin";
    session.regRights = parRights;
  }

  /** a file of $CONF */
  static String conf(String parName)
  {
    return IMEnvBase.getEnv("CONF")+"/"+parName;
  }

  /** the last line of the operation log */
  static String lastOperLog()
  {
    String log = Helper.readTextFile(IMEnvBase.getEnv("VAR")+"/log/operlog.log").trim();
    // Trimming first drops the trailing newline, which would otherwise make the last line empty.
    // With a single line, lastIndexOf gives -1, so the whole text is returned.
    return log.substring(log.lastIndexOf('\n')+1);
  }

  /** deletes the files */
  static void remove(String... parFiles)
  {
    for (int i=0; i<parFiles.length; i++)
      Helper.writeTextFile(parFiles[i],null);
  }
}
