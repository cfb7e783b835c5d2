package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.Properties;
import java.util.Vector;

/**
 * A study's report as the report page reads it (ReportToolbox.parseReport): the report's values, its
 * interpretations (the report and its addenda) and its external reports. Any of them may be null.
 * The fields of the source "addendum" are those of the interpretation the layout shows, the last one (the
 * report, or the addendum added to it), posted as int<n>_<field>; the others are the report's, posted by
 * their names. A field can be changed until the report (an addendum's: the addendum) is final.
 */
public class ReportDataSource extends LayoutDataSource
{
  protected Properties m_report;
  protected Vector<Properties> m_interpretations;
  protected Vector<Properties> m_externals;

  public static final String ADDENDUM = "addendum";
  private static final FieldPointer STATID = new FieldPointer(ADDENDUM,"statid");

  public ReportDataSource(IMSession parSession, Properties parReport, Vector<Properties> parInterpretations,
                          Vector<Properties> parExternals)
  {
    super(parSession);
    m_report = parReport;
    m_interpretations = parInterpretations;
    m_externals = parExternals;
  }

  /** the report has interpretations and all are approved (Final) */
  public boolean isFinal()
  {
    if (m_interpretations == null || m_interpretations.isEmpty())
      return false;
    for (Properties interp : m_interpretations)
      if (!"APPROVED".equals(interp.getProperty("statid")))
        return false;
    return true;
  }

  /** the number of the interpretation shown */
  private int getInterpretationNum()
  {
    return (m_interpretations == null) ? 0 : Math.max(m_interpretations.size()-1,0);
  }

  private Properties getValues(FieldPointer parField)
  {
    if (!ADDENDUM.equals(parField.m_source.m_sname))
      return m_report;
    if (m_interpretations == null || m_interpretations.isEmpty())
      return null;
    return m_interpretations.get(getInterpretationNum());
  }

  public String getValue(FieldPointer parField, String parDefault)
  {
    Properties values = getValues(parField);
    return (values == null) ? parDefault : values.getProperty(parField.m_sfieldID,parDefault);
  }

  public boolean isEditable(FieldPointer parField)
  {
    if (ADDENDUM.equals(parField.m_source.m_sname))
      return !"APPROVED".equals(getValue(STATID,null));
    return !isFinal();
  }

  public String getFormInputName(FieldPointer parField)
  {
    if (ADDENDUM.equals(parField.m_source.m_sname))
      return new FieldInstancePointer(parField,"int"+getInterpretationNum()).composeFormInputName();
    return super.getFormInputName(parField);
  }
}
