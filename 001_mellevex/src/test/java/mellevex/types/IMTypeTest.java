/*
 * Tests how a column's type is found: a row added to the fields table gives column TLVL the type
 * code ll, the type is then looked up by column id and by code, and the finally block deletes the
 * row so the table is left as it was.
 */
package mellevex.types;

import static org.junit.Assert.*;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.enumeration.IMTypell;

import java.sql.PreparedStatement;
import org.junit.Test;

public class IMTypeTest
{
  // a type is the class IMType<code>; the type of a field is its code in the fields table
  @Test
  public void typeOfAFieldFromTheFieldsTable() throws Exception
  {
    String fields = IMEnvBase.getEnv("FIELDSTBL");
    PreparedStatement ps = IMEnv.getDB().prepareStatement("insert into "+fields+" (ID,DBNAME,TYPE) values ('TLVL','LVL','ll')");
    ps.executeUpdate();
    try
    {
      assertTrue(IMType.getTypeForColid("TLVL") instanceof IMTypell);
      assertSame(IMType.getTypeFor("ll"),IMType.getTypeForColid("TLVL"));
      // A column id with no row in the fields table gives a plain IMType rather than a subclass,
      // while an unknown type code gives null.
      assertEquals(IMType.class,IMType.getTypeForColid("NONE").getClass());
      assertNull(IMType.getTypeFor("NoSuchType"));
    }
    finally
    {
      IMEnv.getDB().prepareStatement("delete from "+fields+" where ID='TLVL'").executeUpdate();
    }
  }
}
