package mellevex.taskd;

import com.hs.erad.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * One task of the queue: a file of the queue directory (or of one of its sub-directories) and what
 * the daemon knows of it.
 *
 * The file name (see Taskd.createTaskObjectFromFile, generateFileName is its inverse):
 *   PPPP_YYYYMMDDhhmmss[_retry].jobID.SsubjobID.TtaskID.RrelPriority.type
 * PPPP the base priority (lower runs first), the date the creation time or, in the retry queue,
 * the time the task is due again, type "class" (an IMScript) or anything else (a shell script: "sh").
 *
 * The file content: lines "#KEY=value" are the job's data (field codes such as 1JNA, 1USE, PANM);
 * the other lines are the command. For a "class" task the command is its first line,
 * "script.Class arg ...", arguments with blanks in double quotes; an "sh" task is run by /bin/sh.
 */
public class TaskObject
{
  private static long s_serial = 0;

  private long m_serial;
  private String m_origFileName;
  private String m_actFileName;
  private int m_priority;
  private String m_dateTime;
  private String m_type;
  private String m_jobID;
  private String m_subjobID;
  private int m_relPriority;
  private String m_taskID;
  private int m_retry;

  private String m_command = null;
  private String m_scriptName = null;
  private String[] m_args = null;
  private Properties m_jobInfo = new Properties();

  // task specific data (from the script)
  private Properties m_props = null;
  private List<String> m_origResourceNames = null;
  private String m_displayName = null;
  private String m_printString = null;
  private Hashtable<String, String> m_scriptValues = new Hashtable<String, String>();

  private TreeSet<String> m_longResources = new TreeSet<String>();
  private Set<String> m_resources = new LinkedHashSet<String>();
  private String m_scheduledTreeName = "";
  private TaskDuplicate m_duplicate = null;

  public TaskObject(String parFileName, int parPriority, String parDateTime, String parType, String parJobID,
                    String parSubjobID, int parRelPriority, String parTaskID, int parRetry)
  {
    // The counter is static and tasks may be created by several threads, so the increment is
    // locked to keep serials unique.
    synchronized (TaskObject.class)
    {
      m_serial = ++s_serial;
    }
    m_origFileName = parFileName;
    m_actFileName = parFileName;
    m_priority = parPriority;
    m_dateTime = parDateTime;
    m_type = parType;
    m_jobID = parJobID;
    m_subjobID = parSubjobID;
    m_relPriority = parRelPriority;
    m_taskID = parTaskID;
    m_retry = parRetry;
  }

  /*****************************************************************************************************************
   * NAME FIELDS
   *****************************************************************************************************************/

  /** the order of creation, telling apart tasks the comparators find equal */
  long getSerial()
  {
    return m_serial;
  }

  public String getActFileName()
  {
    return m_actFileName;
  }

  public void setActFileName(String parFileName)
  {
    m_actFileName = parFileName;
  }

  public String getOrigFileName()
  {
    return m_origFileName;
  }

  public int getPriority()
  {
    return m_priority;
  }

  public String getType()
  {
    return m_type;
  }

  public String getJobID()
  {
    return m_jobID;
  }

  public String getSubjobID()
  {
    return m_subjobID;
  }

  public String getTaskID()
  {
    return m_taskID;
  }

  public int getRelPriority()
  {
    return m_relPriority;
  }

  public void setRelPriority(int parRelPriority)
  {
    m_relPriority = parRelPriority;
  }

  public int getRetry()
  {
    return m_retry;
  }

  public void setRetry(int parRetry)
  {
    m_retry = parRetry;
  }

  public String getDateTime()
  {
    return m_dateTime;
  }

  public void setDateTime(String parDateTime)
  {
    m_dateTime = parDateTime;
  }

  /** the name of the file from the fields: the inverse of Taskd.createTaskObjectFromFile */
  public String generateFileName()
  {
    String prio = "" + m_priority;
    // The priority is padded to 4 digits, e.g. 42 gives "0042". More digits are kept as they are.
    // Retry 0 leaves out the "_retry" part, so a task with priority 42, retry 2 and a date
    // YYYYMMDDhhmmss is named "0042_YYYYMMDDhhmmss_2.<job>.S<sub>.T<task>.R<rel>.<type>".
    while (prio.length() < 4)
      prio = "0" + prio;
    return prio + "_" + m_dateTime + (m_retry > 0 ? "_" + m_retry : "") + "." + m_jobID + ".S" + m_subjobID
      + ".T" + m_taskID + ".R" + m_relPriority + "." + m_type;
  }

