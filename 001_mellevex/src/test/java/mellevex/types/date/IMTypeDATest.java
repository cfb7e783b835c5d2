package mellevex.types.date;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

import java.io.File;
import java.util.Properties;
import org.junit.After;
import org.junit.Test;

/** Dates and times typed into a form, as the date (DA) and time (TM) types store them */
public class IMTypeDATest
{
  /**
   * The format file lives in CONF. It is deleted after each test so the default m/d/Y applies
   * again.
   */
  private static final String FORMAT = IMEnvBase.getEnv("CONF")+"/dateformat.cfg";

  @After
  public void removeFormat()
  {
    new File(FORMAT).delete();
  }

  private static String convert(String parType, String parText) throws IMException
  {
    Properties parts = new Properties();
    // A null text leaves "t" unset, which the type treats as no input at all.
    if (parText != null)
      parts.setProperty("t",parText);
    return IMType.getTypeFor(parType).convertInput(parts);
  }

  private static void refused(String parType, String parText)
  {
    try
    {
      // fail throws AssertionError, not IMException, so an accepted text is not swallowed. The
      // message shows what the text became.
      fail(parText+" -> "+convert(parType,parText));
    }
    catch (IMException e)
    {
      // refused
    }
  }

  // a date in the server's format (default m/d/Y), or already YYYYMMDD; "" empties the field; no input or no date is refused
  @Test
  public void dateInTheServersFormat() throws Exception
  {
    // " 19750421" shows that a leading space is trimmed. "2/7/2024" shows that one-digit month and
    // day are padded to 20240207.
    assertEquals("19750421 19750421 20240207 ",convert("DA","04/21/1975")+" "+convert("DA"," 19750421")+" "+convert("DA","2/7/2024")
                 +" "+convert("DA",""));
    refused("DA",null);
    refused("DA","31/31/ab");
    // An impossible day is refused rather than rolled over into March.
    refused("DA","02/30/2024");
    refused("DA","04/21/1975x");
    refused("DA","20240230");

    Helper.writeTextFile(FORMAT,"d-M-y\n");
    // A two-digit year becomes 1975 or 2024 here. Month names are matched without regard to case
    // ("feb").
    assertEquals("19750421 20240207",convert("DA","21-Apr-75")+" "+convert("DA","07-feb-24"));
    refused("DA","04/21/1975");
    // A format line without a trailing newline is read as well.
    Helper.writeTextFile(FORMAT,"Y. m. d");
    assertEquals("20241231",convert("DA","2024. 12. 31"));
  }

  // hh:mm[:ss] or hhmm[ss] as HHMM[SS]; "" empties the field; hours past 23, minutes or seconds past 59 are refused
  @Test
  public void timeTyped() throws Exception
  {
    assertEquals("0905 143015 1430 ",convert("TM","9:05")+" "+convert("TM","14:30:15")+" "+convert("TM","1430")+" "+convert("TM",""));
    refused("TM",null);
    refused("TM","24:00");
    refused("TM","12:60");
    refused("TM","12:30:60");
    // Mixing a colon with joined minutes and seconds is refused.
    refused("TM","14:3015");
    refused("TM","2pm");
  }
}
