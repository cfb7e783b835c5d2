package mellevex.types.enumeration;

import static org.junit.Assert.*;

import mellevex.types.IMType;

import org.junit.Test;

public class IMTypellTest
{
  // the levels offered: sorted, without OBJECT and SERIES, and without the scheduler levels (no licence)
  @Test
  public void offersTheLicensedLevelsSorted() throws Exception
  {
    IMTypeEnum type = (IMTypeEnum) IMType.getTypeFor("ll");

    assertArrayEquals(new String[] { "Admin", "Study" },type.enumValues());
    // The select's name gets "_s" added, and the current value is marked SELECTED.
    assertEquals("<SELECT name=\"cLevel_s\">\n  <OPTION value=\"Admin\">Admin\n"
                 +"  <OPTION value=\"Study\" SELECTED>Study\n</SELECT>",
                 type.input("cLevel","Study",false,null,null));
  }
}