  /** true when the due time (the date of the name) has come */
  public boolean retryTimeOver()
  {
    // Both sides must have the same fixed-width digit format for the string comparison to follow
    // time order. A due time equal to now counts as over.
    return m_dateTime.compareTo(Taskd.calcDayTimeStr(new GregorianCalendar())) <= 0;
  }

  /*****************************************************************************************************************
   * FILE OPERATIONS (the file is actFileName)
   *****************************************************************************************************************/

  public boolean moveFile(String parFromDir, String parToDir) throws IOException
  {
    return moveFile(parFromDir, parToDir, false);
  }

  /**
   * Moves the file to the other directory.
   * @param parReplace whether a file of the same name in parToDir is replaced; if not, such a file stops the move
   */
  public boolean moveFile(String parFromDir, String parToDir, boolean parReplace) throws IOException
  {
    File to = new File(parToDir, m_actFileName);
    File from = new File(parFromDir, m_actFileName);
    // A missing source gives false without touching the target.
    if (!from.exists())
      return false;
    if (to.exists())
    {
      if (!parReplace)
        return false;
      // The old target is deleted first so that the rename cannot fail on an existing file.
      to.delete();
    }
    return Helper.renameTo(from, to);
  }

  public boolean deleteFile(String parDir)
  {
    return new File(parDir, m_actFileName).delete();
  }

  /*****************************************************************************************************************
   * DATA FROM THE FILE
   *****************************************************************************************************************/

