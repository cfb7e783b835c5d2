/*
 * Applies field edits to a study, or to one series of it, either locally or by forwarding them to
 * a proxy. Field values come from prefixed tag properties or from request parameters. Each
 * accepted value goes into the instance's ModFile and into one changes Properties, which
 * accumulates SQL SET fragments, HTML display text, log text and merge config lines. A local edit
 * checks the study's edit state and lock, runs the SQL updates and launches a shell script on temp
 * files. It then starts a study sync, releases the lock and writes an operation log entry. A
 * proxied edit posts the data to savechanges.jsp on the proxy instead.
 */
package mellevex.dcprocessing;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.StudySynchronizer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import com.hs.erad.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Proxy;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditStudy 
{
  /**
   * Study id that is bound to STYIUID in the updates and used for the lock; when null, edit takes
   * an "r_neworder" lock and skips the lock check.
   */
  String m_study;
  /**
   * When set, edits are series-level: the object update also matches SERIUID, seriesedit.sh is
   * launched, MODA is not renamed, and log writes a series entry followed by a study entry.
   */
  String m_series;
  Syslog m_logger;
  EditMode m_editMode;
  String m_shortcut;
  ShortcutMode m_shortcutEditMode;
  /**
   * Collects every value that addMod accepts; since it is created once per instance, repeated
   * parsing on one instance keeps adding to it, and edit and createOrder write it to a temp file
   * only when hasChanges is true.
   */
  ModFile m_modFile;

  /**
   * Passed to display and displayText so the field manager formats values with FROM_EDIT set to
   * true.
   */
  static Properties DISPLAY_PROPERTIES = new Properties ();
  static
  {
    DISPLAY_PROPERTIES.setProperty ("FROM_EDIT", "true");
  }

  public EditStudy (String study, Syslog logger) {
    // Study-only edit: no series, no shortcut (ShortcutMode.NONE via the series constructor) and
    // EditMode.DEFAULT.
    this (study, null, logger, EditMode.DEFAULT);
  }

  /**
   * Shortcut edit at study level: series is always null here, so the object update and the script
   * work on the whole study.
   */
  public EditStudy (String study, String shortcut, ShortcutMode shortcutEditMode, Syslog logger, EditMode editMode) {
    m_study = study;
    m_series = null;
    m_shortcut = shortcut;
    m_shortcutEditMode = shortcutEditMode;
    m_logger = logger;
    m_editMode = editMode;
    m_modFile = new ModFile ();
  }

  public EditStudy (String study, String series, Syslog logger, EditMode editMode) {
    m_study = study;
    m_series = series;
    m_shortcut = null;
    m_shortcutEditMode = ShortcutMode.NONE;
    m_logger = logger;
    m_editMode = editMode;
    m_modFile = new ModFile ();
  }

  /**
   * Records one value in the ModFile and appends a line "name S" or "name H" to MERGE_CFG; a null
   * or empty mod flag counts as "A", a soft edit forces "R" and so "S", and any other flag gives
   * "H". A flag of "N" records nothing at all, neither in the ModFile nor in MERGE_CFG.
   */
  private void addMod (String fieldName, String value, Properties changProperites, boolean isSoft)
  {
    m_logger.syslog (7, "AddMod " + fieldName + " := [" + value + "] [isSoft = " + isSoft + "]");

    String modFlag = IMBaseFieldManager.DEFAULTFIELDMANAGER.getModFlag (fieldName);
    if (modFlag == null || "".equals (modFlag))
      modFlag = "A";
    m_logger.syslog (7, "ModFlag " + fieldName + " := [" + modFlag + "]");
    if ("N".equals (modFlag)) return;

    if (isSoft) modFlag = "R";

    String old = changProperites.getProperty ("MERGE_CFG", "");
    old += fieldName + " " + ("R".equals (modFlag) ? "S" : "H") + "\n";
    m_modFile.addModEntry (fieldName, value);
    changProperites.setProperty ("MERGE_CFG", old);
  }

  /**
   * Reads a field by its DICOM tag as prefix+"(tag)". A tag string with underscores is split, and
   * each part is read and rejoined with "_". For example, with parts A_B, prefix "s" and only
   * s(A)=x present, the result is "_x_", trimmed to "x_". With both parts missing, the "__"
   * becomes "_" and then "". Any exception, such as a null tag name, leaves the value read so far,
   * normally "".
   */
  private String getValue (IMProperties prop, String fieldname, String prefix)
  {
    String tagValue = "";
    String sysname = IMBaseFieldManager.staticGetDicomTag (fieldname);
    try
    {
      if (sysname.indexOf ("_") == -1) tagValue = prop.getProperty (prefix + "(" + sysname + ")", "");
      else
      {
        StringTokenizer st = new StringTokenizer (sysname, "_");
        while (st.hasMoreTokens ())
        {
          String curr = st.nextToken ();
          tagValue += "_" + prop.getProperty (prefix + "(" + curr + ")", "");
        }
        if (!"".equals (tagValue)) tagValue = tagValue.substring (1);
        if ("_".equals (tagValue)) tagValue = "";
      }
    }
    catch (Throwable ex1) {}
    return tagValue;
  }

  /**
   * Adds one field's effect to the accumulated properties: SET fragments for the study and object
   * tables, each with a leading comma that edit strips, plus display HTML, log text and the LOG_
   * keys read by log.
   */
  private void addChangeProperties (String fieldname, String fieldvalue, Properties addProperties, IMSession session)
  {
    String display = addProperties.getProperty ("DISPLAY", "");
    String log = addProperties.getProperty ("LOG", "");
    String uStudy = addProperties.getProperty ("UPDATE_Dcstudy", "");
    String uObject = addProperties.getProperty ("UPDATE_Dcobject", "");

    // With no series, a MODA edit is applied as the study-level MODY field.
    if ("MODA".equals (fieldname) && null == m_series) fieldname = "MODY";

    Set tables = IMBaseFieldManager.staticGetTableNames (fieldname);
    // A field mapped to no table adds nothing here, although addMod has already been run for it by
    // every caller.
    if (tables.isEmpty ()) return;

    String setClause = IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause (fieldname, fieldvalue);
    m_logger.syslog (7, "UPDATE " + fieldname
                                       + "[" + fieldvalue + "] = "
                                       + "[" + setClause + "]");

    // An empty SET clause is left out of the SQL, but the field is still shown and logged.
    if (setClause != null && !"".equals (setClause))
    {
      if (tables.contains ("Dcstudy")) uStudy += "," + setClause;
      if (tables.contains ("Dcobject")) uObject += "," + setClause;
    }

    display += IMBaseFieldManager.staticGetUiName (fieldname)
               + " := "
               + IMBaseFieldManager.DEFAULTFIELDMANAGER.display (fieldvalue, fieldname, null, DISPLAY_PROPERTIES, session)
               + "<BR>";

    log += IMBaseFieldManager.staticGetUiName (fieldname)
           + ":=\""
           + IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText (fieldvalue, fieldname, null, DISPLAY_PROPERTIES)
           + "\" ";

    // A SYDT or SCHD edit also updates the study table's DATE field, built from the same value.
    if ("SYDT".equals (fieldname) )
      uStudy += "," + IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause ("DATE", fieldvalue);
    else if  ("SCHD".equals (fieldname))
      uStudy += "," + IMBaseFieldManager.DEFAULTFIELDMANAGER.createUpdateClause ("DATE", fieldvalue);

    // Empty values do not overwrite the patient, modality or status that log will report.
    if ("PANM".equals (fieldname) && !"".equals (fieldvalue))
    {
      addProperties.setProperty ("PATIENT", fieldvalue);
      addProperties.setProperty ("LOG_PATIENT", fieldvalue);
    }
    if (("MODY".equals (fieldname) || "MODA".equals (fieldname))  && !"".equals (fieldvalue))
      addProperties.setProperty ("LOG_MODALITY", fieldvalue);
    if ("STAT".equals (fieldname) && !"".equals (fieldvalue))
      addProperties.setProperty ("LOG_STATUS", fieldvalue);

    addProperties.setProperty ("UPDATE_Dcstudy", uStudy);
    addProperties.setProperty ("UPDATE_Dcobject", uObject);
    addProperties.setProperty ("DISPLAY", display);
    addProperties.setProperty ("LOG", log);
  }

  /**
   * Copies every entry from src over dst, so assign values replace accumulated keys such as
   * DISPLAY or UPDATE_Dcstudy of the same name. A null src does nothing, and errors are swallowed.
   */
  private void copyPropertyValues (Properties src, Properties dst)
  {
    if (null == src) return;
    try
    {
      java.util.Enumeration names = src.propertyNames ();
      while (names.hasMoreElements ())
      {
        String name = (String)names.nextElement ();
        dst.setProperty (name, src.getProperty (name));
      }
    }
    catch (Throwable ex1) {}
  }

  /**
   * For every field the field manager knows, a non-empty soft value ("s" prefix) wins over a hard
   * value ("h" prefix), and the chosen value is flagged soft or hard accordingly. Returns null
   * only if the manager has no field list.
   */
  private Properties parseTagProperties (IMProperties props, Properties assign, IMSession session)
  {
    Properties changes = new Properties ();
    String[] fnames = IMBaseFieldManager.DEFAULTFIELDMANAGER.getFields ();
    if (fnames == null) return null;

    for (int i=0; i<fnames.length; i++)
    {
      String fname = fnames[i];
      String soft_value = getValue (props, fname, "s");
      String hard_value = getValue (props, fname, "h");
      if (soft_value != null && !"".equals (soft_value))
      {
        addMod (fname, soft_value, changes, true);
        addChangeProperties (fname, soft_value, changes, session);
      }
      else if (hard_value != null && !"".equals (hard_value))
      {
        addMod (fname, hard_value, changes, false);
        addChangeProperties (fname, hard_value, changes, session);
      }
    }
    copyPropertyValues (assign, changes);
    return changes;
  }

  /**
   * Converts each named request field. A single cSoftEdit flag applies to all of them. Conversion
   * errors are gathered per field, using its UI name, and thrown together only after every field
   * is processed, so the ModFile still holds the values that did convert.
   */
  public Properties parseRequest (IMSession session, String fieldNames[], Properties assign)
                                                                             throws IMException
  {
    Properties changes = new Properties ();
    boolean isSoft = "true".equals (session.request.getParameter ("cSoftEdit"));
    boolean httpIface = false;
    if (session.sessionVariables != null)
      httpIface = "true".equals (session.sessionVariables.getProperty ("httpIface", "false"));

    String errorMsg = "";

    for (int i=0; i<fieldNames.length; i++)
    {
      String fname = fieldNames[i];
      String fieldValue = null;

      try 
      {
        fieldValue = IMBaseFieldManager.DEFAULTFIELDMANAGER.convertInputField (session.request, fname);
        // With httpIface set, a field the field manager does not convert is read again with the
        // generic type.
        if (httpIface && fieldValue == null)
          fieldValue = IMType.getTypeFor ("").convertInputField (session.request, fname);
      }
      catch (IMException ex)
      {
        errorMsg += IMBaseFieldManager.staticGetUiName (fname)
                    + ":\n"
                    + ex.getMessage ()
                    + "\n";
      }

      if (fieldValue != null)
      {
        addMod (fname, fieldValue, changes, isSoft);
        addChangeProperties (fname, fieldValue, changes, session);
      }
    }

    copyPropertyValues (assign, changes);
    if (!"".equals (errorMsg))
      throw new IMException (errorMsg);
    return changes;
  }

  /**
   * Applies parsed changes locally in a fixed order: DontEdit check, lock check, object update,
   * study update, script launch, shortcut detach, sync, unlock. Returns null at the first failure,
   * else the same changes object. The rows are matched on the shortcut id instead of the study id
   * when the shortcut edit mode says so.
   */
  private Properties edit (Properties changes, Properties request_properties, IMSession session, String mergeLog)
  {
    m_logger.syslog (7, "EDIT :: " + m_study + " [Shortcut: " + m_shortcut + "]");

    String editStudy = (m_shortcutEditMode.isEditShortcut() ? m_shortcut : m_study);

    boolean unlock = true;
    // The lock is released at the end unless the session variable unlock is exactly "false".
    if (session.sessionVariables != null)
      unlock = !"false".equals (session.sessionVariables.getProperty ("unlock"));

    try
    {
      StoreState state = new StoreState (m_study);
      state.load ();
      if ("yes".equals (state.getAttribute ("DontEdit")))
      {
        Syslog.debugLog ("EditStudy", "Study is not editable!");
        return null;
      }
    }
    catch (Throwable ex) {}

    IMLock lock = (null == m_study
                   ? new IMLock ("r_neworder", session)
                   : IMLock.createLocalStudyLock (m_study, session));
    // On a lock failure, the caller learns why through IMLock=FAILED plus the lock details in
    // request_properties.
    if (null != m_study && !lock.checkLock ())
    {
      request_properties.setProperty ("IMLock", "FAILED");
      lock.getLockInfo (request_properties);
      Syslog.debugLog ("EditStudy", "The study is not locked!");
      return null;
    }

    String objUpdate = changes.getProperty ("UPDATE_Dcobject", "");
    String studyUpdate = changes.getProperty ("UPDATE_Dcstudy", "");
    String merge_cfg = changes.getProperty ("MERGE_CFG");

    m_logger.syslog (7, "Updates :: " + objUpdate + " | " + studyUpdate);
    m_logger.syslog (7, "Mergecfg :: " + merge_cfg);

    boolean ok = true;
    if (!"".equals (objUpdate))
    {
      ok = false;
      try
      {
        objUpdate = objUpdate.substring (1); // cut off ','
        String objectTableName = IMEnvBase.getEnv ("OBJECTTBL");

        // The table name comes from the environment, and the SET list is concatenated, while the
        // study and series ids are bound as parameters.
        String sql = "update " + objectTableName
                     + " set " + objUpdate
                     + " where STYIUID=?";
        if (m_series != null) sql += " and SERIUID=?";
        m_logger.syslog (7, "Update OBJECT query: " + sql);
        PreparedStatement ps = IMEnv.getDB ().prepareStatement (sql);
        ps.setString (1, editStudy);
        if (m_series != null) ps.setString (2, m_series);
        ps.executeUpdate ();
        ok = true;
      }
      catch (Throwable ex) {}
      m_logger.syslog (7, "edit::OK1 :" + ok);
      if (!ok) return null;
    }

    if (!"".equals (studyUpdate))
    {
      ok = false;
      try
      {
        studyUpdate = studyUpdate.substring (1); // cut off ','
        String studyTableName = IMEnvBase.getEnv ("STUDYTBL");
        String sql = "update " + studyTableName
                     + " set "+ studyUpdate + " where STYIUID=?";
        m_logger.syslog (7, "Update STUDY query: " + sql);
        PreparedStatement ps = IMEnv.getDB ().prepareStatement (sql);
        ps.setString (1, editStudy);
        ps.executeUpdate ();

        // In STUDY shortcut mode the same prepared statement runs again with the shortcut id, so
        // both rows get the same values.
        if (m_shortcutEditMode == ShortcutMode.STUDY && m_shortcut != null)
        {
          ps.setString (1, m_shortcut);
          ps.executeUpdate ();
        }

        ok = true;
      }
      catch (Throwable ex)
      {
        m_logger.syslog (7, Helper.toString (ex));
      }
      m_logger.syslog (7, "edit::OK2 :" + ok);
      if (!ok) return null;
    }

    // The script is launched when the ModFile has entries or a merge log was given, even when no
    // SQL ran.
    if (m_modFile.hasChanges() || mergeLog != null)
    {
      ok = false;
      try
      {
        String tmpname = null;
        Vector v = new Vector();
        if (m_modFile.hasChanges ())
        {
          // Millisecond time plus the helper counter keeps temp file names apart for edits made in
          // the same millisecond.
          tmpname = IMEnvBase.getEnv ("TMP") + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();
          m_modFile.writeToFile (tmpname);
        }

        if (m_series == null)
        {
          String tmpname2 = null;
          if (merge_cfg != null)
          {
            tmpname2 = IMEnvBase.getEnv ("TMP") + "/editcfg." + System.currentTimeMillis() + "." + Helper.getCounter();
            Helper.writeTextFile (tmpname2, merge_cfg);
          }

          // Study-level example: processedit.sh -c cfgfile -f modfile -u regID -s study -n -r -m
          // log -S, where -c, -f and -m appear only when their input exists, and EditMode.DEFAULT
          // adds neither -H nor -S.
          v.add (IMEnvBase.getEnv ("IFACE_HOME")+"/processedit.sh");
          if (tmpname2 != null)
          {
            v.add ("-c");
            v.add (tmpname2);
          }
          if (tmpname != null)
          {
            v.add ("-f");
            v.add (tmpname);
          }
          v.add ("-u");
          v.add (session.regID);
          v.add ("-s");
          v.add (editStudy);
          v.add ("-n");
          v.add ("-r");
          if (mergeLog != null)
          {
            v.add ("-m");
            v.add (mergeLog);
          }

          if (m_editMode == EditMode.HARD)
            v.add ("-H");
          else if (m_editMode == EditMode.SOFT)
            v.add ("-S");
        }
        else
        {
          // Series-level: seriesedit.sh -f modfile -u regID -s study -e series -n -r, always with
          // m_study, with no merge config, merge log or edit mode flag.
          v.add (IMEnvBase.getEnv ("IFACE_HOME")+"/seriesedit.sh");
          if (tmpname != null)
          {
            v.add ("-f");
            v.add (tmpname);
          }
          v.add ("-u");
          v.add (session.regID);
          v.add ("-s");
          v.add (m_study);
          v.add ("-e");
          v.add (m_series);
          v.add ("-n");
          v.add ("-r");
        }

        m_logger.syslog (7, v.toString ());
        // exec does not wait for the script, so ok here means only that the process started.
        Runtime.getRuntime ().exec ((String[])v.toArray (new String[0]), null);
        ok = true;
      }
      catch (Throwable ex)
      {
        m_logger.syslog (7, "EXCEPTION " + ex.toString ());
      }
    }

    // Marks the shortcut as edited in its shortcut.cfg; this runs before ok is checked, so it
    // happens even if the script launch failed.
    if (m_shortcutEditMode == ShortcutMode.SHORTCUT_DETACH)
    {
      m_logger.syslog (7, "edit::detach shortcut");
      String shortcutLocation = RepositoryHandler.getLocation (RepositoryHandler.DATA, m_shortcut);
      IMProperties props = IMEnv.getConfigProperties (shortcutLocation + "/.info/shortcut.cfg");
      props.setProperty ("EditShortcut", "true");
      props.recWrite (shortcutLocation + "/.info/shortcut.cfg");
    }

    m_logger.syslog (7, "edit::start sync task");
    // Sync tasks also start before the ok check below.
    StudySynchronizer.startTask (null, editStudy, false);

    if (m_shortcutEditMode == ShortcutMode.STUDY && m_shortcut != null)
      StudySynchronizer.startTask (null, m_shortcut, false);

    m_logger.syslog (7, "edit::OK3 :" + ok);
    // A failure returns without unlocking, and a success unlocks only when unlock is true.
    if (!ok) return null;
    if (unlock) lock.unlock ();
    return changes;
  }

  /**
   * Runs processedit.sh -f modfile -u regID -o synchronously with only HOME in the environment,
   * when the ModFile has entries. Returns the changes on success, or null when there are no
   * entries or an error occurs.
   */
  private Properties createOrder (Properties changes,
                                  Properties request_properties,
                                  IMSession session)
  {
    m_logger.syslog (7, "CreateOrder :: " + m_study);

    if (!m_modFile.hasChanges ()) return null;

    boolean ok = false;
    try
    {
      String tmpname = IMEnvBase.getEnv ("TMP") + "/editmod." + System.currentTimeMillis() + "." + Helper.getCounter();
      m_modFile.writeToFile (tmpname);

      String cmd[] = new String[6];
      String env[] = new String[1];
      cmd[0] = IMEnvBase.getEnv ("IFACE_HOME")+"/processedit.sh";
      cmd[1] = "-f";
      cmd[2] = tmpname;
      cmd[3] = "-u";
      cmd[4] = session.regID;
      cmd[5] = "-o";
      env[0] = "HOME=" + IMEnvBase.getEnv ("HOME");

      Helper.runCommand (cmd, env);
      Helper.writeTextFile (tmpname, null);
      ok = true;
    }
    catch (Throwable ex)
    {
      m_logger.syslog (7, "EXCEPTION " + ex.toString ());
    }

    m_logger.syslog (7, "CreateOrder::OK :" + ok);
    if (!ok) return null;
    return changes;
  }

  /**
   * Writes an operation log entry at level 6. The action is "merge" for tag-based edits and "edit"
   * for request-based ones, and editComment, when given, is placed before the LOG text.
   */
  private void log (Properties changes, boolean fromStudyList, String regid, String editComment)
  {
    String studyName = (m_shortcutEditMode.isEditShortcut()
                        ? m_shortcut
                        : m_study);
    // For example, the study name "My Study" is logged as "My_Study".
    studyName = studyName.replace (' ', '_');

    String patient_name = null;
    String modality = null;
    String log = editComment;
    String action = (fromStudyList ? "merge" : "edit");
    String partial = null;
    String status = null;

    try
    {       // case of merge error
      // When changes is null the first lookup throws, so patient, modality, partial and status
      // stay null and the log text is just editComment.
      patient_name = changes.getProperty ("LOG_PATIENT");
      modality = changes.getProperty ("LOG_MODALITY");
      partial = changes.getProperty ("LOG_PARTIAL");
      log = (log==null ? changes.getProperty ("LOG")
                       : log + changes.getProperty ("LOG", ""));
      status = changes.getProperty ("LOG_STATUS", "-");
    }
    catch (Throwable ex1) {}

    OperLogEntry entry = new OperLogEntry (null == m_series
                                            ? OperLogEntry.LEVEL.STUDY
                                            : OperLogEntry.LEVEL.SERIES,
                                           action);
    entry.setField (OperLogEntry.FIELD.USER, regid);
    entry.setField (OperLogEntry.FIELD.FNAME, m_series);
    entry.setField (OperLogEntry.FIELD.STUDY, studyName);
    entry.setField (OperLogEntry.FIELD.PNAME, patient_name);
    entry.setField (OperLogEntry.FIELD.MODALITY, modality);
    entry.setField (OperLogEntry.FIELD.CHANGES, log);
    entry.setField (OperLogEntry.FIELD.STATUS, status);

    entry.log (m_logger, 6);

    // A series edit is also logged a second time at study level, with an empty series field and
    // the LOG_PARTIAL value.
    if (m_series != null)
    {
      entry.setLevel (OperLogEntry.LEVEL.STUDY);
      entry.setField (OperLogEntry.FIELD.FNAME, "");
      entry.setField (OperLogEntry.FIELD.PARTIAL, partial);
      entry.log (m_logger, 6);
    }
  }

  /**
   * Rebuilds the original request as a URL-encoded body for the proxy. The study, series, edit
   * mode, unlock, httpIface, the field list and cSoftEdit come first, then every request parameter
   * except cEditFields.
   */
  private String createPostData (IMSession session, String fieldnames[])
  {
    StringBuffer buf = new StringBuffer ();
    buf.append ("study=").append (Helper.URLEncode (m_study));
    if (m_series != null)
      buf.append ("&series=").append (Helper.URLEncode (m_series));
    if (m_editMode == EditMode.SOFT)
      buf.append ("&cEditMode=Soft");
    else if (m_editMode == EditMode.HARD)
      buf.append ("&cEditMode=Hard");
	
    if (session.sessionVariables != null)
    {
      String unlock = session.sessionVariables.getProperty ("unlock");
      if (unlock != null)
        buf.append ("&unlock=").append (unlock);

      if ("true".equals (session.sessionVariables.getProperty ("httpIface", "false")))
        buf.append ("&httpIface=true");
    }

    String allfield = "";
    try
    {
      // For example, fields PANM and STAT become "\nPANM\nSTAT", sent as "PANM\nSTAT"; a null
      // array leaves cEditFields out.
      for (int i=0; i<fieldnames.length; i++)
        allfield += "\n" + fieldnames[i];
    }
    catch (Throwable ex1) {}
    if (!"".equals (allfield))
    {
      buf.append ("&cEditFields=");
      buf.append (Helper.URLEncode (allfield.substring (1)));
    }

    String softEdit = session.request.getParameter ("cSoftEdit");
    if (null != softEdit)
      buf.append ("&cSoftEdit=").append (Helper.URLEncode (softEdit));

    Enumeration names = session.request.getParameterNames ();
    while (names.hasMoreElements ())
    {
      String name = (String)names.nextElement ();
      String[] values = session.request.getParameterValues (name);
      if (values == null) continue;
      if (!"cEditFields".equals (name))
        for (int i=0; i<values.length; i++)
          buf.append ("&").append (name).append ("=")
             .append (Helper.URLEncode (values[i]));
    }

    if (buf.length () == 0) return null;
    return buf.toString ();
  }

  /**
   * Merge-mode body: fixed study, series, shortcut, edit mode and comment fields, followed by each
   * entry of the given properties sent as tag_ plus its name.
   */
  private String createPostData (Properties changes, String editComment)
  {
    StringBuffer buf = new StringBuffer ();
    buf.append ("cMode=merge");
    buf.append ("&study=").append (Helper.URLEncode (m_study));
    if (m_series != null)
      buf.append ("&series=").append (Helper.URLEncode (m_series));
    if (m_shortcut != null)
    {
      buf.append ("&cShortcut=").append (Helper.URLEncode (m_shortcut));
      buf.append ("&cShortcutMode=" + m_shortcutEditMode.getValue ());
    }
    if (m_editMode == EditMode.SOFT)
      buf.append ("&cEditMode=Soft");
    else if (m_editMode == EditMode.HARD)
      buf.append ("&cEditMode=Hard");
    if (editComment != null)
      buf.append ("&cExtraMsg=").append (Helper.URLEncode (editComment));

    Enumeration names = changes.propertyNames ();
    while (names.hasMoreElements ())
    {
      String name = (String)names.nextElement ();
      String value = changes.getProperty (name);
      if (value == null) continue;
      buf.append ("&tag_")
         .append (name)
         .append ("=")
         .append (Helper.URLEncode (value));
    }
    return buf.toString ();
  }

  /**
   * Same fields as the URL-encoded merge body, but as a multipart request so the merge log can
   * travel as the file part cMModFile.
   */
  private MultipartRequest createMultipartPostData (Properties changes, String editComment, String mergeLog)
  {
    MultipartRequest request = new MultipartRequest ();
    request.addParam ("cMode", "merge", MultipartRequest.FIELD);
    request.addParam ("study", m_study, MultipartRequest.FIELD);
    if (m_series != null)
      request.addParam ("series", m_series, MultipartRequest.FIELD);
    if (m_shortcut != null)
    {
      request.addParam ("cShortcut", m_shortcut, MultipartRequest.FIELD);
      request.addParam ("cShortcutMode", m_shortcutEditMode.getValue (), MultipartRequest.FIELD);
    }
    if (m_editMode == EditMode.SOFT)
      request.addParam ("cEditMode", "Soft", MultipartRequest.FIELD);
    else if (m_editMode == EditMode.HARD)
      request.addParam ("cEditMode", "Hard", MultipartRequest.FIELD);
    if (editComment != null)
      request.addParam ("cExtraMsg", editComment, MultipartRequest.FIELD);
    if (mergeLog != null)
      request.addParam ("cMModFile", mergeLog, MultipartRequest.FILE);

    Enumeration names = changes.propertyNames ();
    String name, value;
    while (names.hasMoreElements ())
    {
      name = (String)names.nextElement ();
      value = changes.getProperty (name);
      if (value == null) continue;

      request.addParam ("tag_" + name, value, MultipartRequest.FIELD);
    }
    return request;
  }

  /**
   * Tag-based edit. It parses the tags, then either edits locally and logs the result as a merge,
   * or posts to the proxy, in multipart form when a merge log exists. The proxy receives the raw
   * tag properties, not the parsed changes, and the parsed changes are returned when the proxy
   * call succeeds.
   */
  public Properties edit (IMProperties props, String editComment,
                          IMSession session, Properties request_properties,
                          String mergeLog, Properties assign)
  {
    Properties changes = parseTagProperties (props, assign, session);
    if (changes == null) return null;

    String proxyID = null;
    try
    {
      // Any failure to resolve the proxy aborts the edit with null.
      proxyID = Dotcom.getProxyID (session, m_study, false);
    }
    catch (Throwable ex1) {return null;}

    if (null == proxyID)
    {
      Properties r_properties = edit (changes, request_properties, session, mergeLog);
      log (r_properties, true, session.regID, editComment);

      return r_properties;
    }
    else // proxy
    {
      if (mergeLog != null)
      {
        if (Proxy.issueAndCheckMultipartProxyURL (session,
                                                  proxyID,
                                                  "/cases/savechanges.jsp",
                                                  createMultipartPostData (props, editComment, mergeLog),
                                                  request_properties))
          return changes;
      }
      else
      {
        if (Proxy.issueAndCheckProxyURL (session,
                                         proxyID,
                                         "/cases/savechanges.jsp",
                                         createPostData (props, editComment),
                                         request_properties))
          return changes;
      }
    }
    return null;
  }

  public Properties edit (IMProperties props, String editComment,
                          IMSession session, Properties request_properties)
  {
    // Tag-based edit with no merge log and no assigned values.
    return edit (props, editComment, session, request_properties, null, null);
  }

  /**
   * Parses the request fields, then builds an order from the ModFile; conversion errors propagate
   * as IMException before any script runs.
   */
  public Properties createOrder (String fieldnames[], IMSession session,
                                 Properties request_properties, Properties assign)
                                 throws IMException
  {
    Properties changes = parseRequest (session, fieldnames, assign);
    return createOrder (changes, request_properties, session);
  }

  public Properties createOrder (String fieldnames[], IMSession session,
                                 Properties request_properties)
                                 throws IMException, SQLException
  {
    // Same as the four-argument form with no assigned values.
    return createOrder (fieldnames, session, request_properties, null);
  }

  /**
   * Request-based edit. Unlike the tag-based form, errors from the proxy lookup propagate to the
   * caller. The local path is logged as "edit" with no comment, and the proxy path forwards the
   * original request form.
   */
  public Properties edit (String fieldnames[], IMSession session,
                          Properties request_properties, Properties assign)
                          throws IMException, SQLException
  {
    Properties changes = parseRequest (session, fieldnames, assign);

    String proxyID = Dotcom.getProxyID (session, m_study, false);

    if (null == proxyID)
    {
      Properties r_properties = edit (changes, request_properties, session, null);
      log (r_properties, false, session.regID, null);
      return r_properties;
    }
    else // proxy
    {
      if (Proxy.issueAndCheckProxyURL (session,
                                       proxyID,
                                       "/cases/savechanges.jsp",
                                       createPostData (session, fieldnames),
                                       request_properties))
        return changes;
    }
    return null;
  }

  public Properties edit (String fieldnames[], IMSession session,
                          Properties request_properties)
                          throws IMException, SQLException
  {
    // Request-based edit with no assigned values.
    return edit (fieldnames, session, request_properties, null);
  }
}
