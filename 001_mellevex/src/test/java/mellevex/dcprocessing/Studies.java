package mellevex.dcprocessing;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMLock;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import org.springframework.mock.web.MockHttpServletRequest;

/** Studies 9.10.<n> of the tests (patient ids T10...): rows and DICOM objects made with dcmtk, pages, the edit tools' log */
class Studies
{
  static final Syslog LOG = new Syslog("EditStudy", 0, "operlog");
  static final String ILOG = IMEnvBase.getEnv("VAR") + "/log/iface.log";

  /** a study of parImages objects (series <uid>.1, the last one <uid>.2 if more than one), with a report object if asked */
  static void make(String parUid, int parImages, String parName, boolean parReport) throws Exception
  {
    String dir = dir(parUid);
    new File(dir, ".info").mkdirs();
    // patient id T10<uid>, which removeAll finds by its prefix; status 50
    sql("insert into Dcstudy (STYIUID,NUMOFIMG,PID,PNAME,ACCESSIONNO,STUDYSTATUS) values ('" + parUid + "'," + parImages
        + ",'T10" + parUid + "','" + parName + "','','50')");
    for (int i=1; i<=parImages; i++)
    {
      // 2 objects: IMG1 in <uid>.1, IMG2 in <uid>.2; 3 objects: .1, .1, .2; one object: .1 only
      String series = parUid + "." + (i > 1 && i == parImages ? 2 : 1);
      Helper.writeTextFile(dir + "/img.dump", "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + parUid + ".0."
        + i + "]\n(0008,0060) CS [CT]\n(0010,0010) PN [" + parName + "]\n(0020,000d) UI [" + parUid + "]\n(0020,000e) UI ["
        + series + "]\n");
      // dump2dcm writes the text dump as a DICOM file; the one dump file is reused for each object
      run("/usr/bin/dump2dcm", "-q", dir + "/img.dump", dir + "/IMG" + i);
      sql("insert into Dcobject (SOPIUID,STYIUID,SERIUID,FNAME,MODALITY) values ('" + parUid + ".0." + i + "','" + parUid
          + "','" + series + "','IMG" + i + "','CT')");
    }
    new File(dir + "/img.dump").delete();
    if (parReport)
    {
      // a plain text report with no DICOM object beside it
      Helper.writeTextFile(dir + "/PbR." + parUid, "study=" + parUid + "\nversion=1\nnumofinterpretations=0\n");
      sql("insert into Dcobject (SOPIUID,STYIUID,SOPCLUID,FNAME) values ('" + parUid + ".9','" + parUid + "','"
          + IMEnvBase.getEnv("PBREPORT_SOPCLASS") + "','PbR." + parUid + "')");
    }
  }

  static void removeAll() throws Exception
  {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select STYIUID from Dcstudy where PID like 'T10%'");
    // the folders first, while the rows still give the uids
    while (rs.next())
      Helper.removeDirectoryRecursively(dir(rs.getString(1)));
    // the objects first, since their subquery needs the study rows
    sql("delete from Dcobject where STYIUID in (select STYIUID from Dcstudy where PID like 'T10%')",
        "delete from Dcstudy where PID like 'T10%'");
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("VAR") + "/lock", true);
    new File(IMEnvBase.getEnv("CONF") + "/merge.cfg").delete();
  }

  static String dir(String parUid)
  {
    return RepositoryHandler.getLocation(RepositoryHandler.DATA, parUid);
  }

  static void sql(String... parStatements) throws Exception
  {
    Statement st = IMEnv.getDB().createStatement();
    for (String s : parStatements)
      st.executeUpdate(s);
    st.close();
  }

  /** a column of a study's row */
  static String row(String parUid, String parColumn) throws Exception
  {
    return query("select " + parColumn + " from Dcstudy where STYIUID='" + parUid + "'");
  }

  /** the first value the query gives */
  static String query(String parSql) throws Exception
  {
    ResultSet rs = IMEnv.getDB().createStatement().executeQuery(parSql);
    // "no row" rather than null, so a failing assert shows it
    return rs.next() ? rs.getString(1) : "no row";
  }

  /** the dcmdump lines of a DICOM object's attribute (nested ones too) */
  static String tag(String parFile, String parTag) throws Exception
  {
    // +P prints every occurrence of the tag, nested ones too
    return run("/usr/bin/dcmdump", "-q", "+P", parTag, parFile);
  }

  static String run(String... parCommand) throws Exception
  {
    // stderr is merged, so a tool's errors come back as text; its exit code isn't checked
    Process p = new ProcessBuilder(parCommand).redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
    StringBuffer out = new StringBuffer();
    for (String line; null != (line = in.readLine()); )
      out.append(line).append('\n');
    // the output is read before waitFor, so a full pipe can't stall the tool
    p.waitFor();
    return out.toString();
  }

  /** the length of the edit tools' log */
  static int logMark()
  {
    String log = Helper.readTextFile(ILOG);
    // no log yet gives mark 0
    return log == null ? 0 : log.length();
  }

  /** the edit tools' lines after the mark, once one holds parText (they run unwaited) */
  static String waitLog(int parMark, String parText) throws Exception
  {
    // 200 tries 100 ms apart, about 20 seconds
    for (int i=0; i<200; i++)
    {
      String log = Helper.readTextFile(ILOG);
      if (log != null && log.length() > parMark && log.substring(parMark).contains(parText))
        return log.substring(parMark);
      Thread.sleep(100);
    }
    throw new AssertionError("no '" + parText + "' in " + ILOG);
  }

  /** a page's session of user parUser posting the parameters name, value, ...; holding the study's lock if one is given */
  static IMSession page(String parUser, String parLockedStudy, String... parParams)
  {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cases/savechanges.jsp");
    // a name without a value at the end is dropped
    for (int i=0; i+1<parParams.length; i+=2)
      request.addParameter(parParams[i], parParams[i+1]);
    IMSession session = new IMSession();
    session.request = request;
    session.sessionVariables = new Properties();
    session.COOKIE = new Properties();
    // the user's name is also the session id
    session.COOKIE.setProperty("sessionid", parUser);
    session.regID = parUser;
    if (parLockedStudy != null)
      IMLock.lockStudy(session, parLockedStudy, "Lock", new Properties());
    return session;
  }
}
