package mellevex.http.tabs;

import static org.junit.Assert.*;

import org.junit.Test;

public class TabBeanTest
{
  // the licence source (the stand-in) refuses every licence
  @Test
  public void everyLicenceIsRefused()
  {
    assertFalse(TabBean.hasLicense(32));
    assertFalse(TabBean.hasLicense(4096));
    assertFalse(TabBean.hasSchedulerLicense());
  }
}
