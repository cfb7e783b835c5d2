package mellevex.layout.datasource;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A study as its layouts show it: the entry of the "study" level of the database layouts (see DBLayoutFactory)
 * whose STYIUID is the study's. A study that isn't in the table shows no values and none can be changed.
 */
public class StudyDataSource extends DBLayoutDataSource
{
  public static final String LEVEL = "study";

  public StudyDataSource(IMSession parSession, String parStudy) throws IMException, SQLException
  {
    this(parSession,parStudy,DBLayoutFactory.getDefaultFieldManager(parSession,LEVEL).getFields());
  }

  private StudyDataSource(IMSession parSession, String parStudy, String[] parFields) throws IMException, SQLException
  {
    super(parSession,LEVEL,DBLayoutFactory.getDefaultDBLDS(parSession,LEVEL).getTable(),parFields);
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from "+getTable()+" where STYIUID=?");
    try
    {
      ps.setString(1,parStudy);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        return;
      // a field of two columns (date and time) is their values one after the other
      for (int i=0; i<parFields.length; i++)
      {
        String db = IMBaseFieldManager.staticGetDbName(parFields[i]);
        StringBuffer value = new StringBuffer();
        for (String column : (db == null) ? new String[0] : db.split(","))
          if (rs.getString(column) != null)
            value.append(rs.getString(column));
        m_entry.setProperty(parFields[i],value.toString());
      }
    }
    finally
    {
      ps.close();
    }
  }
}
