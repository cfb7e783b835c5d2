/*
 * Static helpers behind the report pages: initSession fills the session's sessionVariables from
 * the request, the rights letters in regRights and a study-table lookup, and most later calls read
 * those entries (sourceStudy, proposedStudy, bEdit, bReportRight, bApproveRight, messageType,
 * confirmType), so initSession has to run first. Reading a report runs the external parserep.sh
 * and splits its key=value lines into report, interpretation and external Properties. Saving and
 * approving build a flat Properties set, with INTn_ keys and temp-file paths, that is handed to
 * Report.putrep. When a save or approval needs confirmation, or the lock cannot be had,
 * messageType and confirmType are stored. checkAndPrintMessageWindow then renders a box and a form
 * that resubmits the edit with cConfirm or cBreak and a fresh cChangeID. checkAndCreateFlagFile
 * uses that ID to refuse a second submit of the same form.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.LayoutRoot;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.input.TextInputMacro;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.string.IMTypePN;
import mellevex.util.Button;
import com.hs.erad.Helper;
import mellevex.util.IMLock;
import mellevex.util.Lock;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;
import mellevex.util.Report;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class ReportToolbox {

   /**
    * Return codes of both parseReport overloads.
    */
   public static final int PR_OK = 0;
   public static final int PR_INVALID_VERSION = 1;
   public static final int PR_ERROR           = 2;

   /**
    * checkUserAgent compares a user-agent carrying the viewer prefix against this string in string
    * order and rejects any agent that sorts before it.
    */
   public static final String supportedViewer = "PracticeBuilder 1-2-3 Version 3.6 (Build 01.0)";
    
   // The values are combinations of these two.
   public static final int CONFIRM_NONE     = 0;
   /**
    * Bit values that createSavePropertiesFromIS ORs together; for example, approving one section
    * while lowering another gives 1 | 2 = 3, which is stored as the string "3" under confirmType.
    */
   public static final int CONFIRM_APPROVE  = 1;
   public static final int CONFIRM_BACKWARD = 2;

   /**
    * These colours are read once from TableProperties when the class loads, so a change to the
    * colour table takes effect only after a reload.
    */
   public static final String colBodyText;
   public static final String colBodyLink;
   public static final String colBodyVlink;
   public static final String colMessageWindowBg;
   public static final String colEditLeftBg;
   public static final String colTextViewBg;

   static {
      TableProperties tables = new TableProperties();
      colBodyText       = tables.getColor("BodyText");
      colBodyLink       = tables.getColor("BodyLink");
      colBodyVlink      = tables.getColor("BodyVlink");
      // The message-window colour comes from the "StudyRowBg" entry, not from an entry named after
      // the field.
      colMessageWindowBg= tables.getColor("StudyRowBg");
      colEditLeftBg     = tables.getColor("FieldEditRow");
      colTextViewBg     = tables.getColor("FilEditSelector");
   }

   /**
    * The logger shared by all callers; DEBUG below writes to it at priority 7.
    */
   protected static Syslog m_logger = new Syslog("ReportToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));

   protected final static boolean DEBUG = true;
   protected static void DEBUG(String str) { m_logger.syslog(7, str); }

   /**
    * Source studies with a save in progress in checkAndDoSave, shared by every session and thread
    * through the synchronized set; while a study is in it, another save for the same study returns
    * at once without saving.
    */
   private static Set<String> checkedStudies = Collections.synchronizedSet(new HashSet<String>());

   /**
    * Starts a fresh sessionVariables set, so any state from an earlier page is dropped; it returns
    * false only when the cGr parameter is missing, and by then the new set holds just urlName.
    */
   public static boolean initSession(IMSession is) {
      is.sessionVariables = new Properties();
      is.sessionVariables.setProperty("urlName", "reportview.jsp");

      String studyFromIMSession = is.request.getParameter("cGr");
      String backFromIMSession =  is.request.getParameter("cBack");

      if (null == studyFromIMSession) {
         return false;
      }
      // study starts as the requested study and is replaced by the source study from StoreState
      // when that loads; the repository directories at the end use whichever value it holds.
      String study = studyFromIMSession;

      is.sessionVariables.setProperty("study", studyFromIMSession);

      // The page to return to (eg the worklist); falls back to the referer.
      String back = backFromIMSession;
      if (null == back) {
         back = is.request.getHeader("REFERER");
         if (null == back) {
            back = "javascript:self.history.back();";
         }
      }
      is.sessionVariables.setProperty("back", back);
      // For example, cGr=1.2.3 with back "list.jsp" gives "cGr=1.2.3&cBack=list.jsp&"; the
      // trailing '&' lets pages append further parameters directly.
      is.sessionVariables.setProperty("urlParam", "cGr=" + studyFromIMSession +
                                                  "&cBack=" + Helper.URLEncode(back) + "&");

      // Set boolean rights variables : bEdit, bReportRight, bApproveRight.
      boolean bReportRight  = is.regRights.indexOf('R')  != -1;
      boolean bApproveRight = is.regRights.indexOf('G') != -1;
      boolean bTranscriptionRight = is.regRights.indexOf('T') != -1;
      boolean bAdminRight   = is.regRights.indexOf('A')  != -1;
      boolean bViewerEdit   = false;
      // If StoreState cannot be loaded, bViewerEdit stays false, which turns all three rights
      // below into false and leaves sourceStudy unset.
      try {
         StoreState ss = new StoreState(study);
         ss.load();
         bViewerEdit = ! "yes".equals(ss.getAttribute("DontEdit"));
         study = ss.getSourceStudy(true);
         is.sessionVariables.setProperty("sourceStudy", study);
      }
      catch (Throwable e) {}
      String op = is.request.getParameter("cOp");
      // bEdit is "true" only when this request has cOp=Edit.
      is.sessionVariables.setProperty("bEdit", "Edit".equals(op) ? "true" : "false");
      // Approve is computed before bReportRight is overwritten so that it sees the original R
      // letter. Examples with editing allowed: "R" gives approve and report; "T" gives report
      // only; "G" gives approve only.
      bApproveRight = (bReportRight || bApproveRight) && bViewerEdit;
      bReportRight = (bReportRight || bTranscriptionRight) && bViewerEdit;
      bAdminRight = bAdminRight && bViewerEdit;
      is.sessionVariables.setProperty("bReportRight",  "" + bReportRight);
      is.sessionVariables.setProperty("bApproveRight", "" + bApproveRight);
      is.sessionVariables.setProperty("bAdminRight", "" + bAdminRight);

      String imageSize = is.request.getParameter("cSize");
      if (imageSize != null) {
         is.sessionVariables.setProperty("imageSize", imageSize);
      }

      is.sessionVariables.remove("messageType");

      // The lookup uses the requested study, not the source study; an SQL error is ignored and
      // leaves HasImages and proposedStudy unset.
      try {
         String query = "select NUMOFIMG,PSTYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?";
         PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
         try {
           ps.setString(1, studyFromIMSession);
           ResultSet rs = ps.executeQuery();
           if (rs.next()) {
             int numofimg = rs.getInt("NUMOFIMG");
             if (numofimg > 0) {
               is.sessionVariables.setProperty("HasImages", "true");
             }
             String pstyiuid = rs.getString("PSTYIUID");
             // An empty PSTYIUID counts as no proposed study.
             if (pstyiuid != null && ! "".equals(pstyiuid)) {
               is.sessionVariables.setProperty("proposedStudy", pstyiuid);
             }
           }
         } finally {
           ps.close();
         }
      }
      catch (SQLException sqle) {}

      // The cache and processed directories are created for the source study, or for the requested
      // study when StoreState failed.
      RepositoryHandler.createDirectory(RepositoryHandler.CACHE, study, false);
      RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, study, false);

      return true;
   }

   /**
    * Without text, a multipart request stores the uploaded file's path as it is; otherwise the
    * parameter value goes to a temp file.
    */
   public static boolean passParameterFile(MultipartRequest request,
                                           Properties prp, String key,
                                           String param) {
      return passParameterFile(request, prp, key, param, null);
   }

   /**
    * Sets key in prp to a file path and returns true only when it did. With a multipart request
    * and no text, the parameter already holds an uploaded file's path. When text is given, that
    * upload is deleted and the text is written to a new temp file in TMP. A parameter ending in
    * "sound" is decoded through Report.decodeSound into a .snd file; an empty sound string gives
    * false.
    */
   public static boolean passParameterFile(MultipartRequest request,
                                           Properties prp, String key,
                                           String param, String text) { 
      if (request.isMultiPart()) {
         String path = request.getParameter(param);
         if (null == text) {
            if (null == path) {
              return false;
            }
            prp.setProperty(key, path);
            return true;
         }
         else
            if (null != path) {
               // The upload is discarded because the supplied text is used instead.
               new File(path).delete();
            }
      }

      String txt = (text == null) ? request.getParameter(param) : text;
      if (txt == null) {
         return false;
      }

      String tmpname = null;
      try {
         if (param != null && param.endsWith("sound")) {
            if (txt.length() == 0) {
               return false;
            }
            try {
               File file = File.createTempFile("report", ".snd", new File(IMEnvBase.getEnv("TMP")));
               FileOutputStream out = new FileOutputStream(file);
               Report.decodeSound(txt, out);
               out.close();
               tmpname = file.getPath();
            }
            catch (Throwable e) {}
         }
         else {
            File file = File.createTempFile("report", ".txt", new File(IMEnvBase.getEnv("TMP")));
            FileWriter out = new FileWriter(file);
            out.write(txt);
            out.close();
            tmpname = file.getPath();
         }
      }
      catch (IOException ioe) {}
      // Reached with null after an IOException or a failed sound decode, so the key is not set.
      if (tmpname == null) {
          return false;
      }
      prp.setProperty(key, tmpname);
      return true;
   }

   /**
    * Removes the uploaded temp file of a part that will not be used; a non-multipart request is
    * left alone.
    */
   public static void deleteTempFile(MultipartRequest request, String param) {
      if (request.isMultiPart()) {
         String path = request.getParameter(param);
         if (null != path) {
            new File(path).delete();
         }
      }
   }

   /**
    * A value from the decoded reportformcontent (hdn) takes precedence over the request parameter
    * of the same name; returns whether the key was set.
    */
   public static boolean passParameterValue(MultipartRequest request,
                                           Properties prp,
                                           Map<String, String> hdn,
                                           String key, String param) {                                     
      if (hdn.containsKey(param)) {
        prp.setProperty(key, hdn.get(param));
        return true;
      }
      String value = request.getParameter(param);
      if (value == null) {
          return false;
      }
      prp.setProperty(key, value);
      return true;
   }

   /**
    * Builds putrep-style Properties from a multipart request, in which the reportformcontent
    * parameter overrides single parameters; st is used to look up a default author name.
    */
   public static Properties createPrpFromParams(IMSession session, MultipartRequest request, HttpServletRequest hrequest, String st) {
      Properties prp = new Properties();

      Map<String, String> hdn = new HashMap<String, String>();
      // reportformcontent is a query-style string of URL-encoded name=value pairs joined by '&'.
      // For example, "int0_text=Hi%20x&status=50" puts int0_text -> "Hi x" and status -> "50" into
      // hdn; a pair without '=' is logged and skipped.
      String hstr = request.getParameter("reportformcontent");
      if (hstr != null) {
            StringTokenizer htok = new StringTokenizer(hstr, "&");
            while (htok.hasMoreTokens()) {
                String hitem = htok.nextToken();
                int eq = hitem.indexOf("=");
                if (eq < 0) {
                    Helper.DEBUG("bad contentPart in reportformcontent: " + hitem);
                    continue;
                }
                hdn.put(Helper.URLDecode(hitem.substring(0, eq)), 
                        Helper.URLDecode(hitem.substring(eq + 1)));
            }
      }

      // Map sopiuid -> <interp num>
      Map<String, String> cnv_map = new HashMap<String, String>();
      // Maps each interpretation's sopiuid in hdn to its index there; counting stops at the first
      // index without an _sopiuid entry.
      for (int j = 0; null != hdn.get("int" + j + "_sopiuid"); j++) {
           cnv_map.put(hdn.get("int" + j + "_sopiuid"), "" + j);
      }

      Helper.DEBUG("reportformcontent before: " + Helper.toString(hdn));

      Map<String,String> delay = new HashMap<String,String>();
      // Renumbers hdn to the request's numbering by sopiuid. If request int0 has sopiuid X and hdn
      // holds it as int1, then hdn's int1_text becomes int0_text. The moved entries wait in delay
      // so that a later step which removes keys of the same index cannot delete values already
      // moved into it. The key set is copied because hdn changes inside the loop.
      for (int i = 0; null != request.getParameter("int" + i + "_typeid"); ++i) {
           String sopiuid = request.getParameter("int" + i + "_sopiuid");
           if (cnv_map.containsKey(sopiuid)) {
              String index = cnv_map.get(sopiuid);
              Helper.DEBUG("int" + i + " -> int" + index);
              for (String key : new HashSet<String>(hdn.keySet())) {
                   if (key.startsWith("int" + index + "_")) {
                       // The cut length is "int" + index + "_": for index "12" it is 3 + 2 + 1 =
                       // 6, so "int12_text" yields "text".
                       delay.put("int" + i + "_" + key.substring(index.length() + 4), hdn.get(key));
                       hdn.remove(key);
                   }
              }
           } else {
              DEBUG("sopiuid not in reportformcontent: " + sopiuid);
           }
      }
      hdn.putAll(delay);

      Helper.DEBUG("reportformcontent after: " + Helper.toString(hdn));

      passParameterValue(request, prp, hdn, "STUDY",  "study");
      passParameterValue(request, prp, hdn, "STATUS",  "status");
      // A proposedstudy request parameter wins over the proposedStudy stored in the session.
      String pstudy = request.getParameter("proposedstudy");
      if (pstudy == null && session.sessionVariables != null) {
          pstudy = session.sessionVariables.getProperty("proposedStudy");
      }
      if (pstudy != null) {
          prp.put("PROPOSED_STUDY", pstudy);
      }

      passParameterValue(request, prp, hdn, "RESULTS_SOPIUID",  "res_sopiuid");

      // When hdn has the impression, its text is written to a file; the checksum is computed from
      // the plain text only when an HTML version is present too, otherwise any uploaded HTML part
      // is deleted.
      if (hdn.containsKey("impression")) {
         String impression = hdn.get("impression");
         passParameterFile(request, prp, "RESULTS_IMPRESSION_FILE",  "impression", impression);
         String impression_html = hdn.get("impression_html");
         if (impression_html != null) {
             prp.put("RESULTS_IMPRESSION_CHECKSUM", TextInputMacro.createChecksum(impression));
             passParameterFile(request, prp, "RESULTS_IMPRESSION_HTML_FILE", 
                               "impression_html", impression_html);
         } else {
             deleteTempFile(request, "impression_html");
         }
      } else {
         // May be existing report does not contain impression field.
         passParameterValue(request, prp, hdn, "RESULTS_IMPRESSION_CHECKSUM", "impression_checksum");
         passParameterFile(request, prp, "RESULTS_IMPRESSION_FILE", "impression");
         passParameterFile(request, prp, "RESULTS_IMPRESSION_HTML_FILE", "impression_html");
      }

      // The viewsessionid header names a .vid file under LOGIN_TMP; the path is passed on whether
      // or not the file exists.
      String viewSessionId = hrequest.getHeader("viewsessionid");
      prp.put("RESULTS_STUDY_STATE_DESCRIPTION", 
               IMEnvBase.getEnv("LOGIN_TMP") + "/" + viewSessionId + ".vid");

      // i outlives the loop and becomes NUM_OF_INTERPRETATIONS; the loop stops at the first index
      // that has no _typeid parameter.
      int i = 0;
      for (; null != request.getParameter("int" + i + "_typeid"); ++i) {
           String pref = "int" + i + "_";
           String pref2 = "INT" + i + "_";

           // Request names use lowercase "int", while the output keys use uppercase "INT" and
           // different suffixes (for example recdate -> DATE).
           passParameterValue(request, prp, hdn, pref2 + "SOPIUID",   pref + "sopiuid");
           passParameterValue(request, prp, hdn, pref2 + "STATID",    pref + "statid");
           passParameterValue(request, prp, hdn, pref2 + "TYPEID",    pref + "typeid");
           passParameterValue(request, prp, hdn, pref2 + "FIGURE",    pref + "figure");
           passParameterValue(request, prp, hdn, pref2 + "AUTHOR",    pref + "author");
           passParameterValue(request, prp, hdn, pref2 + "TSCRIBER",  pref + "tscriber");
           passParameterValue(request, prp, hdn, pref2 + "DATE",      pref + "recdate");
           passParameterValue(request, prp, hdn, pref2 + "TIME",      pref + "rectime");
           passParameterValue(request, prp, hdn, pref2 + "OVERRIDE_RECORDED", pref + "override_recorded");
           passParameterValue(request, prp, hdn, pref2 + "SOUND_SOPIUID",  pref + "dictuid");
           passParameterValue(request, prp, hdn, pref2 + "NORMALITY", pref + "normality");
           passParameterValue(request, prp, hdn, pref2 + "BI_RADS",   pref + "birads");

           if (hdn.containsKey(pref + "text")) {
              String text = hdn.get(pref + "text");
              passParameterFile(request, prp, pref2 + "TEXT_FILE",  pref + "text", text);
              String text_html = hdn.get(pref + "text_html");

              if (text_html != null) {
                 prp.put(pref2 + "TEXT_CHECKSUM", TextInputMacro.createChecksum(text));
                 passParameterFile(request, prp, pref2 + "TEXT_HTML_FILE", pref + "text_html", text_html);
              } else {
                 deleteTempFile(request, pref + "text_html");
              }
           }
           else {
              passParameterValue(request, prp, hdn, pref2 + "TEXT_CHECKSUM", pref + "text_checksum");
              passParameterFile(request, prp, pref2 + "TEXT_FILE",  pref + "text");
              passParameterFile(request, prp, pref2 + "TEXT_HTML_FILE",  pref + "text_html");
           }

           // Sound is taken only from the request or its upload, never from reportformcontent.
           passParameterFile(request, prp, pref2 + "SOUND_FILE", pref + "sound");

           // When hdn has no note, text is null and this behaves like the overload without text.
           passParameterFile(request, prp, pref2 + "NOTE_FILE",  pref + "note", hdn.get(pref + "note"));

           // Without a supplied author, the user name looked up for st is used; a failed lookup
           // leaves the author unset.
           if (null == prp.get(pref2 + "AUTHOR")) {
              if (st != null) {
                  try {
                     String authName = Helper.getUserName(st);
		     prp.put(pref2 + "AUTHOR", authName);
                  } catch (Throwable t) {}
              }
           }
      }

      // For example, typeid parameters for int0 and int1 but not int2 give "2".
      prp.put("NUM_OF_INTERPRETATIONS", "" + i);

      Helper.DEBUG("prp: " + Helper.toString(prp));

      return prp;
   }

   // Needs propper use of "session.request". Not in multi-mode.
   // Remove the preprix from parameter name and store it as the new key.
   public static Properties makeProp(IMSession is, String prefix){
      Properties sysProp = new Properties();
      int pLength = prefix.length();

      // For example, prefix "int0_recdate_" turns parameter "int0_recdate_year" into key "year";
      // parameters without the prefix are ignored.
      Enumeration<String> e = is.request.getParameterNames();
      while (e.hasMoreElements()) {
         String key = e.nextElement();
         if (key.startsWith(prefix)) {
            sysProp.setProperty(key.substring(pLength), is.request.getParameter(key));
         }
      }
      return sysProp;
   }

   // Fills vectors with Properties which get filled by parserep.
   public static int parseReport(IMSession is,
                                 Properties repProp,
                                 Vector<Properties> interp,
                                 Vector<Properties> externals
                                )
   {
      // Needs sourceStudy from initSession. It runs parserep.sh with -S <study> -w and an
      // environment holding only HOME, then reads its output as ISO-8859-1 lines.
      String study = is.sessionVariables.getProperty("sourceStudy");

      int retCode = PR_OK;
      String[] parserepCmd = { IMEnvBase.getEnv("SR_HOME") + "/parserep.sh", "-S", study, "-w"};
      String[] parserepEnv = { "HOME=" + IMEnvBase.getEnv("HOME") };
      Properties[] subRes = null;
      Properties[] subResExt = null;
      try {
	  Process P = Runtime.getRuntime().exec(parserepCmd, parserepEnv);
          BufferedReader P_out = new BufferedReader(new InputStreamReader(P.getInputStream(), "ISO-8859-1"));
          int interpNum = 0;
          int externNum = 0;
          boolean GotInvalidVersion = false;
          String line;
          // Line forms: "numofinterpretations=N" and "numofexternals=N" create the arrays;
          // "intK_key=v" and "extK_key=v" go to entry K; any other "key=v" goes to repProp. Values
          // are URL-decoded, so "int1_text=a%20b" sets text to "a b" on the second interpretation.
          // Indexed lines before their count line, or with K out of range, are dropped.
          while (null != (line = P_out.readLine())) {
	      // Reading stops here; entries parsed so far are still added to the vectors, and the
	      // method returns PR_INVALID_VERSION.
	      if (line.startsWith("INVALID VERSION")) {
		      GotInvalidVersion = true;
		      break;
	      }
              if (line.startsWith("numofinterpretations=")) {
                  try {
                     // 21 is the length of "numofinterpretations=".
                     interpNum = Integer.parseInt(line.substring(21));
                  } catch (Throwable t) {
                     interpNum = -1;
                  }
                  if (interpNum == -1) {
                     continue;
                  }
                  // A repeated count line replaces the array and loses the entries parsed so far.
                  subRes = new Properties[interpNum];
                  for (int i = 0; i < interpNum; i++) {
                       subRes[i] = new Properties();
                  }
              } else if (line.startsWith("numofexternals=")) {
                  try {
                     // 15 is the length of "numofexternals=".
                     externNum = Integer.parseInt(line.substring(15));
                  } catch (Throwable t) {
                     externNum = -1;
                  }
                  if (externNum == -1) {
                     continue;
                  }
                  subResExt = new Properties[externNum];
                  for (int i = 0; i < externNum; i++) {
                       subResExt[i] = new Properties();
                  }
              } else if (line.startsWith("int")) {
                  int num = -1;
                  int q1 = line.indexOf("_");
                  try {
                     // "int12_text=x" gives "12"; a line without '_' makes substring throw, so num
                     // becomes -1 and the line is skipped.
                     num = Integer.parseInt(line.substring(3, q1));
                  } catch (Throwable t) {
                     num = -1;
                  }
                  if (num == -1) {
                     continue;
                  }
                  if (subRes == null) {
                     continue;
                  }
                  if (num >= subRes.length) {
                     continue;
                  }
                  // The '=' is searched after the underscore, so the key is the text between them.
                  int q2 = line.indexOf("=", q1);
                  if (q2 == -1) {
                     continue;
                  }
                  String key = line.substring(q1 + 1, q2);
                  String value = "";
                  try {
                     value = line.substring(q2 + 1);
                     value = Helper.URLDecode(value);
                  } catch (Throwable t) {}
                  subRes[num].setProperty(key, value);
              } else if (line.startsWith("ext")) {
                  int num = -1;
                  int q1 = line.indexOf("_");
                  try {
                     num = Integer.parseInt(line.substring(3, q1));
                  } catch (Throwable t) {
                     num = -1;
                  }
                  if (num == -1) {
                     continue;
                  }
                  if (subResExt == null) {
                     continue;
                  }
                  if (num >= subResExt.length) {
                     continue;
                  }
                  int q2 = line.indexOf("=", q1);
                  if (q2 == -1) {
                     continue;
                  }
                  String key = line.substring(q1 + 1, q2);
                  String value = "";
                  try {
                     value = line.substring(q2 + 1);
                     value = Helper.URLDecode(value);
                  } catch (Throwable t) {}
                  subResExt[num].setProperty(key, value);
              } else {
                  int q = line.indexOf("=");
                  if (q == -1) {
                     continue;
                  }
                  String key = line.substring(0, q);
                  String value = "";
                  try {
                     value = line.substring(q + 1);
                     value = Helper.URLDecode(value);
                  } catch (Throwable t) {}
                  repProp.setProperty(key, value);
              }
          }
	  if (GotInvalidVersion) {
	      retCode = PR_INVALID_VERSION;
	  }
          P_out.close();
      	  P.waitFor();
      	  P.destroy();
     } catch (IOException tt1) {
         try {
            is.out.println("EXCEPTION " + tt1.toString());
         }
         catch (IOException invalid) {
         }
         return PR_ERROR;
     } catch (InterruptedException tt2) {
         try {
            is.out.println("EXCEPTION " + tt2.toString());
         }
         catch (IOException invalid) {
         }
         return PR_ERROR;
     }
     // Entries are appended, not replaced, so callers pass empty vectors to get only this report.
     if (subRes != null) {
        for (int i = 0; i < subRes.length; i++) {
             interp.add(subRes[i]);
        }
     }
     if (subResExt != null) {
        for (int i = 0; i < subResExt.length; i++) {
             externals.add(subResExt[i]);
        }
     }
     return retCode;
   }


   /**
    * Report-level parameter names that printHiddenParameters(IMSession) copies into hidden inputs.
    */
   public static String[] resultsParams = {
      "impression",
      "status",
      "results_sopiuid"
   };

      /**
       * Renders the report buttons through ReportButtonsMacro in VIEWING mode against a
       * ReportDataSource for this session.
       */
      public static void printButtons(IMSession session) throws IOException {
         ReportButtonsMacro rbm = new ReportButtonsMacro(LayoutRoot.createLayoutRoot("report"));
         session.out.println(rbm.getHtml("", LayoutPart.VIEWING, new ReportDataSource(session, null, null, null), null));
      }

      /**
       * Writes one table row holding the institution, the title and the buttons; in print-friendly
       * mode the light background is used and a blank cell replaces the buttons.
       */
      public static void printPageHeader(IMSession session, String barTitle) throws IOException {
         JspWriter out = session.out;
         boolean bEdit =  "true".equals(session.sessionVariables.getProperty("bEdit"));
         boolean bReportRight  = "true".equals(session.sessionVariables.getProperty("bReportRight"));
         boolean bPrintFriendly = "true".equals(session.request.getParameter("cPrintFriendly"));
         boolean bReportButton = bEdit && bReportRight;
         String colTitleBg = bPrintFriendly ? "BgLight" : "BgShadow";
         String wTi = (bReportButton) ? "34%" : "34%";
         String wIn = (bReportButton) ? "33%" : "33%";
         // Only the button-cell width depends on bReportButton: 21% when editing with report
         // rights, otherwise 33%.
         String wBu = (bReportButton) ? "21%" : "33%";

         // The institution is read from the config file, extended by the session's instname.
         String iname = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/institution");
         String iname2 = session.sessionVariables.getProperty("instname");
         if (iname2 != null) {
                  // The configured name and the session's instname are joined by a newline, or
                  // instname is used alone when the file gave nothing.
                  if (null != iname && !"".equals(iname)) {
                    iname += "\n" + iname2;
                  } else {
                    iname = iname2;
                  }
         }

         if (null == iname || "".equals(iname)) {
            // An empty cell gets a non-breaking space so the row keeps its height.
            iname = "&nbsp";
         } else {
            iname = Helper.htmlEncode(iname, false, true);
         }

         out.println("<TR>");
         out.println("<TD class='instname " + colTitleBg + "' width=\"" + wIn + "\">");
         out.println(iname);
         out.println("</td>");
         out.print("<TD align=center class='rtitle " + colTitleBg + "' width=\"");
         out.println(wTi + "\">");

         out.println(barTitle + "&nbsp;Report");

         out.println("</TD>");

         out.println("<TD align=\"center\" width=\"" + wBu + "\" CLASS=deftd>");
         if (bPrintFriendly) {
            out.println("&nbsp;<BR>");
         } else {
            printButtons(session);
         }
         out.println("</TD></TR>");
      }

      // Store info to be revealed on progress page.  Returns true if final.
      // If the valid data item is added then increase picSum, picNum#.
      public static boolean processInterpretation(IMSession is, Properties pr) {
         // figure holds newline-separated lines. An "ID <frame>" line adds "frame.jsp?f=<frame>"
         // to pics, and a "clip" line adds its text from the seventh character on to picSizes. For
         // example, "ID 5\nclip: 10x20" adds "frame.jsp?f=5\n" and "10x20\n", raises picSum by 1
         // and sets picNum<InterpretationNum> to 1. Nothing is stored unless at least one ID line
         // is present. The return value depends only on statid being APPROVED (the default is
         // CREATED).
         String tm = pr.getProperty("figure");
         String num = pr.getProperty("InterpretationNum");
         String st = pr.getProperty("statid", "CREATED");
         boolean isFinal = "APPROVED".equals(st);
         if (tm != null) {
            String pics = is.sessionVariables.getProperty("pics", "");
            String picSizes = is.sessionVariables.getProperty("picSizes", "");
            // An unparsable picSum restarts the count at 0.
            String picSyms = is.sessionVariables.getProperty("picSum", "0");
            int valid_data = 0;
            int psum = 0;
            try {
               psum = Integer.parseInt(picSyms);
            } catch (Throwable t) {}

            ValTokenizer vtok = new ValTokenizer(tm, '\n');
            while (vtok.hasMoreTokens()) {
               String im = vtok.nextToken();
               if (im.startsWith("ID")) {
                  valid_data++;
                  pics += "frame.jsp?f=" + im.substring(3).trim() + "\n" ;
               } else if (im.startsWith("clip")) {
                  picSizes += im.substring(6).trim() + "\n";
               }
            }
            if (valid_data > 0) {
               psum += valid_data;
               is.sessionVariables.setProperty("picSum", "" + psum);
               is.sessionVariables.setProperty("picNum" + num, "" + valid_data);
               is.sessionVariables.setProperty("pics", pics);
               is.sessionVariables.setProperty("picSizes", picSizes);
            }
         }
         return isFinal;
      }

      /**
       * Checks the lock for the session's source study.
       */
      public static String checkReportLock(IMSession is, Properties prp, int waitinterval) {
          return checkReportLock(is, is.sessionVariables.getProperty("sourceStudy"), prp, waitinterval);
      }

      /**
       * Synchronized on the class so that two requests cannot both find the flag file missing.
       * cChangeID is the per-form token printed in confirmForm; only its file-name part is used,
       * so the file stays in TMP. The first request with a given ID creates the file and gets
       * true, any repeat gets false, and a missing ID also gives false. The file is not removed
       * here.
       */
      private static synchronized boolean checkAndCreateFlagFile(IMSession is) {
         String changeID = is.request.getParameter("cChangeID");
         if (changeID == null) {
            return false;
         }
         File f = new File(IMEnvBase.getEnv("TMP") + "/" + new File(changeID).getName());
         if (f.exists()) {
            return false;
         }
         Helper.writeTextFile(f.getPath(), "ON");
         return true;
      }

      /**
       * Sets the one interpretation to APPROVED through setState; remove is passed on to
       * Report.putrep.
       */
      public static boolean doApprove(IMSession is, String study, String intSop, String type, boolean remove) {
          return setState(is, study, intSop, type, "APPROVED", remove);
      }

      /**
       * Builds a one-interpretation save set with STATUS "100" and SILENT; the approver name comes
       * from regID and is left out when the lookup fails, for RECORDED as well as APPROVED.
       */
      private static boolean setState(IMSession is, String study, String intSop, String type, String state, boolean remove) {
          Properties prp = new Properties();
          prp.setProperty("STUDY", study);
          prp.setProperty("STATUS", "100");
          prp.setProperty("NUM_OF_INTERPRETATIONS", "1");
          prp.setProperty("INT0_SOPIUID", intSop);
          prp.setProperty("INT0_TYPEID", type);
          prp.setProperty("INT0_STATID", state);
          prp.setProperty("SILENT", "true");
          String upn = null;
          try {
             upn = Helper.getUserName(is.regID);
          } catch (Throwable t) {}
          if (upn != null) {
              prp.setProperty("INT0_APPROVER", upn);
          }

          return Report.putrep(is, prp, remove);
      }

      public static boolean doCorrect(IMSession is, String study, String intSop, String type, boolean remove) {
          return setState(is, study, intSop, type, "RECORDED", remove);
      }

      /**
       * Returns the "si" type's display text for the stored ISTATUS, or "" when no row matches.
       */
      public static String getState(String intSop) throws SQLException {
          String query = "select ISTATUS from " + IMEnvBase.getEnv("REPORTTBL") + " where INTSOPIUID=?";
          PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
          try {
             ps.setString(1, intSop);
             ResultSet rs = ps.executeQuery();
             String state = "";
             if (rs.first()) {
                state = ((IMTypesi)IMType.getTypeFor("si")).displayText(rs.getString("ISTATUS"));
             }
             rs.close();
             return state;
          } finally {
             ps.close();
          }
      }

      /**
       * Acts only when cOp is Approve and the session has approve rights, otherwise returns false.
       * On the first, unconfirmed pass the lock is checked and a message (Confirmation when the
       * lock is fine) is stored, and true is returned so the page shows it. On the confirmed pass
       * the approval runs once per cChangeID and false is returned; a repeated cChangeID returns
       * true without approving.
       */
      public static boolean checkAndDoApprove(IMSession is, Properties prp, int waitInterval) throws IMException {
         boolean bApprove      = "true".equals(is.sessionVariables.getProperty("bApproveRight"));
         boolean wantApprove   = "Approve".equals(is.request.getParameter("cOp"));
         boolean doConfirmed   = null != is.request.getParameter("cConfirm");
         String  study         = is.sessionVariables.getProperty("sourceStudy");
         String  intSop        = is.request.getParameter("int0_sopiuid");
         String  type          = is.request.getParameter("int0_typeid");
         if (wantApprove && bApprove) {
            String messageType = null;
            if (! doConfirmed) {
               // checkReportLock returns null when the lock is held and nothing newer arrived; the
               // user is still asked to confirm.
               if ((messageType = checkReportLock(is, prp, waitInterval)) == null) {
                  messageType = "Confirmation";
               }
            }
            if (messageType == null) {
               if (!checkAndCreateFlagFile(is)) {
                  return true;
               } else if (doApprove(is, study, intSop, type, true)) {
                  // RemoteWarning is set when Report.isOurStudy says the study is not ours.
                  if (!Report.isOurStudy(study)) {
                       is.sessionVariables.setProperty("RemoteWarning", "true");
                  }
               }
            }
            if (messageType != null) {
               is.sessionVariables.setProperty("messageType", messageType);
               is.sessionVariables.setProperty("confirmType", "" + CONFIRM_APPROVE);
            }
            return ! doConfirmed;
         }
         else {
            return false;
         }
      }

      /**
       * Writes strValue to a new temp file and stores its path under key; on an IOException the
       * key is simply not set.
       */
      private static void addAsFile(String strValue, Properties prop, String key, String prefix, String suffix, File tmpdir) {
         try {
            File file = File.createTempFile(prefix, suffix, tmpdir);
            String fnm = file.getPath();
            Helper.writeTextFile(fnm, strValue);
            prop.setProperty(key, fnm);
         }
         catch (IOException t) {}
      }

      // Returns a combination of CONFIRM_APPROVE and CONFIRM_BACKWARD.
      public static int createSavePropertiesFromIS(IMSession is, Properties prp) {
         // retcode collects CONFIRM_APPROVE and CONFIRM_BACKWARD over all interpretations.
         int retcode = CONFIRM_NONE;
         int interpNum;
         // Interpretations are counted by consecutive int<i>_statid parameters; a gap ends the
         // count.
         for (interpNum = 0; null != is.request.getParameter("int" + interpNum + "_statid"); interpNum++)
              ;
         File tmpdir = new File(IMEnvBase.getEnv("TMP"));

         prp.setProperty("STUDY", is.sessionVariables.getProperty("sourceStudy"));
         String pstudy = is.sessionVariables.getProperty("proposedStudy");
         if (pstudy != null) {
             prp.setProperty("PROPOSED_STUDY", pstudy);
         }

         String s = is.request.getParameter("impression");
         if (s != null) {
            addAsFile(s, prp, "RESULTS_IMPRESSION_FILE", "repview_imp", ".txt", tmpdir);
         }
         String cs = is.request.getParameter("impression_checksum");
         String shtml = is.request.getParameter("impression_html");
         if (shtml != null) {
            addAsFile(shtml, prp, "RESULTS_IMPRESSION_HTML_FILE", "repview_imp", ".html", tmpdir);
            // A checksum is computed from the plain impression only when HTML arrives without one.
            if (cs == null) {
               cs = TextInputMacro.createChecksum(s);
            }
         }
         if (cs != null) {
             prp.setProperty("RESULTS_IMPRESSION_CHECKSUM", cs);
         }
         s = is.request.getParameter("results_sopiuid");
         if (s != null) {
             prp.setProperty("RESULTS_SOPIUID", s);
         }
         prp.setProperty("NUM_OF_INTERPRETATIONS", "" + interpNum);
         for (int i = 0; i < interpNum; i++) {
              String pref = "INT" + i + "_";
              String intprefix = "int" + i + "_";
              String sopiuid = is.request.getParameter(intprefix + "sopiuid");

              String author = is.request.getParameter(intprefix + "author");
              String text   = is.request.getParameter(intprefix + "text");
              String text_html = is.request.getParameter(intprefix + "text_html");
              String txtCs = is.request.getParameter(intprefix + "text_checksum");
              if (text_html != null && txtCs == null) {
                 // Add checksum
                 txtCs = TextInputMacro.createChecksum(text);
              }
              String note = is.request.getParameter(intprefix + "note");
              String birads = is.request.getParameter(intprefix + "birads");
              String typeid = is.request.getParameter(intprefix + "typeid");
              String statid = is.request.getParameter(intprefix + "statid");
              String normality = is.request.getParameter(intprefix + "normality");

              String orgStatid = is.request.getParameter(intprefix + "statid_orig");
              boolean isNew = "true".equals(is.request.getParameter(intprefix + "isNew"));

              // override...
              String recDate = null;
              String recTime = null;
              try {
                  // The record date is required: an empty set throws, which skips the time as
                  // well, so no override is stored.
                  Properties prp_in = makeProp(is, intprefix + "recdate_");
                  if (prp_in.size() == 0) {
                     throw new IMException();
                  }
                  recDate = IMType.getTypeFor("DA").convertInput(prp_in);
                  prp_in = makeProp(is, intprefix + "rectime_");
                  recTime = IMType.getTypeFor("TM").convertInput(prp_in);
                  // A four-character HHMM time gets seconds added, e.g. "0930" becomes "093000".
                  if (recTime.length() == 4) {
                     recTime += "00";
                  }
              }
              catch (IMException imex) {
              }

              // A missing status counts as 50; if parsing throws, the values not yet parsed stay
              // 0.
              int myS = 0;
              int orgS = 0;
              try {
                  myS  = (statid == null) ?    50 : Integer.parseInt(statid);
                  orgS = (orgStatid == null) ? 50 : Integer.parseInt(orgStatid);
              } catch (Throwable t) {
              }

              // Skip interpretations without changes.
              boolean dud = false;
              if (isNew) {
                 dud = myS <= 50 && (text == null || "".equals(text)) && !"REPORT".equals(typeid);
              }
              else {
                 dud = (text == null && orgS == myS);
              }
              if (!dud) {
                 if (sopiuid != null) {
                    prp.setProperty(pref + "SOPIUID", sopiuid);
                 }

                 if (author != null && !"".equals(author)) {
                    prp.setProperty(pref + "AUTHOR", author);
                 }

                 if (text != null) {
                    addAsFile(text, prp, pref + "TEXT_FILE", "repview_int" + i, ".txt", tmpdir);
                 }
                 if (text_html != null) {
                    addAsFile(text_html, prp, pref + "TEXT_HTML_FILE", "repview_int" + i, ".html", tmpdir);
                 }
                 if (note != null) {
                    // All note files share the same prefix, and createTempFile still gives each
                    // one a unique name.
                    addAsFile(note, prp, pref + "NOTE_FILE", "repview_int", ".note", tmpdir);
                 }
                 if (birads != null) {
                    prp.setProperty(pref + "BI_RADS", birads);
                 }
                 if (txtCs != null) {
                    prp.setProperty(pref + "TEXT_CHECKSUM", txtCs);
                 }

                 // Lowering a status, e.g. from original 100 to 50, asks for the backward
                 // confirmation.
                 if (myS < orgS) {
                    retcode |= CONFIRM_BACKWARD;
                 }
                 if (typeid != null) {
                    prp.setProperty(pref + "TYPEID", typeid);
                 }

                 if (statid != null) {
                    prp.setProperty(pref + "STATID", ((IMTypesi)IMType.getTypeFor("si")).getStatusFromPBStatus(statid));
                 }

                 if (normality != null && !"".equals(normality)) {
                    prp.setProperty(pref + "NORMALITY", normality);
                 }

                 // The approver and CONFIRM_APPROVE are set only when the status moves into
                 // APPROVED, not when it was already approved.
                 if ("APPROVED".equals(((IMTypesi)IMType.getTypeFor("si")).getStatusFromPBStatus(statid))
                       && !"APPROVED".equals(((IMTypesi)IMType.getTypeFor("si")).getStatusFromPBStatus(orgStatid))) {
                    String opn = null;
                    try {
                       opn = Helper.getUserName(is.regID);
                    } catch (Throwable t) {
                    }
                    if (opn != null) {
                       prp.setProperty(pref + "APPROVER", opn);
                    }
                    retcode |= CONFIRM_APPROVE;
                 }

                 // TIME and OVERRIDE_RECORDED are written only together with a DATE.
                 if (recDate != null) {
                    prp.setProperty(pref + "DATE", recDate);
                    if (recTime != null) {
                       prp.setProperty(pref + "TIME", recTime);
                    }
                    prp.setProperty(pref + "OVERRIDE_RECORDED", "true");
                 }
              }
         }
         if (is.regID != null) {
            prp.setProperty("USERID", is.regID);
         }
         return retcode;
      }

      /**
       * Removes the impression text file and each interpretation's text file; the count comes from
       * NUM_OF_INTERPRETATIONS, and an unparsable count removes only the impression file.
       */
      public static void deleteFilesFromSavePrp(Properties prp) {
         if (prp.getProperty("RESULTS_IMPRESSION_FILE") != null) {
             new File(prp.getProperty("RESULTS_IMPRESSION_FILE")).delete();
         }
         int interpNum = 0;
         try {
            interpNum = Integer.parseInt(prp.getProperty("NUM_OF_INTERPRETATIONS"));
         } catch (Throwable t) {}
         for (int i = 0; i < interpNum; i++) {
              if (prp.getProperty("INT" + i + "_TEXT_FILE") != null) {
                  new File(prp.getProperty("INT" + i + "_TEXT_FILE")).delete();
              }
         }
      }

      /**
       * Saves with the lock handling passed to putrep turned on.
       */
      public static String checkAndDoSave(IMSession is) {
         return checkAndDoSave(is, true);
      }

      /**
       * Returns null after a successful save, when there is nothing to do, when confirmation is
       * requested and when the submit is a duplicate; it returns an error text only when the save
       * failed. Requests confirmation by storing messageType and confirmType.
       */
      public static String checkAndDoSave(IMSession is, boolean doLock) {
         String message = null;
         String study = is.sessionVariables.getProperty("sourceStudy");
         String pstudy = is.sessionVariables.getProperty("proposedStudy");
         String pst = (pstudy == null) ? study : pstudy;

         // Another save of the same source study is in progress, so this one does nothing.
         if (checkedStudies.contains(study)) {
            return null;
         }
         checkedStudies.add(study); 

         DEBUG("checkAndDoSave: starting");

         boolean bReportRight  = "true".equals(is.sessionVariables.getProperty("bReportRight"));
         boolean wantSaved     = "Save".equals(is.request.getParameter("cOp"));
         boolean doConfirmed   = null != is.request.getParameter("cConfirm");
         if (wantSaved && bReportRight) {
            int confirmType = CONFIRM_NONE;
            try {
               // Creates properties from is.request. At the same time, investigates statusses
               // for. special cases...
               Properties prp = new Properties();
               confirmType = createSavePropertiesFromIS(is, prp);
               DEBUG("checkAndDoSave: #1");

               // A confirmation is needed but not yet given: the temp files go, and the
               // IMException leads to the catch below, which stores the message.
               if (confirmType != CONFIRM_NONE && ! doConfirmed) {
                  deleteFilesFromSavePrp(prp);
                  checkedStudies.remove(study); 
                  throw new IMException("Confirmation need");
               } else {
               DEBUG("checkAndDoSave: #2");
                   // A repeated cChangeID means this form was already submitted, so nothing is
                   // saved again.
                   if (!checkAndCreateFlagFile(is)) {
                      deleteFilesFromSavePrp(prp);
                      DEBUG("checkAndDoSave: returning null: ! checkAndCreateFlagFile(is)");
                      checkedStudies.remove(study); 
                      return null;
                   }
               DEBUG("checkAndDoSave: #3");
                   prp.setProperty("SILENT", "true");
                   // doLock is passed straight to Report.putrep; a false result becomes the error
                   // message below.
                   if (!Report.putrep(is, prp, doLock)) {
                       deleteFilesFromSavePrp(prp);
                       checkedStudies.remove(study); 
                       throw new Throwable("An error occurred while saving data");
                   } else {
                       DEBUG("checkAndDoSave: #4");
                       // pst is the proposed study when there is one, otherwise the source study.
                       if (!Report.isOurStudy(pst)) {
                            is.sessionVariables.setProperty("RemoteWarning", "true");
                       }
                       DEBUG("checkAndDoSave: #5");
                   }
                   deleteFilesFromSavePrp(prp);
               DEBUG("checkAndDoSave: #6");
               }
            }
            catch (IMException imex) {
               is.sessionVariables.setProperty("messageType", "Confirmation");
               is.sessionVariables.setProperty("confirmType", "" + confirmType);
               return null;
            }
            catch (Throwable t) {
                StringWriter swr = new StringWriter();
                t.printStackTrace(new PrintWriter(swr));
                DEBUG("checkAndDoSave:Throwable caught! " + t.getClass() + ": " + swr.toString());
                is.sessionVariables.setProperty("bEdit", "true");
                message = t.getMessage();
                if (null == message || "".equals(message)) {
                   message = "An error occurred while saving report.";
                }
                checkedStudies.remove(study);
                return message;
            }
            DEBUG("checkAndDoSave:SUCCESS!");
            checkedStudies.remove(study); 

            // After saving into a proposed study, the session switches to it, so urlParam and
            // later links use it and proposedStudy is dropped.
            if (pstudy != null) {
                  is.sessionVariables.setProperty("study", pstudy);
                  String back  = is.sessionVariables.getProperty("back");
                  is.sessionVariables.setProperty("urlParam", "cGr=" + pstudy + "&cBack=" + Helper.URLEncode(back) + "&");
                  is.sessionVariables.remove("proposedStudy");
            }
            return null;
         } else {
            DEBUG("checkAndDoSave: nothing to do:" + wantSaved + ", " + bReportRight);
            checkedStudies.remove(study); 
            return null;
         }
      }

      /**
       * Copies the int<num>_ text, statid, author and the converted record date and time into pr
       * under the lowercase keys parserep produces. Unlike the save path, an empty date set is not
       * rejected here.
       */
      public static void setIntPropertiesFromRequest(IMSession is, Properties pr, int num) {
         String intprefix = "int" + num + "_";

         String text  = is.request.getParameter(intprefix + "text");
         String statid = is.request.getParameter(intprefix + "statid");
         String author = is.request.getParameter(intprefix + "author");

         String recDate = null;
         String recTime = null;
         try {
             Properties prp_in = makeProp(is, intprefix + "recdate_");
             recDate = IMType.getTypeFor("DA").convertInput(prp_in);
             prp_in = makeProp(is, intprefix + "rectime_");
             recTime = IMType.getTypeFor("TM").convertInput(prp_in);
             if (recTime.length() == 4) {
                recTime += "00";
             }
        }
        catch (IMException imex) {}

         if (text != null) pr.setProperty("text", text);
         if (statid != null) pr.setProperty("statid", statid);
         if (author != null) pr.setProperty("author", author);
         if (recDate != null) {
            pr.setProperty("recdate", recDate);
         }
         if (recTime != null) {
            pr.setProperty("rectime", recTime);
         }
      }


      /**
       * Overlays the request's unsaved edits on a parsed report so the page shows them again.
       * Interpretations are matched by sopiuid; those without one go into exrp, where a later one
       * overwrites an earlier one.
       */
      public static void setPropertiesFromRequest(IMSession is, Properties repProp,
                                                  Vector<Properties> interp,
                                                  Properties exrp) {
         String status = is.request.getParameter("status");
         String impression = is.request.getParameter("impression");

         if (status != null) repProp.setProperty("status", status);
         if (impression != null) repProp.setProperty("impression", impression);

         int interpNum = interp.size();
         for (int i = 0; null != is.request.getParameter("int" + i + "_statid"); i++) {
              String intSop = is.request.getParameter("int" + i + "_sopiuid");
              if (intSop == null) {
                 setIntPropertiesFromRequest(is, exrp, i);
              }
              else {
                 for (int j = 0 ; j < interpNum; j++) {
                      Properties pr = interp.elementAt(j);
                      if (intSop.equals(pr.getProperty("sopiuid"))) {
                         setIntPropertiesFromRequest(is, pr, i);
                      }
                 }
              }
         }
      }

      /**
       * Prints the common hidden inputs without indent or cOp value.
       */
      public static void printCommonHidden(IMSession is) throws IOException {
         is.out.println(getCommonHidden(is, ""));
      }

      public static String getCommonHidden(IMSession is, String indent) {
         return getCommonHidden(is, indent, null);
      }

      /**
       * The lock ID comes from IMLock for the source study, or a new one is generated.
       * ParentSession and RefererHost are included only for parent sessions. cIMLockID and cGr are
       * written by the page's writeHidden script, with cGr taken from the session's study, not the
       * source study; cOp gets a value only when one is passed.
       */
      public static String getCommonHidden(IMSession is, String indent, String cOp) {
          String study = is.sessionVariables.getProperty("study");
          String sourceStudy = is.sessionVariables.getProperty("sourceStudy");
          String back = is.sessionVariables.getProperty("back");

          // IMLock.
          String lockID = IMLock.getLockIDFromIS(is, sourceStudy);
          if (lockID == null) {
             lockID = Lock.generateID();
          }

          StringBuilder text = new StringBuilder();

          if (is.isParentSession) {
             text.append(indent + "<INPUT type=\"hidden\" name=\"ParentSession\" value=\"" + Helper.htmlEncode(is.request.getParameter("ParentSession")) + "\">\n");
             String refhost = is.request.getParameter("RefererHost");
             if (refhost != null) {
             text.append(indent + "<INPUT type=\"hidden\" name=\"RefererHost\" value=\"" + Helper.htmlEncode(refhost) + "\">\n");
             }
          }
          text.append(indent + "<INPUT type=\"hidden\" name=\"cBack\" value=\"" + Helper.htmlEncode(back) + "\">\n");
          text.append(indent + "<INPUT type=\"hidden\" name=\"cOp\"" + (cOp != null ? " value=\"" + cOp + "\"" : "") + ">");
          text.append(indent + "<script language='javascript'>\n");
          text.append(indent + "  writeHidden('cIMLockID', '" + Helper.htmlEncode(lockID) + "');\n");
          text.append(indent + "  writeHidden('cGr', '" + Helper.htmlEncode(study) + "');\n");
          text.append(indent + "</script>\n");
          return text.toString();
      }

      /**
       * Echoes the common inputs, the resultsParams and every int<i>_ parameter so that the
       * confirm and break forms resubmit the whole edit. The underscore keeps prefix "int1_" from
       * matching "int10_" parameters.
       */
      public static void printHiddenParameters(IMSession is) throws IOException {
         printCommonHidden(is);
         String value;
         for (int i = 0; i < resultsParams.length; i++) {
              value = is.request.getParameter(resultsParams[i]);
              if (value != null) {
                  is.out.println("<INPUT type=\"hidden\" name=\"" + resultsParams[i] 
                    + "\" value=\"" + Helper.htmlEncode(value) + "\">");
              }
         }
         for (int i = 0; null != is.request.getParameter("int" + i + "_statid"); i++) {
              printHiddenParameters(is, "int" + i + "_");
         }
      }

      /**
       * A missing or unparsable confirmType counts as -1 and gives "". Value 1 gives the text that
       * names the Approve button, matching addConfirmButton. A value with both bits, e.g. 3, gives
       * the OK wording plus breaks before the backward warning.
       */
      public static String checkAndGetApproveMessage(IMSession is) {
         int confirmType = -1;
         try {
              confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
         } catch (Throwable e) {}
         if (confirmType == -1) {
            return "";
         } else if ((confirmType & CONFIRM_APPROVE) != CONFIRM_APPROVE) {
            return "";
         } else {
            if (confirmType == CONFIRM_APPROVE) {
               return "By setting the state to Final, you are officially<BR>"
                     + "approving the content of this report or addendum.<BR>"
                     + "Click Approve to finalize the respective section<BR>"
                     + "of this report.  Click Cancel to leave the report<BR>"
                     + "or addendum in the Preliminary state.";
            } else {
               return "By setting the state to Final, you are officially<BR>"
                     + "approving the content of this report or addendum.<BR>"
                     + "Click OK to finalize the respective section<BR>"
                     + "of this report.  Click Cancel to leave the report<BR>"
                     + "or addendum in the Preliminary state.<BR><BR>";
            }
         }
      }

      /**
       * Shown when bit 2 is set, i.e. for confirmType 2 or 3.
       */
      public static String checkAndGetSetBackwardMessage(IMSession is) {
         int confirmType = -1;
         try {
              confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
         } catch (Throwable e) {}
         if (confirmType == -1) {
            return "";
         } else if ((confirmType & CONFIRM_BACKWARD) != CONFIRM_BACKWARD) {
            return "";
         } else {
            return "<font color=\"#ff0000\">"
                  + "You are about to set the status of this report<BR>"
                  + "or addendum backward<BR>"
                  + "Click OK to set the status of the respective<BR>"
                  + "section of this report backward. Click Cancel to leave the status<BR>"
                  + "of the report or addendum in the current state."
                  + "</font>";
         }
      }

      // Adds the 'OK' and 'Cancel' button to the box.
      public static void addConfirmButton(MessageBox box, IMSession is) {
         // Only confirmType 1 labels the button Approve, and it resubmits as Approve only when cOp
         // was Approve, otherwise as Save. For 2 or 3 the label is OK and the operation Save; 3
         // keeps the "Save report" tooltip.
         int confirmType = -1;
         try {
              confirmType = Integer.parseInt(is.sessionVariables.getProperty("confirmType"));
         } catch (Throwable e) {}
         if (confirmType == -1) {
            return;
         }
         boolean wantApprove = "Approve".equals(is.request.getParameter("cOp"));
         String activeOp = "Save";

         String tooltip = "Save report";
         String buttonText = "OK";

         if (confirmType == CONFIRM_APPROVE) {
            activeOp = (wantApprove) ? "Approve" : "Save";
            tooltip = "Yes, approve";
            buttonText = "Approve";
         } else if (confirmType == CONFIRM_BACKWARD) {
            tooltip = "Yes, set status backward";
         }
         String op = "javascript:doSubmit(self.document.confirmForm,'" + activeOp + "');";

         box.addButton(new Button(op, buttonText, tooltip, true));
         op = "javascript:self.history.back();";
         box.addButton(new Button(op, "Cancel", "Cancel", true));
      }

      /**
       * Returns true whenever messageType is set, after writing any box and closing the page, so
       * the caller should render nothing more. Modified and Interrupted offer a link back to
       * urlName?urlParam. Break explains the lock and posts breakForm with cBreak=true, and
       * Confirmation posts confirmForm with cConfirm. An unknown messageType still closes the page
       * and returns true.
       */
      public static boolean checkAndPrintMessageWindow(IMSession is, Properties repProp) throws IOException {
         String messageType = is.sessionVariables.getProperty("messageType");
         if (null == messageType){
            return false;
         }
         JspWriter out = is.out;
         String urlName = is.sessionVariables.getProperty("urlName");
         String urlParam  = is.sessionVariables.getProperty("urlParam");
         boolean wantApprove = "Approve".equals(is.request.getParameter("cOp"));

         MessageBox box = null;
         if ("Modified".equals(messageType)) {
            box = new MessageBox("Modified","60%");
            box.setMessage("<H2><BR>The report has been modified on the owner server, and hasn't arrived yet." +
                    "<P>Try later, please.<BR><BR></H2>");
            box.addButton(new Button(urlName + "?" + urlParam, "Back","Back", true));
         } else if ("Interrupted".equals(messageType)) {
            box = new MessageBox("Lock unavailable","60%");
            box.setMessage("<H2><BR>Can't lock the study on the owner server.<P> Try later please.<BR><BR></H2>");
            box.addButton(new Button(urlName + "?" + urlParam, "Back","Back", true));
         } else if ("Break".equals(messageType)) {
             String iMLockOwner = repProp.getProperty("IMLockOwner");
             String age = repProp.getProperty("IMLockAge");
             // The owner is formatted through the "PN" type, or shown as "another user" when
             // repProp has no IMLockOwner.
             String owner = (null == iMLockOwner) ? "another user" : 
                 ((IMTypePN)IMType.getTypeFor("PN")).displayOrdinaryText(iMLockOwner);

             box = new MessageBox("Locked","60%");
             box.setMessage("<H2><BR>The study has been locked by " + 
                            owner + getLockAgeMessage(age) + "<P>Break the lock ?<BR><BR></H2>");

             // Breaking the lock resubmits as Approve or as Edit, depending on what was being
             // attempted.
             String op = "javascript:doSubmit(self.document.breakForm,'" + (wantApprove ? "Approve" : "Edit") + "');";
             box.addButton(new Button(op, "Break", "Break the lock", true));
             box.addButton(new Button(urlName + "?" + urlParam, "Cancel", "Cancel", true));

             out.println("<FORM action=\"" + urlName + "\" method=post name=\"breakForm\">");
             out.println("<INPUT type=\"hidden\" name=\"cBreak\" value=\"true\">");
             printHiddenParameters(is);
             out.println("</FORM>");
         } else if ("Confirmation".equals(messageType)) {
             box = new MessageBox("Confirmation", "60%");
             box.setMessage("<table border=0 cellpadding=0 cellspacing=0>"
                            +"<tr><td><h3>" + checkAndGetApproveMessage(is)
                            + checkAndGetSetBackwardMessage(is) + "</H3></td></tr></table>");
             addConfirmButton(box, is);

             out.println("<FORM action=\"" + urlName + "\" method=post name=\"confirmForm\">");
             out.println("<INPUT type=\"hidden\" name=\"cConfirm\" value=\"true\">");
             printHiddenParameters(is);
             // A fresh time-plus-counter ID for each rendering; checkAndCreateFlagFile lets only
             // the first submit carrying it go through.
             out.println("<INPUT type=\"hidden\" name=\"cChangeID\" value=\"" + System.currentTimeMillis() + "." + Helper.getCounter() + "\">");
             out.println("</FORM>");
         }

         if (box != null) {
            box.print(out);
         }

         out.println("</center></body></html>");
         return true;
      }

      /**
       * Only agents that start with the viewer prefix are checked; all others pass. A rejected
       * agent gets header IMLock=NORIGHT and a plain-text "text=<URL-encoded notice>" body; the +1
       * in the length covers the newline that println adds.
       */
      public static boolean checkUserAgent(IMSession is) throws IOException {
         String agent = is.request.getHeader("user-agent");
         if (agent != null && agent.startsWith("PracticeBuilder 1-2-3 Version")) {
             if (agent.compareTo(supportedViewer) < 0) {
                String msg = "\n\n" + 
                "     *******************************************************************************\n" +
                "      This version of the viewer is out of date and therefore cannot display a \n" + 
                "      report or save changes to the study.  Please download and install the \n" +
                "      latest viewer by clicking the Download Viewer tab on the worklist.\n" + 
                "     ******************************************************************************* \n";
                String text = "text=" + Helper.URLEncode(msg);
                is.response.setHeader("IMLock", "NORIGHT");
                is.response.setContentType("text/plain");
                is.response.setContentLength(text.length() + 1);
                is.out.println(text);
                return false;
             }
             else {
                return true;
             }
         }
         return true;
      }

      /**
       * Streams parserep output for the study to the response. "-e" is used when embedded_sound is
       * "true", "-w" otherwise. If no output file appears, PR_OK is returned with nothing written.
       * An empty file gives PR_ERROR with length 0, and an INVALID VERSION first line gives
       * PR_INVALID_VERSION with nothing written.
       */
      public static int parseReport(IMSession is, String study) throws IOException {
         JspWriter out = is.out;
         boolean hasSound = "true".equals(is.request.getParameter("embedded_sound"));

         String fname = IMEnvBase.getEnv("TMP") + "/getrep." +
                        System.currentTimeMillis() + "." + Helper.getCounter();
         String[] parserepCmd = {IMEnvBase.getEnv("SR_HOME") + "/parserep.sh", "-S", study,
                                         "-o", fname, (hasSound) ? "-e" : "-w"};
         Helper.runCommand(parserepCmd, null);
         File f = new File(fname);
         if (f.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(fname));
            String line = in.readLine();
            if (line == null) {
               is.response.setContentType("text/plain");
               is.response.setContentLength(0);
               return PR_ERROR;
            }
            else if (line.startsWith("INVALID VERSION")) {
               return PR_INVALID_VERSION;
            }
            is.response.setContentType("text/plain");
            // The length is the file size, and the content is written as read: the first line,
            // then the rest in 4096-character blocks.
            is.response.setContentLength((int)f.length());
            out.println(line);
            char[] chb = new char[4096];
            int count = 0;
            while (-1 != (count = in.read(chb))) {
                  out.write(chb,0,count);
            }
            f.delete();
         }
        return PR_OK;
      }

      /**
       * If IMAGE_DATA/<prefix>.<siuid> exists, it is moved under the same name into repdir, which
       * is created one level deep when missing; errors are ignored and the rename result is not
       * checked.
       */
      public static void moveOldReportToDicomData(String repdir, String siuid) {
          File repsubdir = new File(repdir);

          String name = IMEnvBase.getEnv("PBREPORT_SOPCLASSPREFIX") + "." + siuid;
          File report_old = new File(repsubdir, name);
          try {
              File report_new = new File(IMEnvBase.getEnv("IMAGE_DATA") + "/" + name);

              if (report_new.exists()) {
                 if (!repsubdir.exists()) {
                    // Create the report directory if necessary.
                    repsubdir.mkdir();
                 }
                 report_new.renameTo(report_old);
              }
          }
          catch (Throwable t) {}
      }

      /**
       * Turns a lock age in milliseconds into text. Below 60000 ms seconds are shown: 45000 gives
       * "45 second(s)". Otherwise the minutes split into minutes, hours and days (the initializer
       * runs left to right), and non-zero units are listed from the largest down, with " and "
       * after the second-to-last one. For example, 3780000 ms is 63 minutes, giving {3, 1, 0} and
       * " 1 hour(s) and  3 minute(s) ". Zero or an unparsable age gives "".
       */
      public static String getLockAge(String age) {
         String lockAge = "";
         try {
            long sAge = Long.parseLong(age);
            if (sAge == 0) {throw new Throwable();}
            if (sAge >= 60000) {
               long rest = sAge/60000;
               long[] divide = {rest%60, (rest/=60)%24, rest/24};
               String[] units = {"minute(s)", "hour(s)", "day(s)"};
               int k = 0;
               for (int i = 0; i < divide.length; i++) {
                    k += (divide[i] > 0) ? 1 : 0;
               }
               int endEdge = 2;
               for (int i = divide.length - 1; i >= 0; i--) {
                    if (divide[i] > 0) {
                       lockAge += " " + divide[i] + " " + units[i]  + ((k-- == endEdge) ? " and " : " ");
                    }
               }
            }
            else {
               lockAge = ""+sAge/1000 + " second(s)";
            }
         }
         catch (Throwable t) {
            lockAge = "";
         }
         return lockAge;
      }
      /**
       * Adds "<br>for " in front of a non-empty age so it reads as a continuation of the lock
       * message.
       */
      public static String getLockAgeMessage(String age) {
          age = getLockAge(age);
          if (null != age && !"".equals(age)) {
             age = "<br>for " + age;
          }
          return age;
      }

      /**
       * Compares the LastModifiedDateTime strings in string order and is true when repProp's value
       * sorts after the current one; a missing value ("") never does.
       */
      public static boolean hasNewerReport(Properties repProp, String study) {
          if (repProp == null) {
             return false;
          }
          if (repProp.getProperty("LastModifiedDateTime", "")
                          .compareTo(Report.getLastModified(study)) > 0) {
              return true;
          }
          return false;
      }

      /**
       * cBreak selects the Break mode of Report.getReportModified, otherwise Lock mode. If repProp
       * reports IMLock OK with an ID, the method waits in 50 ms steps while a newer report is
       * pending, up to waitInterval ms (1000 allows 20 waits). If a newer report is still pending,
       * it unlocks and returns Modified. Without the lock it returns Interrupted or Break, and
       * null means the caller may proceed.
       */
      public static String checkReportLock(IMSession is, String study, Properties repProp, int waitInterval) {
         boolean doBreak    = "true".equals(is.request.getParameter("cBreak"));

	 String messageType = null;
         Properties currProp = null;
         if (doBreak) {
             currProp = Report.getReportModified(is, study, "Break", repProp);
         }
         else {
             currProp = Report.getReportModified(is, study, "Lock", repProp);
         }

         if ("OK".equals(repProp.getProperty("IMLock")) && null != repProp.getProperty("IMLockID")) {
            int timeCount = 0;
            if (currProp != null) {
                while (hasNewerReport(currProp, study)
                         && timeCount < waitInterval) {
                      try {
                         Thread.sleep(50);
                      }
                      catch (InterruptedException ie) {}
                      timeCount += 50;
                }

                if (hasNewerReport(currProp, study)) {
	           IMLock.lockStudy(is, study, "Unlock", new Properties());
                   messageType = "Modified";
                }
            }
         }
         else {
            String interrupted = repProp.getProperty("IM_INTERRUPTED");
            messageType = ("true".equals(interrupted)) ? "Interrupted" : "Break";
         }
         return messageType;
      }

      /**
       * Joins the study and object tables on the study key and its MINSOPIUID, copies the first
       * row's non-null columns by column name, and fills in defaults; after an SQL error only the
       * defaults are present.
       */
      public static Properties getDBProperties(String dir) {
         Properties inProp = new Properties();
         String query = "select * from " + IMEnvBase.getEnv("STUDYTBL") + " as s, "
                           +  IMEnvBase.getEnv("OBJECTTBL")
                           + " as o where s.STYIUID=? and "
                           + "s.STYIUID=o.STYIUID and s.MINSOPIUID=o.SOPIUID";
         try {
            PreparedStatement ps = IMEnv.getDB().prepareStatement(query);
            try {
               ps.setString(1, dir);
               ResultSet rs = ps.executeQuery();
               ResultSetMetaData rsmd = rs.getMetaData();
               int columnCount = rsmd.getColumnCount();
               // Should be only one row
               if (rs.next()) {
                  for (int i = 1; i <= columnCount; i++) {
                       String columName = rsmd.getColumnName(i);
                       String columVal  = rs.getString(i);
                       if (columName != null && columVal != null) {
                          inProp.setProperty(columName, columVal);
                       }
                  }
               }
               rs.close();
            } finally {
               ps.close();
            }
         }
         catch (SQLException sqle) {
         }
         if (inProp.getProperty("NAMEOFPHREAD") == null) {
             inProp.setProperty("NAMEOFPHREAD","");
         }
         // NOOFFRAMES defaults to "1" when it is missing or holds "----".
         if (inProp.getProperty("NOOFFRAMES", "----").equals("----")) {
            inProp.setProperty("NOOFFRAMES", "1");
         }

         if (inProp.getProperty("MAINST") == null) {
            inProp.setProperty("MAINST", "0");
         }
         return inProp;
      }

      //prints all key/value pairs from the request that start with prefix as hidden parameters
      public static void printHiddenParameters(IMSession is, String prefix) throws IOException {
         // Every parameter that starts with prefix is written as a hidden input with its value
         // HTML-encoded; for example, prefix "int0_" copies int0_text and int0_statid.
         Enumeration<String> parameterNames = is.request.getParameterNames();
         while (parameterNames.hasMoreElements()) {
            String name = parameterNames.nextElement();
            if (name.startsWith(prefix)) {
               String value = is.request.getParameter(name);
               is.out.println("<INPUT type=\"hidden\" name=\"" + name + "\" value=\"" + Helper.htmlEncode(value) + "\">");
            }
         }
      }
}
