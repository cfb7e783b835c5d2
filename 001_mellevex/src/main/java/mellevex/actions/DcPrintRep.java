package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.ConfigFileResult;
import mellevex.tables.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The printers that reports and attachments are printed on, kept in printers.cfg
 * ($CONF/printers, else the default of $CASES_HOME/cfg): one printer a line, the
 * first the most preferred, "NAME [lp option]..." with NAME the lp destination.
 */
public class DcPrintRep
{
  public static final String PRINTERS_CFG = "printers.cfg";

  /** the printers' lines, in order of priority */
  private static List<String> readPrinters()
  {
    List<String> lines = new ArrayList<String>();
    Result rsd = new ConfigFileResult(PRINTERS_CFG,IMEnvBase.getEnv("CASES_HOME")+"/cfg",
                                      IMEnvBase.getEnv("CONF")+"/printers");
    while (rsd.next())
      lines.add(rsd.getValue(""));
    return lines;
  }

  /** the names of the printers, the most preferred first */
  public static List<String> getPrintersPrioritized()
  {
    List<String> printers = new ArrayList<String>();
    for (String line : readPrinters())
      printers.add(new StringTokenizer(line).nextToken());
    return printers;
  }

  /**
   * the lp options that print on a printer: "-d NAME" and the options of its
   * line; none (lp's default destination) for no printer or one not configured
   */
  public static String[] getPrinterOps(String parPrinter)
  {
    List<String> ops = new ArrayList<String>();
    for (String line : readPrinters())
    {
      StringTokenizer tok = new StringTokenizer(line);
      if (!tok.nextToken().equals(parPrinter))
        continue;
      ops.add("-d");
      ops.add(parPrinter);
      while (tok.hasMoreTokens())
        ops.add(tok.nextToken());
      break;
    }
    return ops.toArray(new String[0]);
  }
}
