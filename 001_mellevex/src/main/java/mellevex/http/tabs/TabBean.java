package mellevex.http.tabs;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;
import mellevex.util.RunCommandResult;

/**
 * The licence check. The licence source is the tool
 * $HOME/component/license/check.sh, asked for one licence at a time: a licence
 * bit (1 HL7, 2 Q/R, 4 archive, 8 media export, 16 DICOM print, 32 scheduler log
 * levels, 64 scanning, 128 notify, 256 prefetch, 512 report editing, 1024
 * dictation, 2048 product type, 4096 fax) or "scheduler". A licence is granted
 * only when the tool exits with 0; a tool that is missing or fails refuses it.
 */
public class TabBean
{
  public static boolean hasLicense(int parBit)
  {
    return askLicense(String.valueOf(parBit));
  }

  public static boolean hasSchedulerLicense()
  {
    return askLicense("scheduler");
  }

  private static boolean askLicense(String parLicense)
  {
    RunCommandResult res = Helper.runCommandEx(
      new String[] { IMEnvBase.getEnv("HOME")+"/component/license/check.sh", parLicense },
      new String[] { "HOME="+IMEnvBase.getEnv("HOME") });
    if (res.getExitCode() != 0)
      Helper.DEBUG("TabBean","licence "+parLicense+" refused: "+res.getError());
    return res.getExitCode() == 0;
  }
}
