package mellevex.util;

import mellevex.imsession.IMEnvBase;

/**
 * The settings of the server's DICOM storage server (the component dicom, run by
 * $DICOM_HOME/ctrl): the site file $DICOM_VAR/server.cfg over the defaults shipped
 * in $DICOM_HOME/cfg/server.cfg, rec files with the keys
 * PORT_TCP, PORT_TLS (0: none), AE_TITLE, ARCHIVE_AE_TITLE (unset: no archive),
 * PREFERRED_TS (a code of DeviceConfig.TRANSFER_SYNTAXES), MAX_PDU (bytes),
 * SEND_TIMEOUT, RECEIVE_TIMEOUT, CONNECTION_TIMEOUT, WAIT_TIMEOUT (seconds, 0: none),
 * QR_LIMIT (most answers of a query, 0: no limit), STORESCU_FLAGS (the options of
 * the sending program), and the yes/no settings CASE_INSENSITIVE, EMPTY_MATCHING,
 * REMOVE_PRIVATE_TAGS, SENDING_UPDATES, KEEPALIVE ("true"/"false", unset: DEFAULT).
 * A new SystemConfig reads them; save() writes them all to the site file.
 */
public class SystemConfig
{
  private static final String SITE_FILE = IMEnvBase.getEnv("DICOM_VAR")+"/server.cfg";

  private IMProperties m_props =
    new DualPropsConfigReader(SITE_FILE,IMEnvBase.getEnv("DICOM_HOME")+"/cfg/server.cfg").getProperties();

  public void save()
  {
    m_props.recWrite(SITE_FILE);
  }

  /** a number setting, 0 when unset or not a number */
  private int getInt(String parKey)
  {
    try
    {
      return Integer.parseInt(m_props.getProperty(parKey).trim());
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /** a text setting; null removes it */
  private void setString(String parKey, String parValue)
  {
    if (parValue == null)
      m_props.remove(parKey);
    else
      m_props.setProperty(parKey,parValue);
  }

  private DeviceConfig.DcBool getBool(String parKey)
  {
    String value = m_props.getProperty(parKey);
    if ("true".equals(value)) return DeviceConfig.DcBool.TRUE;
    if ("false".equals(value)) return DeviceConfig.DcBool.FALSE;
    return DeviceConfig.DcBool.DEFAULT;
  }

  private void setBool(String parKey, DeviceConfig.DcBool parValue)
  {
    setString(parKey,(parValue == DeviceConfig.DcBool.DEFAULT) ? null : String.valueOf(parValue == DeviceConfig.DcBool.TRUE));
  }

  public int getPortTCP()
  {
    return getInt("PORT_TCP");
  }

  public void setPortTCP(int parValue)
  {
    m_props.setProperty("PORT_TCP",String.valueOf(parValue));
  }

  public int getPortTLS()
  {
    return getInt("PORT_TLS");
  }

  public void setPortTLS(int parValue)
  {
    m_props.setProperty("PORT_TLS",String.valueOf(parValue));
  }

  public int getMaxPDU()
  {
    return getInt("MAX_PDU");
  }

  public void setMaxPDU(int parValue)
  {
    m_props.setProperty("MAX_PDU",String.valueOf(parValue));
  }

  public int getSendTimeout()
  {
    return getInt("SEND_TIMEOUT");
  }

  public void setSendTimeout(int parValue)
  {
    m_props.setProperty("SEND_TIMEOUT",String.valueOf(parValue));
  }

  public int getReceiveTimeout()
  {
    return getInt("RECEIVE_TIMEOUT");
  }

  public void setReceiveTimeout(int parValue)
  {
    m_props.setProperty("RECEIVE_TIMEOUT",String.valueOf(parValue));
  }

  public int getConnectionTimeout()
  {
    return getInt("CONNECTION_TIMEOUT");
  }

  public void setConnectionTimeout(int parValue)
  {
    m_props.setProperty("CONNECTION_TIMEOUT",String.valueOf(parValue));
  }

  public int getWaitTimeout()
  {
    return getInt("WAIT_TIMEOUT");
  }

  public void setWaitTimeout(int parValue)
  {
    m_props.setProperty("WAIT_TIMEOUT",String.valueOf(parValue));
  }

  public int getQueryRetrieveLimit()
  {
    return getInt("QR_LIMIT");
  }

  public void setQueryRetrieveLimit(int parValue)
  {
    m_props.setProperty("QR_LIMIT",String.valueOf(parValue));
  }

  public String getAETitle()
  {
    return m_props.getProperty("AE_TITLE");
  }

  public void setAETitle(String parValue)
  {
    setString("AE_TITLE",parValue);
  }

  public String getArchiveAETitle()
  {
    return m_props.getProperty("ARCHIVE_AE_TITLE");
  }

  public void setArchiveAETitle(String parValue)
  {
    setString("ARCHIVE_AE_TITLE",parValue);
  }

  public String getPreferredTS()
  {
    return m_props.getProperty("PREFERRED_TS");
  }

  public void setPreferredTS(String parValue)
  {
    setString("PREFERRED_TS",parValue);
  }

  public String getStorescuFlags()
  {
    return m_props.getProperty("STORESCU_FLAGS","");
  }

  public void setStorescuFlags(String parValue)
  {
    setString("STORESCU_FLAGS",parValue);
  }

  public DeviceConfig.DcBool getCaseInsensitive()
  {
    return getBool("CASE_INSENSITIVE");
  }

  public void setCaseInsensitive(DeviceConfig.DcBool parValue)
  {
    setBool("CASE_INSENSITIVE",parValue);
  }

  public DeviceConfig.DcBool getEmptyMatching()
  {
    return getBool("EMPTY_MATCHING");
  }

  public void setEmptyMatching(DeviceConfig.DcBool parValue)
  {
    setBool("EMPTY_MATCHING",parValue);
  }

  public DeviceConfig.DcBool getRemovePrivateTags()
  {
    return getBool("REMOVE_PRIVATE_TAGS");
  }

  public void setRemovePrivateTags(DeviceConfig.DcBool parValue)
  {
    setBool("REMOVE_PRIVATE_TAGS",parValue);
  }

  public DeviceConfig.DcBool getSendingUpdates()
  {
    return getBool("SENDING_UPDATES");
  }

  public void setSendingUpdates(DeviceConfig.DcBool parValue)
  {
    setBool("SENDING_UPDATES",parValue);
  }

  public DeviceConfig.DcBool getKeepAliveBetweenStudies()
  {
    return getBool("KEEPALIVE");
  }

  public void setKeepAliveBetweenStudies(DeviceConfig.DcBool parValue)
  {
    setBool("KEEPALIVE",parValue);
  }
}
