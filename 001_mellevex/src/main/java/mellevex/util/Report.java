package mellevex.util;

import com.hs.erad.Helper;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * The report of a study as the PracticeBuilder 1-2-3 viewer and the report page make it: the report
 * object PbR.<study> ($PBREPORT_SOPCLASSPREFIX) in the study's directory, an object of class
 * $PBREPORT_SOPCLASS in $OBJECTTBL, and its interpretations (the report and its addenda) as rows of
 * $REPORTTBL with their status. The file holds a key=value a line, the value URL-encoded, as
 * $SR_HOME/parserep.sh prints it: version, the report's keys (study, status, impression,
 * impression_html, impression_checksum, results_sopiuid, studystate, LastModifiedDateTime,
 * LastModifiedBy), numofinterpretations and int<N>_<key> of each interpretation (InterpretationNum,
 * sopiuid, statid, typeid, figure, author, tscriber, recdate, rectime, dictuid, normality, birads,
 * text, text_html, text_checksum, note, approver, sound: the dictation, base64), numofexternals and
 * ext<N>_<key> of the external reports.
 */
public class Report
{
  public static final String VERSION = "1";

  /** the putrep keys INT<N>_<KEY> stored as int<N>_<key> */
  private static final String[][] INTKEYS =
    { {"STATID","statid"}, {"TYPEID","typeid"}, {"FIGURE","figure"}, {"AUTHOR","author"},
      {"TSCRIBER","tscriber"}, {"SOUND_SOPIUID","dictuid"}, {"NORMALITY","normality"}, {"BI_RADS","birads"},
      {"TEXT_CHECKSUM","text_checksum"}, {"APPROVER","approver"} };
  /** the putrep keys INT<N>_<KEY> naming a file whose text is stored as int<N>_<key> */
  private static final String[][] INTFILES = { {"TEXT_FILE","text"}, {"TEXT_HTML_FILE","text_html"}, {"NOTE_FILE","note"} };
  /** the report's putrep keys: values, then files */
  private static final String[][] KEYS =
    { {"STATUS","status"}, {"RESULTS_SOPIUID","results_sopiuid"}, {"RESULTS_IMPRESSION_CHECKSUM","impression_checksum"} };
  private static final String[][] FILES =
    { {"RESULTS_IMPRESSION_FILE","impression"}, {"RESULTS_IMPRESSION_HTML_FILE","impression_html"},
      {"RESULTS_STUDY_STATE_DESCRIPTION","studystate"} };

  private static Syslog m_logger = new Syslog("Report",0,IMEnvBase.getEnv("LOG_FACILITY"));

  private Properties m_report = new Properties();
  private Vector<Properties> m_interps = new Vector<Properties>();
  private Vector<Properties> m_externals = new Vector<Properties>();

  private static File getFile(String parStudy)
  {
    return new File(RepositoryHandler.getLocation(RepositoryHandler.DATA,parStudy),
                    IMEnvBase.getEnv("PBREPORT_SOPCLASSPREFIX")+"."+parStudy);
  }

