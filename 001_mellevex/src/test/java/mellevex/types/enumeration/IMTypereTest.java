/*
 * Tests the server ("re") type's select and the network configuration it is built from. Before
 * each test, dotcom.cfg lists four servers, with PARENT_ entries chaining EAST, EAST2 and east3
 * and giving LOCAL the parent west. Two Access rows are also added: re1 has no server restriction
 * and re2 is restricted to EAST. After each test the file is written with null and the rows are
 * deleted.
 */
package mellevex.types.enumeration;

import static org.junit.Assert.*;

import com.hs.erad.Helper;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.IMType;

import java.util.Arrays;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IMTypereTest
{
  private static final String NETWORK = IMEnvBase.getEnv("CONF")+"/dotcom.cfg";

  @Before
  public void configureNetwork() throws Exception
  {
    Helper.writeTextFile(NETWORK,"SERVERS=\"west EAST EAST2 east3\"\nPARENT_EAST2=\"EAST\"\nPARENT_east3=\"EAST2\"\n"
                         +"PARENT_LOCAL=\"west\"\n");
    IMEnv.getDB().createStatement().executeUpdate("insert into Access (ID,RESTRICTSERVER) values ('re1',''),('re2','EAST')");
  }

  @After
  public void removeNetwork() throws Exception
  {
    Helper.writeTextFile(NETWORK,null);
    IMEnv.getDB().createStatement().executeUpdate("delete from Access where ID like 're_'");
  }

  /**
   * Builds a new session that carries only the user id, so the servers offered depend on that id's
   * Access row alone.
   */
  private static String select(String parUser, String parValue) throws Exception
  {
    IMSession session = new IMSession();
    session.regID = parUser;
    return IMType.getTypeFor("re").input("cServer",parValue,false,session,null);
  }

  // the servers of the network, sorted; a user restricted to a server gets it and those below it
  @Test
  public void offersTheServersTheUserMayUse() throws Exception
  {
    // An unrestricted user gets all five servers sorted without regard to case (EAST, EAST2,
    // east3, LOCAL, west). LOCAL is included although SERVERS does not list it, and the given
    // value is marked SELECTED.
    assertEquals("<SELECT name=\"cServer_r\" id=\"id_URES_sel\" >\n  <OPTION value=\"EAST\">EAST\n"
                 +"  <OPTION value=\"EAST2\">EAST2\n  <OPTION value=\"east3\" SELECTED>east3\n"
                 +"  <OPTION value=\"LOCAL\">LOCAL\n  <OPTION value=\"west\">west\n</SELECT>",select("re1","east3"));
    // A user with no Access row gets the same list as the unrestricted one.
    assertEquals(select("re1","east3"),select("nobody","east3"));
    // re2 is restricted to EAST, so it gets EAST and the servers below it, EAST2 and east3. An
    // empty value selects no option.
    assertEquals("<SELECT name=\"cServer_r\" id=\"id_URES_sel\" >\n  <OPTION value=\"EAST\">EAST\n"
                 +"  <OPTION value=\"EAST2\">EAST2\n  <OPTION value=\"east3\">east3\n</SELECT>",select("re2",""));
    assertEquals(5,((IMTypeEnum) IMType.getTypeFor("re")).enumValues().length);
    assertEquals("All",IMType.getTypeFor("re").displayText(""));
    Properties parts = new Properties();
    parts.setProperty("r","EAST2");
    // convertInput reads the part keyed r, which matches the _r suffix in the select's name.
    assertEquals("EAST2",IMType.getTypeFor("re").convertInput(parts));
  }

  // two users whose servers differ render the select at once: each gets his own servers
  @Test
  public void concurrentUsersGetTheirOwnServers() throws Exception
  {
    // The expected pages are rendered once on this thread first. Each thread then renders up to
    // 300 times, and the first mismatch or exception it meets is stored in wrong[0]. The loop
    // condition of both threads checks that slot, so one failure ends both loops.
    final String all = select("re1","");
    final String east = select("re2","");
    final String[] wrong = new String[1];
    Thread[] users = new Thread[2];
    for (int t = 0; t < users.length; t++)
    {
      final String user = t == 0 ? "re1" : "re2";
      users[t] = new Thread()
      {
        public void run()
        {
          try
          {
            for (int i = 0; i < 300 && wrong[0] == null; i++)
            {
              String html = select(user,"");
              if (!html.equals("re1".equals(user) ? all : east))
                wrong[0] = user + ": " + html;
            }
          }
          catch (Exception e)
          {
            wrong[0] = user + ": " + e;
          }
        }
      };
      users[t].start();
    }
    for (int t = 0; t < users.length; t++)
      users[t].join();
    assertNull(wrong[0]);
  }

  // the network's tree: this server's parent and children, a server not in it has no subtree
  @Test
  public void readsTheNetworkTree() throws Exception
  {
    DotcomDevice self = DotcomConfig.selfDevice();
    // The local device has west as its parent, as PARENT_LOCAL says, and no server names LOCAL as
    // its parent, so it has no children.
    assertTrue(self.isParent("west") && self.getChildren().length == 0);
    // A subtree starts with the named server and then lists its descendants: EAST2, then east3,
    // whose parent is EAST2. EAST, above EAST2, is not included.
    assertEquals(Arrays.asList("EAST2","east3"),DotcomConfig.getConfig().getSubtree("EAST2"));
    assertTrue(DotcomConfig.getConfig().getSubtree("NORTH").isEmpty());
    assertTrue(DotcomConfig.hasMultipleClusters());
    // After the file is written with null, only LOCAL is left, there are no longer multiple
    // clusters, and LOCAL has no parent.
    Helper.writeTextFile(NETWORK,null);
    assertArrayEquals(new String[] { "LOCAL" },DotcomConfig.getConfig().getServers());
    assertFalse(DotcomConfig.hasMultipleClusters());
    assertNull(DotcomConfig.selfDevice().getParent());
  }
}
