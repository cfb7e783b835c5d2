package mellevex.util;

import com.hs.erad.Helper;
import mellevex.imsession.IMEnvBase;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One record of the operation log (who did what to which object), written as one
 * line through a Syslog of the facility LOG_OPER_FACILITY, i.e. to the file
 * $VAR/log/<LOG_OPER_FACILITY>.log of the run folder:
 * <Level> <action> FIELD="value" ... (the fields in the order of FIELD).
 */
public class OperLogEntry
{
  /** what an entry is about; the operation log is filtered by these names */
  public enum LEVEL
  {
    ADMIN("Admin"),
    STUDY("Study"),
    SERIES("Series"),
    OBJECT("Object");

    private String m_name;

    LEVEL(String parName)
    {
      m_name = parName;
    }

    public String getName()
    {
      return m_name;
    }
  }

  public enum FIELD
  {
    USER, STUDY, FNAME, PNAME, MODALITY, HOST, FAX_NUMBER, CHANGES, STATUS, PARTIAL, MESSAGE,
    SERVER_DICOM_TCP_PORT, SERVER_DICOM_TLS_PORT, SERVER_DICOM_STORAGE_AE, SERVER_DICOM_ARCHIVE_AE,
    SERVER_DICOM_PREFERRED_TS, SERVER_DICOM_MAX_PDU, SERVER_DICOM_RECEIVE_TIMEOUT, SERVER_DICOM_SEND_TIMEOUT,
    SERVER_DICOM_CASESENSITIVE, SERVER_DICOM_EMPTYMATCHING, SERVER_FILTERED_LIMIT
  }

  private LEVEL m_level;
  private String m_action;
  private EnumMap<FIELD,String> m_fields = new EnumMap<FIELD,String>(FIELD.class);

  public OperLogEntry(LEVEL parLevel, String parAction)
  {
    m_level = parLevel;
    m_action = parAction;
  }

  public void setLevel(LEVEL parLevel)
  {
    m_level = parLevel;
  }

  /** a null value leaves the field out */
  public void setField(FIELD parField, String parValue)
  {
    if (parValue == null)
      m_fields.remove(parField);
    else
      m_fields.put(parField,parValue);
  }

  public void log(Syslog parLog, int parPriority)
  {
    StringBuffer sb = new StringBuffer(m_level.getName()+" "+m_action);
    Iterator<Map.Entry<FIELD,String>> it = m_fields.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<FIELD,String> field = it.next();
      String value = Helper.replace(Helper.replace(field.getValue(),"\\","\\\\"),"\"","\\\"");
      sb.append(" "+field.getKey()+"=\""+Helper.replace(value,"\n","\\n")+"\"");
    }
    parLog.syslog(parPriority,sb.toString());
  }

  public void log(String parIdent, int parOption, int parPriority)
  {
    log(new Syslog(parIdent,parOption,IMEnvBase.getEnv("LOG_OPER_FACILITY")),parPriority);
  }
}
