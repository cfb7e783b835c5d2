/*
 * Tests ReportToolbox and Report.putrep against the database and the study folders. makeStudies
 * inserts four studies and two users and creates each study's data folder; removeStudies deletes
 * those rows, the folders, the lock folder and the system record again. Most steps open a report
 * page with open, which builds a Page and runs initSession to fill the session variables, and then
 * call the toolbox as the JSP would; putrep writes reports the way the viewer does. Saved reports
 * are checked by reading the PbR file in the study's data folder. State passes between steps only
 * through these files, the lock files and the tables, so the order of calls within a test matters.
 */
package mellevex.jsputil;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.MultipartRequest;
import mellevex.util.Report;
import mellevex.util.RepositoryHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The report page and the viewer's report calls, on studies 7.7.1 (2 images), 7.7.2 (proposed: 7.7.3), 7.7.4 */
public class ReportToolboxTest
{
  /**
   * The folder for temporary files; the text and sound files handed to putrep are created here.
   */
  private static final String TMP = IMEnvBase.getEnv("TMP");

  @Before
  public void makeStudies() throws Exception
  {
    // replace into overwrites rows with the same key, so setup still works if rows remain. 7.7.2
    // names 7.7.3 as its proposed study, and 7.7.1 has two images.
    sql("replace into Dcstudy (STYIUID,PSTYIUID,NUMOFIMG) values ('7.7.1',NULL,2),('7.7.2','7.7.3',1),('7.7.3',NULL,0),('7.7.4',NULL,0)",
        "replace into Access (ID,NAME) values ('rita','Reed^Rita'),('vic','Vance^Vic')");
    // mkdirs on .info also creates the study's data folder, which the report files and
    // storestate.rec go into.
    for (int i=1; i<=4; i++)
      new File(dir("7.7."+i),".info").mkdirs();
  }

