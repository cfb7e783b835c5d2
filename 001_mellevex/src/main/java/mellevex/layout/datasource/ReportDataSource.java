package mellevex.layout.datasource;

import mellevex.imsession.IMSession;

import java.util.Properties;
import java.util.Vector;

/**
 * A study's report as the report page reads it (ReportToolbox.parseReport): the report's values, its
 * interpretations (the report and its addenda) and its external reports. Any of them may be null.
 */
public class ReportDataSource extends LayoutDataSource
{
  protected Properties m_report;
  protected Vector<Properties> m_interpretations;
  protected Vector<Properties> m_externals;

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
}
