/*
 * Builds, once at class load, the case-insensitively sorted log level names for this enumeration
 * type: each OperLogEntry.LEVEL name except OBJECT and SERIES, plus the fixed SCHLEVELS names when
 * TabBean.hasLicense(32) holds. enumValues returns that static array itself.
 */
package mellevex.types.enumeration;

import mellevex.http.tabs.TabBean;
import com.hs.erad.Helper;
import mellevex.util.OperLogEntry;

/**
 *
 * Diese Datenklasse enthält alle Level für die Log-Verwaltung<br><br>
 *
 ****************************************************************************/

final public class IMTypell extends IMTypeEnum {
  final public static String[] SCHLEVELS = { 
    "Device",
    "Facility",
    "ICD9 Code",
    "Insurance Provider",
    "Order",
    "Patient",
    "Procedure",
    "Referring Physician" };          // nur Lizenz bezogen

  static String[] m_allLevels;

  static {
    OperLogEntry.LEVEL[] levels = OperLogEntry.LEVEL.values();
  
    if (TabBean.hasLicense(32)) {
      // The size assumes both skipped levels occur once, so 10 levels give 10+8-2 = 16 slots.
      m_allLevels = new String[levels.length+SCHLEVELS.length-2];

      int n = 0;
      for (int i=0; i<levels.length; i++)
        if (!OperLogEntry.LEVEL.OBJECT.equals(levels[i]) &&
            !OperLogEntry.LEVEL.SERIES.equals(levels[i])) // Level Object + Series werden ausgelassen
        m_allLevels[n++] = levels[i].getName();
      // The extra names start right after the filtered levels, at index levels.length-2; with 10
      // levels they fill slots 8 to 15.
      for (int i=0; i<SCHLEVELS.length; i++)
        m_allLevels[levels.length+i-2] = SCHLEVELS[i];
    }
    else {
      m_allLevels = new String[levels.length-2];

      int n = 0;
      for (int i=0; i<levels.length; i++)
        if (!OperLogEntry.LEVEL.OBJECT.equals(levels[i]) &&
            !OperLogEntry.LEVEL.SERIES.equals(levels[i])) // Level Object + Series werden ausgelassen
        m_allLevels[n++] = levels[i].getName();
    }
    
    m_allLevels = Helper.sortCaseInSensitive(m_allLevels);
  }

  public String[] enumValues() { return m_allLevels; }
}