  /** reads the job's data and the command of the file */
  public void generateDataFromFile(String parDir) throws IOException
  {
    String text = readFile(parDir);
    Properties jobInfo = new Properties();
    StringBuffer command = new StringBuffer();
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      int eq = lines[i].indexOf('=');
      // A key needs at least one character and no blank: "#1JNA=X" is kept, while "#=X" and "#
      // note = X" are not. The value may itself contain '='.
      if (lines[i].startsWith("#") && eq > 1 && lines[i].substring(1, eq).indexOf(' ') < 0)
        jobInfo.setProperty(lines[i].substring(1, eq), lines[i].substring(eq + 1));
    }
    // The job data is replaced as a whole, so keys missing from the file are dropped.
    m_jobInfo = jobInfo;
    m_command = commandOf(text);
  }

  /** reads the command of the file again */
  public void generateCommandFromFile(String parDir) throws IOException
  {
    m_command = commandOf(readFile(parDir));
  }

  private String readFile(String parDir) throws IOException
  {
    String text = Helper.readTextFile(parDir + "/" + m_actFileName);
    if (text == null)
      throw new IOException("can't read the task file " + parDir + "/" + m_actFileName);
    // Carriage returns are removed so that a file with CRLF endings leaves no "\r" at the end of
    // values or commands.
    return text.replace("\r", "");
  }

  /** a class task: its first line that isn't a "#" line; a shell task: the whole text */
  private String commandOf(String parText)
  {
    // A shell task's command is the whole text, "#" lines included, for /bin/sh.
    if (!"class".equals(m_type))
      return parText;
    String[] lines = parText.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      if (!lines[i].startsWith("#") && lines[i].trim().length() > 0)
        return lines[i].trim();
    }
    // A class file without a command line gives "", and that yields an empty script name.
    return "";
  }

  public String getCommand()
  {
    return m_command;
  }

  String getScriptName()
  {
    return m_scriptName;
  }

  String[] getArgs()
  {
    return m_args;
  }

  /** splits a class task's command into the script class and its arguments */
  public void generateScriptNameAndArgumentsFromCommand()
  {
    if (!"class".equals(m_type) || m_command == null)
      return;
    List<String> words = splitWords(m_command);
    // An empty command gives script name "" and no arguments.
    m_scriptName = words.isEmpty() ? "" : words.remove(0);
    m_args = words.toArray(new String[words.size()]);
  }

  /** the words of a line, separated by blanks; "..." keeps blanks in a word */
  static List<String> splitWords(String parLine)
  {
    List<String> words = new ArrayList<String>();
    StringBuffer word = null;
    boolean quoted = false;
    for (int i = 0; i < parLine.length(); i++)
    {
      char c = parLine.charAt(i);
      // A quote toggles quoting and is dropped. It starts a word even with nothing inside, so ""
      // gives an empty argument. For example, script.X "a b" c gives [script.X, a b, c], and a"b
      // c"d gives one word "ab cd". An unclosed quote runs to the end of the line.
      if (c == '"')
      {
        quoted = !quoted;
        if (word == null)
          word = new StringBuffer();
      }
      else if (!quoted && Character.isWhitespace(c))
      {
        if (word != null)
          words.add(word.toString());
        word = null;
      }
      else
      {
        if (word == null)
          word = new StringBuffer();
        word.append(c);
      }
    }
    if (word != null)
      words.add(word.toString());
    return words;
  }

  /**
   * What the script tells about this task: its arguments parsed, the resources it needs, its name,
   * description and the values of its table columns.
   */
  public void generateTaskSpecificData() throws Exception
  {
    if (m_command == null)
      throw new IOException("no command read for " + m_actFileName);
    // The properties and script values are reset first, so regenerating leaves nothing stale from
    // an earlier parse.
    m_props = new Properties();
    m_scriptValues.clear();
    if ("class".equals(m_type))
    {
      // The arguments are split only once. Later calls reuse them.
      if (m_args == null)
        generateScriptNameAndArgumentsFromCommand();
      IMScript script = Taskd.getScript(m_scriptName);
      script.parseArguments(m_args, m_props);
      m_origResourceNames = script.getResources(m_props);
      m_displayName = script.getDisplayName(m_props);
      m_printString = script.toPrintString(m_props);
      String[] codes = { "1PST", "1PPE", "1USE", "PANM", "PAID", "ACCN", "SYDT", "DSCR" };
      for (int i = 0; i < codes.length; i++)
      {
        String value = script.getProperty(codes[i], m_props);
        if (value != null)
          m_scriptValues.put(codes[i], value);
      }
    }
    else
    {
      // A shell task always takes just the CPU resource.
      m_origResourceNames = new ArrayList<String>();
      m_origResourceNames.add("System.CPU");
      m_displayName = "Shell task";
      // The print string is the first line of the command with its "#" lines removed.
      m_printString = commandOf(m_command.replaceAll("(?m)^#.*$", "").trim());
      int nl = m_printString.indexOf('\n');
      if (nl > -1)
        m_printString = m_printString.substring(0, nl);
    }
  }

  public Properties getJobInfo()
  {
    return m_jobInfo;
  }

  public void copyFromJobObj(JobIDTableObject parJob)
  {
    if (parJob.getJobInfo() != null)
      m_jobInfo = parJob.getJobInfo();
  }

  /**
   * Takes over the relative priority set on the sub-job (see Taskd.changeRelPriority), renaming the file,
   * which the main loop has just put into the scheduled directory.
   */
  public void copyFromSubjobObj(SubjobIDTableObject parSubjob)
  {
    int rel = parSubjob.getRelPriority();
    // Integer.MAX_VALUE means that no relative priority was set on the sub-job.
    if (rel == Integer.MAX_VALUE || rel == m_relPriority)
      return;
    int old = m_relPriority;
    m_relPriority = rel;
    String newName = generateFileName();
    // The rename is done under the daemon's file lock, so no other file handling sees the file
    // halfway.
    synchronized (Taskd.m_fileHandling)
    {
      try
      {
        if (Helper.renameTo(new File(Taskd.SCHEDULEDDIR, m_actFileName), new File(Taskd.SCHEDULEDDIR, newName)))
        {
          m_actFileName = newName;
          return;
        }
      }
      catch (IOException e)
      {
        Helper.ERRORLOG("TaskObject.copyFromSubjobObj", Helper.throwable2String(e));
      }
    }
    // When the rename fails, the old priority is restored so that the fields still match the
    // file's name.
    m_relPriority = old;
  }

  /*****************************************************************************************************************
   * RESOURCES AND SCHEDULING
   *****************************************************************************************************************/

  /** the resources the script asks for ("System.CPU", "System.NET.Devices:DEV" ...) */
  public List<String> getOrigResourceNames() throws Exception
  {
    // The script's data is worked out lazily, on first use.
    if (m_origResourceNames == null)
      generateTaskSpecificData();
    return m_origResourceNames;
  }

  /** the full name of the resource found for one of the script's resources */
  public void addToLongResources(String parName)
  {
    m_longResources.add(parName);
  }

  /** a resource whose thread counter the task takes: the long resources and their ancestors */
  public void addToResources(String parName)
  {
    // A LinkedHashSet keeps the order of adding and ignores duplicates.
    m_resources.add(parName);
  }

  public Collection<String> getResourceNames()
  {
    return m_resources;
  }

  /** tasks needing the same resources wait in the same tree */
  public void createScheduledTreeName()
  {
    StringBuffer sb = new StringBuffer();
    // The TreeSet is sorted, so the same resources always give the same name, e.g. "System.CPU
    // System.NET.Devices:DEV". Without resources the name is "".
    for (String name : m_longResources)
      sb.append(name).append(' ');
    m_scheduledTreeName = sb.toString().trim();
  }

  public String getScheduledTreeName()
  {
    return m_scheduledTreeName;
  }

  /**
   * A task whose script asks to be run once for several alike tasks (the property "duplicateID" of its
   * parsed arguments) joins the other tasks of that id in Taskd.m_duplicateMap.
   */
  public void createDuplicateIDAndPutIntoMap()
  {
    String id = (m_props == null) ? null : m_props.getProperty("duplicateID");
    // A task whose data was never generated, or whose id is empty, has no duplicate.
    if (id == null || "".equals(id))
      return;
    m_duplicate = new TaskDuplicate(id, this);
    Taskd.putIntoDuplicateMap(this);
  }

  public TaskDuplicate getDuplicate()
  {
    return m_duplicate;
  }

  /** after a successful run the waiting duplicates are done too (see TaskDuplicate) */
  public void handleDuplicates(boolean parSuccess)
  {
    // After a failed run the duplicates stay waiting.
    if (m_duplicate != null && parSuccess)
      m_duplicate.finishOthers();
  }

  /** the script's cleanup: releases what the task holds (references on the objects) */
  public void runCleanup() throws Exception
  {
    // Shell tasks have no cleanup.
    if (!"class".equals(m_type))
      return;
    // The data is generated first, so cleanup also works for a task whose script data was never
    // read.
    if (m_props == null)
      generateTaskSpecificData();
    Taskd.getScript(m_scriptName).cleanup(m_props);
  }

  /*****************************************************************************************************************
   * INFO FOR THE TABLES
   *****************************************************************************************************************/

  /** the value of a column of the jobs/sub-jobs/tasks tables (codes of the fields table) */
  private String getValue(String parCode, String parStatus)
  {
    String value;
    if ("1JID".equals(parCode)) value = m_jobID;
    else if ("1SID".equals(parCode)) value = m_subjobID;
    else if ("1TID".equals(parCode) || "1TNO".equals(parCode)) value = m_taskID;
    else if ("1QUE".equals(parCode)) value = parStatus;
    else if ("1RPR".equals(parCode)) value = "" + m_relPriority;
    else if ("1BPR".equals(parCode)) value = "" + m_priority;
    else if ("1PRI".equals(parCode)) value = "" + (m_priority - m_relPriority);
    else if ("1SNO".equals(parCode)) value = "1";
    else if ("1TYP".equals(parCode))
      value = "class".equals(m_type) ? m_scriptName.substring(m_scriptName.lastIndexOf('.') + 1) : m_type;
    else if ("1SCN".equals(parCode)) value = m_printString;
    else if ("1RES".equals(parCode)) value = m_longResources.isEmpty() ? join(m_origResourceNames) : join(m_longResources);
    else if ("1DAT".equals(parCode)) value = m_dateTime;
    else if ("1JNA".equals(parCode)) value = m_jobInfo.getProperty("1JNA", m_displayName);
    else
    {
      // The job's data is asked first, then the script's values.
      value = m_jobInfo.getProperty(parCode);
      if (value == null)
        value = m_scriptValues.get(parCode);
    }
    // the values of a row are separated by commas
    return value == null ? null : value.replace(',', ';').replace('\n', ' ');
  }

  private static String join(Collection<String> parNames)
  {
    if (parNames == null)
      return null;
    StringBuffer sb = new StringBuffer();
    for (String name : parNames)
      sb.append(name).append(' ');
    return sb.toString().trim();
  }

  /** the row of the tasks table: ",value" for each code */
  public String getInfo(String[] parCodes, String parStatus)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parCodes.length; i++)
      Taskd.addToInfo(sb, getValue(parCodes[i], parStatus));
    return sb.toString();
  }

  /** adds this task's values to the row of its job ("Job") or sub-job ("Subjob") */
  public void getAggregatedInfo(Hashtable<String, Hashtable<String, Set<String>>> parAggregated, String[] parCodes,
                                String parStatus, String parObjectType)
  {
    String key = "Job".equals(parObjectType) ? m_jobID : Taskd.createfullID(m_jobID, m_subjobID);
    Hashtable<String, Set<String>> row = parAggregated.get(key);
    if (row == null)
    {
      row = new Hashtable<String, Set<String>>();
      parAggregated.put(key, row);
    }
    for (int i = 0; i < parCodes.length; i++)
    {
      if (!Taskd.isAggregated(parCodes[i]))
        continue;
      // For 1SNO the sub-job ids themselves are collected, so the distinct sub-jobs of a job can
      // be counted.
      String value = "1SNO".equals(parCodes[i]) ? m_subjobID : getValue(parCodes[i], parStatus);
      if (value == null)
        continue;
      Set<String> values = row.get(parCodes[i]);
      if (values == null)
      {
        values = new TreeSet<String>();
        row.put(parCodes[i], values);
      }
      // The TreeSet keeps each value once, sorted, however many tasks give it.
      values.add(value);
    }
  }
}
