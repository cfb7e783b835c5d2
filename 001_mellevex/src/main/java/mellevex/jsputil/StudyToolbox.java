package mellevex.jsputil;

import com.hs.erad.Helper;
import mellevex.dicom.DicomTag;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Studies: their rows, their DICOM objects (read with dcmtk's dcmdump, $DCMTK_HOME/bin/dcmdump) and
 * their forward rules.
 *
 * Forward rules (the file .info/fwdrules.<device> of a study, one rule a line) say which objects of the
 * study go to the device: "study" all of them, "series <series instance uid>" the objects of a series,
 * "object <file name>" one object.
 */
public class StudyToolbox
{
  /** a study that is an order: a row with an order number and no images yet */
  public static boolean isOrder(String parStudyUID)
  {
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select NUMOFIMG, ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
      try
      {
        ps.setString(1, parStudyUID);
        ResultSet rs = ps.executeQuery();
        return rs.next() && rs.getInt("NUMOFIMG") == 0 && rs.getString("ORDERNUM") != null
          && rs.getString("ORDERNUM").length() > 0;
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("StudyToolbox.isOrder", Helper.throwable2String(e));
      return false;
    }
  }

  /** the patient name and modality of the study's row, for the operation log (none of an unknown study) */
  public static Properties getStudyDataForLogs(String parStudyUID)
  {
    Properties props = new Properties();
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement(
        "select PNAME, MODALITY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
      try
      {
        ps.setString(1, parStudyUID);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
        {
          if (rs.getString("PNAME") != null)
            props.setProperty("PNAME", rs.getString("PNAME"));
          if (rs.getString("MODALITY") != null)
            props.setProperty("MODALITY", rs.getString("MODALITY"));
        }
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      Helper.ERRORLOG("StudyToolbox.getStudyDataForLogs", Helper.throwable2String(e));
    }
    return props;
  }

  /**
   * The value of a tag of a DICOM file (several values separated by "\").
   * @return null if the file has no such tag
   * @throws IOException if the file can't be read as DICOM
   */
  public static String readTag(String parFile, DicomTag parTag) throws IOException
  {
    Process p = new ProcessBuilder(IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmdump", "-q", "+P", parTag.toString(), parFile)
      .redirectErrorStream(true).start();
    BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "ISO-8859-1"));
    String value = null;
    String line;
    String prefix = "(" + parTag.toString() + ")";
    while ((line = in.readLine()) != null)
    {
      if (value == null && line.startsWith(prefix))
      {
        int open = line.indexOf('[');
        int close = line.lastIndexOf(']');
        value = (open > -1 && close > open) ? line.substring(open + 1, close) : "";
      }
    }
    in.close();
    try
    {
      if (p.waitFor() != 0)
        throw new IOException("dcmdump can't read " + parFile);
    }
    catch (InterruptedException e)
    {
      throw new IOException("dcmdump interrupted on " + parFile);
    }
    return value;
  }

  /** the value of a tag of a DICOM file, null if it has none or can't be read */
  public static String getDICOMTag(String parFile, DicomTag parTag)
  {
    try
    {
      return readTag(parFile, parTag);
    }
    catch (IOException e)
    {
      Helper.DEBUG("StudyToolbox.getDICOMTag", e.getMessage());
      return null;
    }
  }

  /** writes the rules file; no rules: the whole study ("study") */
  public static void addRulesToFile(String parFile, Collection<String> parRules) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    if (parRules == null)
      sb.append("study\n");
    else
    {
      for (String rule : parRules)
        sb.append(rule).append("\n");
    }
    File f = new File(parFile);
    f.getParentFile().mkdirs();
    Helper.writeTextFile(parFile, sb.toString());
    if (!f.exists())
      throw new IOException("can't write " + parFile);
  }

  /** the rules of the file */
  public static Collection<String> readRulesFromFile(String parFile) throws IOException
  {
    String text = Helper.readTextFile(parFile);
    if (text == null)
      throw new IOException("can't read " + parFile);
    List<String> rules = new ArrayList<String>();
    String[] lines = text.split("\n");
    for (int i = 0; i < lines.length; i++)
    {
      if (lines[i].trim().length() > 0)
        rules.add(lines[i].trim());
    }
    return rules;
  }

  /**
   * Adds the names of the study's object files the rules take to parObjects.
   * @param parSeriesCache series instance uid of the files already read (file name to uid), kept for a
   *        later call; null to read them every time
   */
  public static void collectObjectsByRules(String parStudyUID, Collection<String> parRules, Set<String> parObjects,
                                           Map<String, String> parSeriesCache)
  {
    File[] files = new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, parStudyUID)).listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++)
    {
      String name = files[i].getName();
      if (files[i].isDirectory() || files[i].isHidden())
        continue;
      for (String rule : parRules)
      {
        if ("study".equals(rule) || ("object " + name).equals(rule))
          parObjects.add(name);
        else if (rule.startsWith("series "))
        {
          String series = (parSeriesCache == null) ? null : parSeriesCache.get(name);
          if (series == null)
          {
            series = getDICOMTag(files[i].getPath(), new DicomTag(0x0020, 0x000E));
            if (parSeriesCache != null && series != null)
              parSeriesCache.put(name, series);
          }
          if (rule.substring(7).trim().equals(series))
            parObjects.add(name);
        }
      }
    }
  }
}