  /** the stored report of the study, null if it has none */
  private static Report read(String parStudy) throws IOException
  {
    File file = getFile(parStudy);
    // A missing file gives null, so callers can tell no report from an empty one.
    if (!file.exists())
      return null;
    Report report = new Report();
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),"ISO-8859-1"));
    try
    {
      String line;
      while (null != (line = in.readLine()))
      {
        int eq = line.indexOf('=');
        // The numof counts are skipped because the lists are rebuilt from the indices in the keys.
        if (eq < 1 || line.startsWith("numof"))
          continue;
        String key = line.substring(0,eq);
        String value = Helper.URLDecode(line.substring(eq+1));
        int us = key.indexOf('_');
        // For example, "int3_text" sets key "text" of interpretation 3. "int_x" has us == 3 and,
        // like any int/ext key without an index, becomes a report key. An index that isn't a
        // number throws NumberFormatException.
        Vector<Properties> list = key.startsWith("int") ? report.m_interps : key.startsWith("ext") ? report.m_externals : null;
        if (list != null && us > 3)
        {
          int num = Integer.parseInt(key.substring(3,us));
          // Gaps are filled with empty entries so that an entry's position is its index. Only
          // int2_ keys still give three entries.
          while (list.size() <= num)
            list.add(new Properties());
          list.get(num).setProperty(key.substring(us+1),value);
        }
        else
          report.m_report.setProperty(key,value);
      }
    }
    finally
    {
      in.close();
    }
    return report;
  }

  private void write(String parStudy) throws IOException
  {
    File file = getFile(parStudy);
    // This creates the directory for a study that has none yet.
    file.getParentFile().mkdirs();
    // The text is written to a .new file and renamed over the report only once it is complete. If
    // the rename fails, the .new file stays and the old report is kept.
    File tmp = new File(file.getPath()+".new");
    Writer out = new OutputStreamWriter(new FileOutputStream(tmp),"ISO-8859-1");
    try
    {
      writeKeys(out,"",m_report);
      out.write("numofinterpretations="+m_interps.size()+"\n");
      for (int i=0; i<m_interps.size(); i++)
        writeKeys(out,"int"+i+"_",m_interps.get(i));
      out.write("numofexternals="+m_externals.size()+"\n");
      for (int i=0; i<m_externals.size(); i++)
        writeKeys(out,"ext"+i+"_",m_externals.get(i));
    }
    finally
    {
      out.close();
    }
    if (!tmp.renameTo(file))
      throw new IOException("can't write "+file);
  }

  private static void writeKeys(Writer parOut, String parPrefix, Properties parKeys) throws IOException
  {
    // Keys are written sorted. URL-encoding keeps texts with line breaks on one line.
    for (String key : new TreeSet<String>(parKeys.stringPropertyNames()))
      parOut.write(parPrefix+key+"="+Helper.URLEncode(parKeys.getProperty(key))+"\n");
  }

  private static String readFile(String parFile) throws IOException
  {
    // The bytes are decoded with the platform's default charset.
    return new String(Files.readAllBytes(new File(parFile).toPath()));
  }

  /** a new UID (2.25.<a UUID as a number>) */
  private static String newUID()
  {
    UUID uuid = UUID.randomUUID();
    // The 16 bytes are read as an unsigned number (signum 1), so a UUID with its top bit set still
    // gives a positive value.
    ByteBuffer bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    return "2.25."+new BigInteger(1,bytes.array());
  }

  /** the interpretation with that sopiuid, added if there is none */
  private Properties getInterpretation(String parSopiuid)
  {
    // A null sopiuid never matches, so it always adds a new interpretation with a new UID.
    for (Properties interp : m_interps)
      if (parSopiuid != null && parSopiuid.equals(interp.getProperty("sopiuid")))
        return interp;
    Properties interp = new Properties();
    interp.setProperty("sopiuid",(parSopiuid == null) ? newUID() : parSopiuid);
    // InterpretationNum is the entry's position in the list at creation. It must agree with the
    // int<N>_ index that write uses.
    interp.setProperty("InterpretationNum",""+m_interps.size());
    interp.setProperty("statid","CREATED");
    m_interps.add(interp);
    return interp;
  }

  /** puts the report's changes of putrep's keys in; the time of a changed interpretation is now unless OVERRIDE_RECORDED */
  private void change(Properties parPrp, String parUser, Date parNow) throws IOException
  {
    for (int i=0; i<KEYS.length; i++)
      if (parPrp.getProperty(KEYS[i][0]) != null)
        m_report.setProperty(KEYS[i][1],parPrp.getProperty(KEYS[i][0]));
    for (int i=0; i<FILES.length; i++)
      if (parPrp.getProperty(FILES[i][0]) != null && new File(parPrp.getProperty(FILES[i][0])).isFile())
        m_report.setProperty(FILES[i][1],readFile(parPrp.getProperty(FILES[i][0])));
    // The UID is made once and kept in every later save.
    if (m_report.getProperty("results_sopiuid") == null)
      m_report.setProperty("results_sopiuid",newUID());

    int num = Integer.parseInt(parPrp.getProperty("NUM_OF_INTERPRETATIONS","0"));
    for (int n=0; n<num; n++)
    {
      String pref = "INT"+n+"_";
      Properties interp = getInterpretation(parPrp.getProperty(pref+"SOPIUID"));
      // This snapshot tells whether any key changed, which decides whether the recorded time
      // moves.
      Properties before = (Properties) interp.clone();
      for (int i=0; i<INTKEYS.length; i++)
        if (parPrp.getProperty(pref+INTKEYS[i][0]) != null)
          interp.setProperty(INTKEYS[i][1],parPrp.getProperty(pref+INTKEYS[i][0]));
      for (int i=0; i<INTFILES.length; i++)
        if (parPrp.getProperty(pref+INTFILES[i][0]) != null)
          interp.setProperty(INTFILES[i][1],readFile(parPrp.getProperty(pref+INTFILES[i][0])));
      if (parPrp.getProperty(pref+"SOUND_FILE") != null)
        interp.setProperty("sound",Base64.getEncoder().encodeToString(
          Files.readAllBytes(new File(parPrp.getProperty(pref+"SOUND_FILE")).toPath())));
      // The recorded time comes from the request only with OVERRIDE_RECORDED=true and a DATE. TIME
      // defaults to 000000.
      if ("true".equals(parPrp.getProperty(pref+"OVERRIDE_RECORDED")) && parPrp.getProperty(pref+"DATE") != null)
      {
        interp.setProperty("recdate",parPrp.getProperty(pref+"DATE"));
        interp.setProperty("rectime",parPrp.getProperty(pref+"TIME","000000"));
      }
      else if (!interp.equals(before) || interp.getProperty("recdate") == null)
      {
        interp.setProperty("recdate",new SimpleDateFormat("yyyyMMdd").format(parNow));
        interp.setProperty("rectime",new SimpleDateFormat("HHmmss").format(parNow));
      }
    }
    // This time is set on every save, even when nothing changed.
    m_report.setProperty("LastModifiedDateTime",new SimpleDateFormat("yyyyMMddHHmmssSSS").format(parNow));
    if (parUser != null)
      m_report.setProperty("LastModifiedBy",parUser);
  }

  /** the report object's row in $OBJECTTBL and the interpretations' rows in $REPORTTBL */
  private void store(String parStudy) throws Exception
  {
    // MySQL's "replace into" deletes a row with the same key and inserts the new one, so saving
    // again doesn't fail on duplicates.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("replace into "+IMEnvBase.getEnv("OBJECTTBL")
      +" (SOPIUID,STYIUID,SOPCLUID,FNAME) values (?,?,?,?)");
    try
    {
      ps.setString(1,m_report.getProperty("results_sopiuid"));
      ps.setString(2,parStudy);
      ps.setString(3,IMEnvBase.getEnv("PBREPORT_SOPCLASS"));
      ps.setString(4,getFile(parStudy).getName());
      ps.executeUpdate();
      // The first statement is closed before ps is reused. The finally block closes whichever
      // statement is current.
      ps.close();
      ps = IMEnv.getDB().prepareStatement("replace into "+IMEnvBase.getEnv("REPORTTBL")
        +" (INTSOPIUID,STYIUID,ISTATUS) values (?,?,?)");
      for (Properties interp : m_interps)
      {
        ps.setString(1,interp.getProperty("sopiuid"));
        ps.setString(2,parStudy);
        ps.setString(3,interp.getProperty("statid"));
        ps.executeUpdate();
      }
    }
    finally
    {
      ps.close();
    }
  }

  /**
   * Stores the report's changes: the keys STUDY, PROPOSED_STUDY (the study the report goes to; STUDY's
   * report moves there when it has none), STATUS, RESULTS_SOPIUID, RESULTS_IMPRESSION_CHECKSUM, the files
   * RESULTS_IMPRESSION_FILE, RESULTS_IMPRESSION_HTML_FILE, RESULTS_STUDY_STATE_DESCRIPTION,
   * NUM_OF_INTERPRETATIONS and for each INT<N>_ SOPIUID (a new interpretation without), STATID, TYPEID,
   * FIGURE, AUTHOR, TSCRIBER, SOUND_SOPIUID, NORMALITY, BI_RADS, TEXT_CHECKSUM, APPROVER, the files
   * TEXT_FILE, TEXT_HTML_FILE, NOTE_FILE, SOUND_FILE, and DATE, TIME with OVERRIDE_RECORDED=true;
   * USERID the user. The session must hold STUDY's lock or take it; parUnlock frees it afterwards.
   * Unless SILENT=true the outcome is written for the viewer: "text=<URL-encoded message>".
   * @return false if the study is locked by another session, its report has another version, or it failed
   */
  public static boolean putrep(IMSession parSession, Properties parPrp, boolean parUnlock)
  {
    String study = parPrp.getProperty("STUDY");
    String target = parPrp.getProperty("PROPOSED_STUDY",study);
    String message = "The report has been saved.";
    boolean ok = false;
    // The lock is always on STUDY, not on the target of a move.
    IMLock lock = (study == null) ? null : IMLock.createLocalStudyLock(study,parSession);
    if (lock == null)
      message = "No study given.";
    else if (!lock.lock())
    {
      Properties info = new Properties();
      lock.getLockInfo(info);
      message = "The study is locked by "+info.getProperty("IMLockOwner","another user")+".";
    }
    else
    {
      try
      {
        Report report = read(target);
        // The report moves only when the target has none and differs from STUDY.
        boolean move = (report == null && !target.equals(study));
        if (move)
          report = read(study);
        if (report == null)
          report = new Report();
        // A report without a version counts as the current version.
        if (!VERSION.equals(report.m_report.getProperty("version",VERSION)))
          message = "The report has version "+report.m_report.getProperty("version")+": it can't be changed here.";
        else
        {
          report.m_report.setProperty("version",VERSION);
          // The study is set to the target, so a moved report names its new study.
          report.m_report.setProperty("study",target);
          report.change(parPrp,parPrp.getProperty("USERID",parSession.regID),new Date());
          // The file is written before the table rows. If the tables fail, the file stays written
          // and putrep returns false.
          report.write(target);
          report.store(target);
          // The old study's file is deleted only after the file and the rows are both stored.
          if (move)
            getFile(study).delete();
          ok = true;
        }
      }
      catch (Exception e)
      {
        message = "The report can't be saved: "+e.getMessage();
        m_logger.syslog(3,"putrep "+target+": "+Helper.throwable2String(e));
      }
      // The lock is freed only when it was taken. With parUnlock false it stays held, even after a
      // failure.
      if (parUnlock)
        lock.unlock();
    }
    // The levels are syslog severities: 6 informational on success, 3 error otherwise.
    m_logger.syslog(ok ? 6 : 3,"putrep "+study+" by "+parSession.regID+": "+message);
    // SILENT=true or a session without output writes nothing. A failed write is ignored.
    if (!"true".equals(parPrp.getProperty("SILENT")) && parSession.out != null)
    {
      try
      {
        parSession.out.println("text="+Helper.URLEncode(message));
      }
      catch (IOException e) {}
    }
    return ok;
  }

  /** whether this server owns the study: its store state names no other owner (OwnerDevice) */
  public static boolean isOurStudy(String parStudy)
  {
    StoreState state = new StoreState(parStudy);
    try
    {
      state.load();
      String owner = state.getAttribute("OwnerDevice");
      // A missing or empty owner counts as ours. A store state that can't be loaded counts as not
      // ours.
      return owner == null || "".equals(owner) || owner.equals(DotcomConfig.selfDevice().getId());
    }
    catch (Exception e)
    {
      m_logger.syslog(3,"isOurStudy "+parStudy+": "+e.getMessage());
      return false;
    }
  }

  /** when the study's report was last changed (yyyyMMddHHmmssSSS), "" if it has none */
  public static String getLastModified(String parStudy)
  {
    try
    {
      Report report = read(parStudy);
      return (report == null) ? "" : report.m_report.getProperty("LastModifiedDateTime","");
    }
    catch (Exception e)
    {
      // An unreadable report gives "", the same as no report.
      return "";
    }
  }

  /** writes the sound the viewer sent as text (base64) */
  public static void decodeSound(String parText, OutputStream parOut) throws IOException
  {
    // The MIME decoder skips line breaks and other characters outside the base64 alphabet.
    parOut.write(Base64.getMimeDecoder().decode(parText));
  }

  /**
   * Locks the study for the session (parCommand "Lock", or "Break" to take the lock from its holder) and
   * tells the report page in parRepProp: IMLock=OK and IMLockID, or IMLock=FAILED with the holder
   * (IMLockOwner, IMLockAge) or IM_INTERRUPTED=true (see IMLock.lockStudy).
   * @return the report's state on the server that owns the study: LastModifiedDateTime
   */
  public static Properties getReportModified(IMSession parSession, String parStudy, String parCommand, Properties parRepProp)
  {
    Properties info = new Properties();
    String id = IMLock.lockStudy(parSession,parStudy,parCommand,info);
    // lockStudy gives the lock id, or null when the lock wasn't taken.
    if (id != null)
    {
      parRepProp.setProperty("IMLock","OK");
      parRepProp.setProperty("IMLockID",id);
    }
    else
    {
      parRepProp.setProperty("IMLock","FAILED");
      // The holder's details are passed on unchanged.
      for (Enumeration<?> e = info.propertyNames(); e.hasMoreElements(); )
      {
        String key = (String) e.nextElement();
        parRepProp.setProperty(key,info.getProperty(key));
      }
    }
    Properties current = new Properties();
    // The time is read from the report file on this server.
    current.setProperty("LastModifiedDateTime",getLastModified(parStudy));
    return current;
  }
}
