package mellevex.scheduler;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * What the server's pages ask the scheduler. Its orders are the studies of STUDYTBL
 * that have an order number (ORDERNUM), dated by their study date.
 */
public class SchedulerInterface
{
  /** the number of orders dated after parFromDay up to parToDay (YYYYMMDD); 0 if the database can't tell */
  public static int getOrderNum(String parFromDay, String parToDay)
  {
    try
    {
      // The lower bound is exclusive and the upper inclusive, so back-to-back ranges never count a
      // day twice. Rows with an empty ORDERNUM are left out.
      PreparedStatement ps = IMEnv.getDB().prepareStatement("select count(*) from "+IMEnvBase.getEnv("STUDYTBL")
        +" where ORDERNUM<>'' and STUDYDATE>? and STUDYDATE<=?");
      try
      {
        ps.setString(1,parFromDay);
        ps.setString(2,parToDay);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt(1);
      }
      finally
      {
        ps.close();
      }
    }
    catch (Exception e)
    {
      Helper.ERRORLOG("SchedulerInterface.getOrderNum",Helper.throwable2String(e));
      return 0;
    }
  }
}
