package mellevex.imsession;

import static org.junit.Assert.*;

import org.junit.Test;

public class IMEnvTest
{
  @Test
  public void missingKeyIsNull()
  {
    assertNull(IMEnvBase.getEnv("NO_SUCH_KEY"));
  }

  // the settings refer to the system properties of the run: the run folder and the database
  @Test
  public void keysResolveIntoTheRunFolder()
  {
    String home = System.getProperty("mellevex.run");
    assertEquals(home,IMEnvBase.getEnv("HOME"));
    assertEquals(home+"/var/conf",IMEnvBase.getEnv("CONF"));
    assertEquals(home+"/var/conf/security.rec",IMEnv.SECURITY_REC);
    assertEquals(System.getProperty("mellevex.db"),IMEnvBase.getEnv("DB_NAME"));
  }
}
