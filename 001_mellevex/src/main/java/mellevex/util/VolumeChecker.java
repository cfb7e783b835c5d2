package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.GregorianCalendar;

/**
 * The server's study volume of a year, predicted from the studies of the last DAYS
 * days (studies with images, by study date, in STUDYTBL).
 */
public class VolumeChecker
{
  private static final int DAYS = 30;

  /** the number of studies of a year */
  public static String predictAnnualCount()
  {
    return predict("count(*)");
  }

  /** the KB of the studies of a year (their STUDYSIZE) */
  public static String predictAnnualVolume()
  {
    return predict("sum(STUDYSIZE)");
  }

  private static String predict(String parAggregate)
  {
    GregorianCalendar day = new GregorianCalendar();
    String today = Helper.calcDayStr(day);
    day.add(GregorianCalendar.DAY_OF_YEAR,-DAYS);
    try
    {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select "+parAggregate+" from "+IMEnvBase.getEnv("STUDYTBL")
        +" where FOLDER='' and NUMOFIMG>0 and STUDYDATE>? and STUDYDATE<=?");
      ps.setString(1,Helper.calcDayStr(day));
      ps.setString(2,today);
      ResultSet rs = ps.executeQuery();
      rs.next();
      long sum = rs.getLong(1);
      ps.close();
      return String.valueOf(365*sum/DAYS);
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("VolumeChecker",Helper.throwable2String(e));
      return "unknown";
    }
  }
}
