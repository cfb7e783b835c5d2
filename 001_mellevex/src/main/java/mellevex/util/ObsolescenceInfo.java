package mellevex.util;

import com.hs.erad.Helper;
import mellevex.dicom.DicomTag;
import mellevex.jsputil.StudyToolbox;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Whether a study was nuked or objects of it were invalidated: the study's file .info/obsolete, one entry
 * a line, "study" for the whole study, else the SOP instance uid of an invalidated object.
 */
public class ObsolescenceInfo
{
  private static Set<String> entries(String parStudyUID)
  {
    String text = Helper.readTextFile(RepositoryHandler.getLocation(RepositoryHandler.DATA, parStudyUID) + "/.info/obsolete");
    Set<String> set = new HashSet<String>();
    if (text != null)
    {
      set.addAll(Arrays.asList(text.trim().split("\\s+")));
      set.remove("");
    }
    return set;
  }

  public static boolean isStudyObsolete(String parStudyUID)
  {
    return entries(parStudyUID).contains("study");
  }

  /**
   * Whether the object of the file was invalidated (its SOP instance uid is listed).
   * @throws IOException if the file can't be read as DICOM
   */
  public static boolean isDicomFileObsolete(String parStudyUID, String parFile) throws IOException
  {
    Set<String> set = entries(parStudyUID);
    set.remove("study");
    if (set.isEmpty())
      return false;
    return set.contains(StudyToolbox.readTag(parFile, new DicomTag(0x0008, 0x0018)));
  }
}
