package mellevex.tables;

import mellevex.imsession.IMSession;

import java.util.Set;

/** A column of a table that is no field: its header and its cell for each row. */
public class Column
{
  private BatchHeader m_header;
  private ActionCell m_cell;

  /** @param parFrame the frame of the page (the links open in the frames their actions name) */
  public Column(BatchHeader parHeader, ActionCell parCell, String parFrame)
  {
    m_header = parHeader;
    m_cell = parCell;
  }

  public String getHeaderHtml(IMSession parSession)
  {
    return (m_header == null) ? "&nbsp;" : m_header.getHtml(parSession);
  }

  public String getCellHtml(Result parRow, IMSession parSession)
  {
    return m_cell.getHtml(parRow, parSession);
  }

  /** the fields of the row the column reads */
  public Set<String> getFields()
  {
    return m_cell.getFields();
  }
}
