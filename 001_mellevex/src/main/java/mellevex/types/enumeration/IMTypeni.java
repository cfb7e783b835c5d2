package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;

/**
 * The normality of a report (normal or not): its settings, keys of GUI_CONF:
 * NormalityLabel (the label the report pages give it, "Normal" when unset),
 * ShowNormality (the report edit panel shows it) and NormalByDefault (a new
 * report is normal), both "true" or "false" (the default).
 */
public class IMTypeni
{
  public static String getNormalityLabel()
  {
    return IMEnv.getConfigProperty(IMEnv.GUI_CONF,"NormalityLabel","Normal");
  }

  public static boolean isNormalityShown()
  {
    return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF,"ShowNormality","false"));
  }

  public static boolean isNormalByDefault()
  {
    return "true".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF,"NormalByDefault","false"));
  }
}