  @After
  public void removeStudies() throws Exception
  {
    // Reports, objects and study rows of all four 7.7 studies are removed, so the next test starts
    // with no saved report.
    sql("delete from Dcstudy where STYIUID like '7.7.%'", "delete from Dcreport where STYIUID like '7.7.%'",
        "delete from Dcobject where STYIUID like '7.7.%'", "delete from Access where ID in ('rita','vic')");
    // Each study may have data, cache and processed folders; initSession creates the cache folder
    // of a shortcut's source study.
    for (int i=1; i<=4; i++)
      for (int kind : new int[] { RepositoryHandler.DATA, RepositoryHandler.CACHE, RepositoryHandler.PROCESSED })
        Helper.removeDirectoryRecursively(RepositoryHandler.getLocation(kind,"7.7."+i));
    // Lock files such as study.7.7.1 are removed, so no lock carries over into another test.
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("VAR")+"/lock",true);
    // Removes the system record that the lock-timeout step writes.
    Page.remove(Page.conf("system.rec"));
  }

  /**
   * Runs the statements in order on one statement of the shared database connection.
   */
  private static void sql(String... parStatements) throws Exception
  {
    Statement st = IMEnv.getDB().createStatement();
    for (String s : parStatements)
      st.executeUpdate(s);
    st.close();
  }

  private static String dir(String parStudy)
  {
    return RepositoryHandler.getLocation(RepositoryHandler.DATA,parStudy);
  }

  /**
   * The saved report of a study; the tests expect null while none has been written.
   */
  private static String report(String parStudy)
  {
    return Helper.readTextFile(dir(parStudy)+"/PbR."+parStudy);
  }

  /** the report page of a user (his login session: his name) after initSession */
  private static Page open(String parUser, String parRights, String... parParams)
  {
    // The rights letters decide which of the report, approve and admin rights the session gets.
    Page page = new Page(parRights,parParams);
    // Page sets admin as the user, so the report user replaces it before initSession reads it.
    page.session.regID = parUser;
    // The sessionid cookie is the user's name, so each user's pages carry a session ID of their
    // own.
    page.session.COOKIE = new Properties();
    page.session.COOKIE.setProperty("sessionid",parUser);
    // initSession reads the request parameters and fills sessionVariables, which var reads back.
    ReportToolbox.initSession(page.session);
    return page;
  }

  private static String var(Page parPage, String parName)
  {
    return parPage.session.sessionVariables.getProperty(parName);
  }

  /** putrep as the viewer's page calls it */
  private static boolean putrep(String parUser, String... parKeys)
  {
    // Keys come in pairs; an odd last key is dropped.
    Properties prp = new Properties();
    for (int i=0; i+1<parKeys.length; i+=2)
      prp.setProperty(parKeys[i],parKeys[i+1]);
    return Report.putrep(open(parUser,"R").session,prp,true);
  }

  private static void twoInterpretations(String parStudy)
  {
    // Two interpretations: 9.1 is recorded as a report and 9.2 is created, for the save and
    // approve steps to change.
    assertTrue(putrep("rita","STUDY",parStudy,"SILENT","true","NUM_OF_INTERPRETATIONS","2","INT0_SOPIUID","9.1",
                      "INT0_TYPEID","REPORT","INT0_STATID","RECORDED","INT1_SOPIUID","9.2","INT1_STATID","CREATED"));
  }

  // rights by letter and DontEdit, the shortcut's source study, the proposed study, images
  @Test
  public void setsUpTheSessionByRightsShortcutAndProposal() throws Exception
  {
    // A storestate record that names 7.7.1 as the source makes 7.7.4 a shortcut, so initSession
    // works on 7.7.1.
    Helper.writeTextFile(dir("7.7.4")+"/.info/storestate.rec","SourceStudy=\"7.7.1\"\n");
    // cOp Edit turns bEdit on. cOp is left out of urlParam, while cGr and cBack are kept, with
    // cBack URL-encoded.
    Page page = open("rita","R","cGr","7.7.4","cOp","Edit","cBack","/wl.jsp");
    assertEquals("7.7.1",var(page,"sourceStudy"));
    assertEquals("cGr=7.7.4&cBack=%2Fwl.jsp&",var(page,"urlParam"));
    // R alone gives the report and approve rights, but not admin.
    assertEquals("true true false true",var(page,"bReportRight")+" "+var(page,"bApproveRight")+" "
                 +var(page,"bAdminRight")+" "+var(page,"bEdit"));
    // Opening the shortcut creates the source study's cache folder.
    assertTrue(new File(RepositoryHandler.getLocation(RepositoryHandler.CACHE,"7.7.1")).isDirectory());

    // T and A give the report and admin rights but not approve; without cOp Edit, bEdit is false.
    page = open("vic","TA","cGr","7.7.2");
    assertEquals("true false true false",var(page,"bReportRight")+" "+var(page,"bApproveRight")+" "
                 +var(page,"bAdminRight")+" "+var(page,"bEdit"));
    // The PSTYIUID of 7.7.2 is offered as proposedStudy, and its NUMOFIMG of 1 makes HasImages
    // true.
    assertEquals("7.7.3",var(page,"proposedStudy"));
    assertEquals("true",var(page,"HasImages"));

    // DontEdit yes takes every right away, whatever letters the user has.
    Helper.writeTextFile(dir("7.7.1")+"/.info/storestate.rec","DontEdit=\"yes\"\n");
    page = open("rita","RGA","cGr","7.7.1");
    assertEquals("false false false",var(page,"bReportRight")+" "+var(page,"bApproveRight")+" "+var(page,"bAdminRight"));
    // A page without cGr fails initSession.
    assertFalse(ReportToolbox.initSession(new Page("R").session));
  }

  // the report read into the page's properties, and streamed to the viewer (with or without sound)
  @Test
  public void readsTheReportAndStreamsItToTheViewer() throws Exception
  {
    // The sound file holds only the text RIFF, so the decoded stream can be compared as a string.
    File sound = File.createTempFile("dict",".snd",new File(TMP));
    Helper.writeTextFile(sound.getPath(),"RIFF");
    // Impression and text go in as files, with their paths as the values.
    assertTrue(putrep("rita","STUDY","7.7.1","SILENT","true","RESULTS_IMPRESSION_FILE",write("No acute findings."),
                      "NUM_OF_INTERPRETATIONS","1","INT0_TYPEID","REPORT","INT0_STATID","RECORDED",
                      "INT0_TEXT_FILE",write("Lungs = clear & dry"),"INT0_SOUND_FILE",sound.getPath()));
    // The source sound is deleted before any reading, so the sound streamed later must come from
    // the saved report.
    sound.delete();
    Page page = open("rita","R","cGr","7.7.1");
    Properties repProp = new Properties();
    Vector<Properties> interp = new Vector<Properties>();
    // This form of parseReport fills repProp and the interpretations; the last vector is not
    // checked here.
    assertEquals(ReportToolbox.PR_OK,ReportToolbox.parseReport(page.session,repProp,interp,new Vector<Properties>()));
    assertEquals("No acute findings.",repProp.getProperty("impression"));
    assertEquals(1,interp.size());
    assertEquals("Lungs = clear & dry",interp.get(0).getProperty("text"));
    assertEquals("RECORDED 0 rita",interp.get(0).getProperty("statid")+" "+interp.get(0).getProperty("InterpretationNum")
                 +" "+repProp.getProperty("LastModifiedBy"));
    // Reading into properties gives the text but no sound.
    assertNull(interp.get(0).getProperty("sound"));

    // There is no cGr here: the study is passed to parseReport directly, and embedded_sound asks
    // for the sound in the stream.
    page = open("rita","R","embedded_sound","true");
    assertEquals(ReportToolbox.PR_OK,ReportToolbox.parseReport(page.session,"7.7.1"));
    MockHttpServletResponse response = (MockHttpServletResponse) page.session.response;
    assertEquals("text/plain",response.getContentType());
    // The content length set on the response equals the length of what was written.
    assertEquals(page.html.toString().length(),response.getContentLength());
    String sent = page.html.toString();
    // The stream is key=value lines with URL-encoded values: '=' becomes %3D, '&' becomes %26 and
    // a space becomes %20.
    assertTrue(sent,sent.startsWith("LastModifiedBy=rita\n") && sent.contains("\nint0_text=Lungs%20%3D%20clear%20%26%20dry\n"));
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();
    // The regex keeps only the int0_sound value, which is URL-decoded and then decoded into bytes.
    Report.decodeSound(Helper.URLDecode(sent.replaceAll("(?s).*int0_sound=(\\S*).*","$1")),decoded);
    assertEquals("RIFF",decoded.toString());

    // a report of another version is neither read nor changed
    Helper.writeTextFile(dir("7.7.1")+"/PbR.7.7.1","version=2\nnumofinterpretations=0\n");
    // A version 2 report is refused both when streaming and when reading into properties.
    assertEquals(ReportToolbox.PR_INVALID_VERSION,ReportToolbox.parseReport(open("rita","R").session,"7.7.1"));
    assertEquals(ReportToolbox.PR_INVALID_VERSION,
                 ReportToolbox.parseReport(open("rita","R","cGr","7.7.1").session,repProp,interp,interp));
    // putrep also refuses to write over such a report.
    assertFalse(putrep("rita","STUDY","7.7.1","SILENT","true","STATUS","100"));
  }

  /**
   * Writes the text to a temp file deleted at exit and returns its path, for the *_FILE keys.
   */
  private static String write(String parText) throws Exception
  {
    File file = File.createTempFile("test",".txt",new File(TMP));
    file.deleteOnExit();
    Helper.writeTextFile(file.getPath(),parText);
    return file.getPath();
  }

  // a save from the web form; approving asks first, and only the confirmed save moves the report
  // to the proposed study (the confirmation no longer falls through to the success tail)
  @Test
  public void savesFromTheWebFormAfterConfirmation() throws Exception
  {
    twoInterpretations("7.7.2");
    // statid 100 against an original of 80 makes this save an approval; cChangeID is unique per
    // run, so the save is not taken as a repeat.
    String[] form = { "cGr","7.7.2","cOp","Save","cChangeID","c"+System.nanoTime(),"int0_sopiuid","9.1","int0_typeid","REPORT",
                      "int0_statid","100","int0_statid_orig","80","int0_text","Clear.","int0_text_html","<p>Clear.</p>" };
    Page page = open("rita","RG",form);
    // Without cConfirm the save stops at a confirmation: it returns null with no error, sets
    // messageType, and writes nothing to 7.7.3.
    assertNull(ReportToolbox.checkAndDoSave(page.session));
    assertEquals("Confirmation 1",var(page,"messageType")+" "+var(page,"confirmType"));
    assertEquals("7.7.2 7.7.3",var(page,"study")+" "+var(page,"proposedStudy"));
    assertNull(report("7.7.3"));

    // The same form plus cConfirm true.
    String[] confirmed = java.util.Arrays.copyOf(form,form.length+2);
    confirmed[form.length] = "cConfirm";
    confirmed[form.length+1] = "true";
    page = open("rita","RG",confirmed);
    assertNull(ReportToolbox.checkAndDoSave(page.session));
    // After the move the page's study is 7.7.3 and no proposed study remains.
    assertEquals("7.7.3",var(page,"study"));
    assertNull(var(page,"proposedStudy"));
    String stored = report("7.7.3");
    // The posted status 100 is stored as APPROVED, and the untouched second interpretation is
    // kept.
    assertTrue(stored,stored.contains("int0_statid=APPROVED\nint0_text=Clear.\n") && stored.contains("int1_sopiuid=9.2\n"));
    // A checksum of the text is stored with it, URL-encoded.
    assertTrue(stored.contains("int0_text_checksum="+Helper.URLEncode(mellevex.layout.macro.input.TextInputMacro.createChecksum("Clear."))));
    // The approver is the user's name from Access, with '^' encoded as %5E.
    assertTrue(stored.contains("int0_approver=Reed%5ERita\n"));
    assertNull(report("7.7.2"));
    assertEquals("Final",ReportToolbox.getState("9.1"));

    // the same change posted again is not saved again
    page = open("rita","RG",confirmed);
    // The row is set back by hand, so if the save ran again the state would return to Final.
    sql("update Dcreport set ISTATUS='RECORDED' where INTSOPIUID='9.1'");
    assertNull(ReportToolbox.checkAndDoSave(page.session));
    // The state is still Preliminary, so the repeated change ID was not saved.
    assertEquals("Preliminary",ReportToolbox.getState("9.1"));

    // so neither is a change whose ID has a folder part: its flag is kept in the temp folder
    String id = "f"+System.nanoTime();
    // A change ID with a folder part; its flag file is found in TMP under the part after the
    // slash.
    String[] save = { "cGr","7.7.1","cOp","Save","cChangeID","form/"+id,"int0_statid","80","int0_text","First." };
    assertNull(ReportToolbox.checkAndDoSave(open("rita","R",save).session));
    // Same change ID, new text.
    save[save.length-1] = "Second.";
    assertNull(ReportToolbox.checkAndDoSave(open("rita","R",save).session));
    assertTrue(report("7.7.1").contains("int0_text=First.\n"));
    // delete returns true only if the flag file was there, which shows where it was kept.
    assertTrue(new File(TMP,id).delete());
  }

  // the record date and time typed into the form (m/d/Y, hh:mm) override the date recorded
  @Test
  public void savesTheRecordDateTyped() throws Exception
  {
    // The date is typed as m/d/Y and the time as hh:mm with a one-digit hour.
    Page page = open("rita","R","cGr","7.7.1","cOp","Save","cChangeID","d"+System.nanoTime(),"int0_statid","80","int0_text","Clear.",
                     "int0_recdate_t","12/01/2026","int0_rectime_t","9:05");
    assertNull(ReportToolbox.checkAndDoSave(page.session));
    // Stored as YYYYMMDD and hhmmss: 12/01/2026 gives 20261201, and 9:05 gives 090500.
    assertTrue(report("7.7.1"),report("7.7.1").contains("int0_recdate=20261201\nint0_rectime=090500\n"));

    // the form's values put into the report read: a date without its parts keeps the one there
    Properties interp = new Properties();
    interp.setProperty("recdate","20260101");
    // Only text is posted, so recdate keeps 20260101.
    ReportToolbox.setIntPropertiesFromRequest(open("rita","R","int0_text","x").session,interp,0);
    assertEquals("x 20260101",interp.getProperty("text")+" "+interp.getProperty("recdate"));
    // 2/3/2026 is read month first, giving 20260203, and a time with seconds, 23:59:59, gives
    // 235959.
    ReportToolbox.setIntPropertiesFromRequest(open("rita","R","int0_recdate_t","2/3/2026","int0_rectime_t","23:59:59").session,interp,0);
    assertEquals("20260203 235959",interp.getProperty("recdate")+" "+interp.getProperty("rectime"));
  }

  // setting a status back asks too; without the report right nothing is saved
  @Test
  public void confirmationTypesAndRights() throws Exception
  {
    // Interpretation 0 goes from 80 back to 50, interpretation 1 is new, and interpretation 2 is
    // set to 100, an approval.
    Page page = open("rita","R","cGr","7.7.1","int0_sopiuid","9.1","int0_statid","50","int0_statid_orig","80",
                     "int1_isNew","true","int1_statid","50","int2_statid","100");
    Properties prp = new Properties();
    // Both confirmation flags come back ORed into one int.
    assertEquals(ReportToolbox.CONFIRM_BACKWARD|ReportToolbox.CONFIRM_APPROVE,ReportToolbox.createSavePropertiesFromIS(page.session,prp));
    // 50 maps to CREATED and 100 to APPROVED; the new interpretation 1 gets no INT1_STATID, and
    // USERID is the session's user.
    assertEquals("CREATED null APPROVED rita",prp.getProperty("INT0_STATID")+" "+prp.getProperty("INT1_STATID")+" "
                 +prp.getProperty("INT2_STATID")+" "+prp.getProperty("USERID"));
    // Deletes the temp files the call created for the properties.
    ReportToolbox.deleteFilesFromSavePrp(prp);

    // G alone gives no report right, so the save returns null but writes nothing.
    page = open("vic","G","cGr","7.7.1","cOp","Save","cChangeID","x"+System.nanoTime(),"int0_statid","80","int0_text","x");
    assertNull(ReportToolbox.checkAndDoSave(page.session));
    assertNull(report("7.7.1"));
  }

  // the viewer's multipart upload (text as a file part, its form content mapped by sopiuid) saved
  @Test
  public void savesTheViewersMultipartUpload() throws Exception
  {
    twoInterpretations("7.7.1");
    MultipartRequest body = new MultipartRequest();
    body.addParam("study","7.7.1",MultipartRequest.FIELD);
    body.addParam("status","100",MultipartRequest.FIELD);
    body.addParam("int0_typeid","AMENDMENT",MultipartRequest.FIELD);
    body.addParam("int0_sopiuid","9.2",MultipartRequest.FIELD);
    // The text goes as a file part, and its contents become the interpretation text.
    body.addParam("int0_text",write("Addendum: effusion."),MultipartRequest.FILE);
    // The form content is keyed int0 but carries sopiuid 9.2, so it joins the interpretation with
    // that sopiuid, which is int1 in the saved report.
    body.addParam("reportformcontent","int0_sopiuid=9.2&int0_statid=RECORDED&int0_note=see%20CT",MultipartRequest.FIELD);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    body.writeTo(bytes);
    // The multipart body is set as the request content by hand, as a viewer posts it.
    Page page = open("vic","R");
    page.request.setContent(bytes.toByteArray());
    page.request.setContentType(body.getContentType());
    page.request.addHeader("viewsessionid","v1");

    MultipartRequest upload = new MultipartRequest(page.request);
    assertTrue(upload.isMultiPart());
    // Passing vic makes the author the Access name Vance^Vic; NUM_OF_INTERPRETATIONS counts the
    // one posted interpretation.
    Properties prp = ReportToolbox.createPrpFromParams(page.session,upload,page.request,"vic");
    assertEquals("7.7.1 1 RECORDED Vance^Vic",prp.getProperty("STUDY")+" "+prp.getProperty("NUM_OF_INTERPRETATIONS")+" "
                 +prp.getProperty("INT0_STATID")+" "+prp.getProperty("INT0_AUTHOR"));
    assertTrue(Report.putrep(page.session,prp,true));
    // putrep answers with a text= line that the viewer reads.
    assertEquals("text=The%20report%20has%20been%20saved.",page.html.toString().trim());
    String stored = report("7.7.1");
    // The note and status from the form content land on int1 (9.2), and a record date follows the
    // note.
    assertTrue(stored,stored.contains("int1_note=see%20CT\nint1_recdate=") && stored.contains("int1_statid=RECORDED\nint1_text=Addendum%3A%20effusion.\n"));
    // 9.1 stays as it was, and the posted status 100 is stored as given.
    assertTrue(stored.contains("int0_sopiuid=9.1\nint0_statid=RECORDED\n") && stored.contains("status=100\n"));
  }

  // a viewer posting without multipart: text and sound (base64) as parameters, kept as temp files
  @Test
  public void takesTheViewersPlainPost() throws Exception
  {
    // int0_sound carries the sound bytes as base64.
    Page page = open("vic","R","study","7.7.1","int0_typeid","REPORT","int0_text","Clear.","int0_sound","UklGRg==");
    MultipartRequest request = new MultipartRequest(page.request);
    assertFalse(request.isMultiPart());
    // A null user leaves INT0_AUTHOR unset.
    Properties prp = ReportToolbox.createPrpFromParams(page.session,request,page.request,null);
    assertEquals("Clear.",Helper.readTextFile(prp.getProperty("INT0_TEXT_FILE")));
    assertEquals("RIFF",Helper.readTextFile(prp.getProperty("INT0_SOUND_FILE")));
    assertNull(prp.getProperty("INT0_AUTHOR"));
    // The temp files belong to the caller, which deletes them.
    new File(prp.getProperty("INT0_TEXT_FILE")).delete();
    new File(prp.getProperty("INT0_SOUND_FILE")).delete();
  }

  // approving asks, then approves with the approver and frees the lock; correcting sets it back
  @Test
  public void approvesAndCorrects() throws Exception
  {
    twoInterpretations("7.7.1");
    // Approves 9.2 as an amendment; statid 50 is the posted state.
    String[] approve = { "cGr","7.7.1","cOp","Approve","int0_sopiuid","9.2","int0_typeid","AMENDMENT","int0_statid","50" };
    Page page = open("rita","G",approve);
    Properties repProp = new Properties();
    // The first call asks instead of approving: it returns true, sets a type 1 confirmation and
    // takes the lock.
    assertTrue(ReportToolbox.checkAndDoApprove(page.session,repProp,0));
    assertEquals("Confirmation 1 OK",var(page,"messageType")+" "+var(page,"confirmType")+" "+repProp.getProperty("IMLock"));
    // The confirmed request adds six values: cConfirm, a fresh change ID, and the lock ID from the
    // first call.
    String[] confirm = java.util.Arrays.copyOf(approve,approve.length+6);
    System.arraycopy(new String[] { "cConfirm","true","cChangeID","a"+System.nanoTime(),"cIMLockID",repProp.getProperty("IMLockID") },
                     0,confirm,approve.length,6);
    // The confirmed approval returns false, while the state becomes Final.
    assertFalse(ReportToolbox.checkAndDoApprove(open("rita","G",confirm).session,new Properties(),0));
    assertEquals("Final",ReportToolbox.getState("9.2"));
    // 9.2 is the second interpretation, so the approver goes on int1.
    assertTrue(report("7.7.1").contains("int1_approver=Reed%5ERita\n"));
    // The approval frees the study's lock file.
    assertFalse(new File(IMEnvBase.getEnv("VAR")+"/lock/study.7.7.1").exists());

    // Correcting sets the approved amendment back to Preliminary.
    assertTrue(ReportToolbox.doCorrect(open("rita","G").session,"7.7.1","9.2","AMENDMENT",true));
    assertEquals("Preliminary",ReportToolbox.getState("9.2"));
    // without the approve right nothing happens
    assertFalse(ReportToolbox.checkAndDoApprove(open("vic","T",approve).session,new Properties(),0));
  }

  // a second user sees the lock with its owner and age, breaks it; the first can't save then;
  // a study of another server can't be locked; an expired lock is free
  @Test
  public void locksShowOwnerAgeAndBreakOrAreInterrupted() throws Exception
  {
    Properties vicProp = new Properties();
    // vic takes the lock: null means the study was free, and IMLockID holds the lock taken.
    assertNull(ReportToolbox.checkReportLock(open("vic","R","cGr","7.7.1").session,vicProp,0));
    String vicLock = vicProp.getProperty("IMLockID");
    Page page = open("rita","R","cGr","7.7.1","cOp","Edit");
    Properties repProp = new Properties();
    // rita, opening to edit, finds vic's lock and gets Break, with the owner and the lock ID in
    // repProp.
    assertEquals("Break",ReportToolbox.checkReportLock(page.session,repProp,0));
    assertEquals("Vance^Vic "+vicLock,repProp.getProperty("IMLockOwner")+" "+repProp.getProperty("IMLockID"));
    // The message type is set by hand before printing the window.
    page.session.sessionVariables.setProperty("messageType","Break");
    assertTrue(ReportToolbox.checkAndPrintMessageWindow(page.session,repProp));
    // The owner's name Vance^Vic is shown as first name then last name.
    assertTrue(page.html.toString(),page.html.toString().contains("locked by Vic Vance<br>for "));
    assertTrue(page.html.toString().contains("name=\"cBreak\" value=\"true\""));

    // cBreak true takes the lock over from vic.
    assertNull(ReportToolbox.checkReportLock(open("rita","R","cGr","7.7.1","cBreak","true").session,new Properties(),0));
    Page vic = open("vic","R","cGr","7.7.1","cOp","Save","cIMLockID",vicLock,"cChangeID","v"+System.nanoTime(),
                    "int0_statid","80","int0_text","mine");
    // vic's save with his old lock ID now fails.
    assertEquals("An error occurred while saving data",ReportToolbox.checkAndDoSave(vic.session));

    // A study owned by another device can't be locked: the check gives Interrupted and sets
    // IM_INTERRUPTED.
    Helper.writeTextFile(dir("7.7.2")+"/.info/storestate.rec","OwnerDevice=\"HQ\"\n");
    repProp = new Properties();
    assertEquals("Interrupted",ReportToolbox.checkReportLock(open("rita","R","cGr","7.7.2").session,repProp,0));
    assertEquals("true",repProp.getProperty("IM_INTERRUPTED"));

    // The lock timeout is set to 1, and the lock's TIME to 1, so the existing lock counts as
    // expired.
    Helper.writeTextFile(Page.conf("system.rec"),"SYSTEM_LOCK_TIMEOUT=\"1\"\n");
    String lockFile = IMEnvBase.getEnv("VAR")+"/lock/study.7.7.1";
    Helper.writeTextFile(lockFile,Helper.readTextFile(lockFile).replaceAll("TIME=\"\\d+","TIME=\"1"));
    // vic gets the lock although rita still holds it.
    assertNull(ReportToolbox.checkReportLock(open("vic","R","cGr","7.7.1").session,new Properties(),0));
  }

  // the lock's age as the message says it
  @Test
  public void lockAge()
  {
    // 7500000 ms is 2 hours and 5 minutes; single-digit numbers get a leading space.
    assertEquals(" 2 hour(s) and  5 minute(s) ",ReportToolbox.getLockAge("7500000"));
    // 86580000 ms is 1 day and 3 minutes; the zero hours are left out.
    assertEquals(" 1 day(s) and  3 minute(s) ",ReportToolbox.getLockAge("86580000"));
    // Under a minute only the seconds are given, without padding.
    assertEquals("5 second(s)",ReportToolbox.getLockAge("5000"));
    // An age of zero gives no message at all.
    assertEquals("",ReportToolbox.getLockAgeMessage("0"));
  }

  // page header with the institution and the buttons of the rights, hidden parameters, message window
  @Test
  public void printsHeaderButtonsHiddenAndMessageWindow() throws Exception
  {
    // The institution file's text comes first, then the session's instname.
    Helper.writeTextFile(Page.conf("institution"),"City Hospital");
    // G gives approve but not report, so the Approve button is printed and Edit is not.
    Page page = open("rita","G","cGr","7.7.1","cBack","/wl.jsp","impression","a<b","int0_statid","80","int0_text","t");
    page.session.sessionVariables.setProperty("instname","Radiology");
    // Doe is put before Report, joined by a non-breaking space.
    ReportToolbox.printPageHeader(page.session,"Doe");
    ReportToolbox.printHiddenParameters(page.session);
    // Removed before the assertions, so a failing assertion can't leave the file behind.
    Page.remove(Page.conf("institution"));
    String html = page.html.toString();
    assertTrue(html,html.contains("City Hospital<BR>Radiology") && html.contains("Doe&nbsp;Report"));
    assertTrue(html.contains("getInputButton(\"Approve\", \"cOp\", \"Approve\")") && !html.contains("\"Edit\""));
    assertTrue(html.contains("<A href=\"/wl.jsp\">"));
    // The parameters are sent again as hidden fields, HTML-escaped: a<b becomes a&lt;b.
    assertTrue(html.contains("writeHidden('cGr', '7.7.1')") && html.contains("name=\"impression\" value=\"a&lt;b\""));
    assertTrue(html.contains("name=\"int0_text\" value=\"t\""));
    // a page to return to with parameters: its & kept in the form and the link
    page = open("rita","R","cGr","7.7.1","cBack","/wl.jsp?tab=2&sort=date");
    ReportToolbox.printHiddenParameters(page.session);
    ReportToolbox.printButtons(page.session);
    html = page.html.toString();
    assertTrue(html,html.contains("name=\"cBack\" value=\"/wl.jsp?tab=2&amp;sort=date\"")
               && html.contains("<A href=\"/wl.jsp?tab=2&amp;sort=date\">"));

    page = open("rita","R","cGr","7.7.1","cOp","Edit");
    // With Interrupted and Edit, the Save button still shows and the message says the study can't
    // be locked.
    page.session.sessionVariables.setProperty("messageType","Interrupted");
    ReportToolbox.printButtons(page.session);
    assertTrue(ReportToolbox.checkAndPrintMessageWindow(page.session,new Properties()));
    html = page.html.toString();
    assertTrue(html,html.contains("getInputButton(\"Save\", \"cOp\", \"Save\")") && html.contains("Can't lock the study"));
    // Without a messageType nothing is printed and false is returned.
    assertFalse(ReportToolbox.checkAndPrintMessageWindow(open("rita","R","cGr","7.7.1").session,new Properties()));
  }

  // an older viewer is refused, the supported one and browsers pass
  @Test
  public void refusesAnOldViewer() throws Exception
  {
    Page page = open("rita","R");
    // The user-agent of an older viewer version.
    page.request.addHeader("user-agent","PracticeBuilder 1-2-3 Version 3.5 (Build 09.2)");
    assertFalse(ReportToolbox.checkUserAgent(page.session));
    MockHttpServletResponse response = (MockHttpServletResponse) page.session.response;
    // The refusal sets IMLock NORIGHT in the header and writes a text= body that starts with two
    // encoded newlines.
    assertEquals("NORIGHT",response.getHeader("IMLock"));
    assertTrue(page.html.toString().startsWith("text=%0A%0A"));
    page = open("rita","R");
    // The supported viewer string and a plain browser both pass.
    page.request.addHeader("user-agent",ReportToolbox.supportedViewer);
    assertTrue(ReportToolbox.checkUserAgent(page.session));
    page = open("rita","R");
    page.request.addHeader("user-agent","Mozilla/5.0");
    assertTrue(ReportToolbox.checkUserAgent(page.session));
  }
}
