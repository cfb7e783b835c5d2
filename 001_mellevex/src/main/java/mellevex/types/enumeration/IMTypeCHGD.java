package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;

/**
 * How the lists show that a study changed since the user last saw it: one of
 * CHANGEDPRESENTATIONS, the key ChangedPresentation of GUI_CONF.
 */
public class IMTypeCHGD
{
  public static final String[] CHANGEDPRESENTATIONS = { "Icon", "Color", "None" };

  /** the presentation set, the first one when none (or an unknown one) is set */
  public static String getChangedPresentation()
  {
    String present = IMEnv.getConfigProperty(IMEnv.GUI_CONF,"ChangedPresentation",CHANGEDPRESENTATIONS[0]);
    for (int i=0; i<CHANGEDPRESENTATIONS.length; i++)
      if (CHANGEDPRESENTATIONS[i].equals(present))
        return present;
    return CHANGEDPRESENTATIONS[0];
  }
}
