/*
 * Writes a table page to the session's output in three calls: printScript for the JavaScript the
 * cells and links call, printTableTop for the top cells, and print for the rows. The descriptor
 * supplies all of it: the fields shown, the extra columns by place, the table parameters and the
 * result. The header's sort links and sortMark both read the parameters' sort list, where a
 * leading "-" means descending.
 */
package mellevex.tables;

import com.hs.erad.Helper;
import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Prints a table as its descriptor says: the JavaScript it needs, the row of top cells, and the table of the
 * result's rows with the fields shown, the extra columns and a header whose field names sort the table.
 */
public class Table
{
  private TableDescriptor m_td;

  public Table(TableDescriptor parTd)
  {
    m_td = parTd;
  }

  /** the table's JavaScript: redirPage_b(url) opens url with cBack (this page again), checkAll, showTopCell, joinChecked */
  public void printScript(TableParams parParams, IMSession parSession) throws IOException
  {
    String back = TableParams.getBackParamsForForms(parSession);
    parSession.out.println("<SCRIPT language=\"JavaScript\">");
    // Backslashes are escaped before quotes, so the value stays one JavaScript string; the other
    // order would double the backslashes added for the quotes.
    parSession.out.println("var backURL = \"" + back.replace("\\", "\\\\").replace("\"", "\\\"") + "\";");
    // cBack is joined with "&", so the url is expected to carry a query already.
    parSession.out.println("function redirPage_b(url) { document.location = url + \"&cBack=\" + escape(backURL); }");
    parSession.out.println("function checkAll(frm, on) { for (var i = 0; i < frm.elements.length; i++)"
                           + " if (frm.elements[i].type == \"checkbox\") frm.elements[i].checked = on; }");
    // Toggles an element between shown and hidden.
    parSession.out.println("function showTopCell(id) { var d = document.getElementById(id);"
                           + " d.style.display = (d.style.display == \"none\") ? \"\" : \"none\"; }");
    // Joins the values of the checked boxes of one name with commas into another input, e.g.
    // checked A and C give "A,C"; FieldsTopCell sends its form through it.
    parSession.out.println("function joinChecked(frm, boxes, into) { var s = \"\";"
                           + " for (var i = 0; i < frm.elements.length; i++) if (frm.elements[i].name == boxes && frm.elements[i].checked)"
                           + " s += (s == \"\" ? \"\" : \",\") + frm.elements[i].value; frm.elements[into].value = s; return true; }");
    parSession.out.println("</SCRIPT>");
  }

  /** the row of top cells */
  public void printTableTop(IMSession parSession) throws IMException, IOException
  {
    // A raw list; each element is cast to TopCell, whose HTML is its own cell.
    List cells = m_td.getTopCells();
    TableProperties props = m_td.getTableProperties();
    parSession.out.println("<table width=\"100%\" cellspacing=0 cellpadding=4 bgcolor=\"" + props.getColor("FieldEditRow")
                           + "\"><tr>");
    for (int i = 0; i < cells.size(); i++)
      parSession.out.print(((TopCell) cells.get(i)).getHtml(parSession));
    parSession.out.println("</tr></table>");
  }

  /** the URL sorting the table by the field first (down if it is so up now), the other sort fields after it */
  private String sortURL(String parCode)
  {
    String[] sorts = m_td.getTableParams().getSorts();
    Properties p = new Properties();
    // Clicking the field that leads upward sorts it down; any other click, including on a field
    // that leads downward, sorts it up.
    String first = (sorts.length > 0 && sorts[0].equals(parCode)) ? "-" + parCode : parCode;
    int n = 1;
    p.setProperty("cSort1", parCode);
    p.setProperty("cDesc1", first.startsWith("-") ? "1" : "0");
    // The old sort fields follow in their order and directions, minus the clicked one, until the
    // sort depth is full, e.g. sorts ["A","-B"], click B: cSort1=B up, cSort2=A up.
    for (int i = 0; i < sorts.length && n < m_td.getSortDepth(); i++)
    {
      String code = sorts[i].startsWith("-") ? sorts[i].substring(1) : sorts[i];
      if (code.equals(parCode))
        continue;
      n++;
      p.setProperty("cSort" + n, code);
      p.setProperty("cDesc" + n, sorts[i].startsWith("-") ? "1" : "0");
    }
    // Blanks the remaining slots up to the old sort count so the old sort leaves nothing behind,
    // e.g. sorts ["A","B","C"], depth 2, click C: cSort1=C, cSort2=A, cSort3 empty.
    for (n++; n <= sorts.length; n++)
      p.setProperty("cSort" + n, "");
    // A new order starts again at page 1.
    p.setProperty("cPage", "1");
    return m_td.getTableParams().getURL(p);
  }

  /** the table of the result's rows (from where the result is now) */
  public void print(IMSession parSession) throws IOException
  {
    IMBaseFieldManager fm = m_td.getFieldManager();
    TableProperties props = m_td.getTableProperties();
    String[] fields = m_td.getShownFields();
    Column first = m_td.getExtraColumn("_FIRST");
    // "_FIRST" goes before the fields, a place naming a shown field goes right after that field,
    // and any other place goes at the end, in the order of getExtraColumnPlaces.
    List<Column> last = new ArrayList<Column>();
    for (String place : m_td.getExtraColumnPlaces())
      if (!"_FIRST".equals(place) && !Arrays.asList(fields).contains(place))
        last.add(m_td.getExtraColumn(place));
    if (m_td.isForm())
      parSession.out.println("<FORM " + m_td.formParams + ">");
    parSession.out.println("<TABLE class=\"TableStyle\" border=1 cellspacing=0 cellpadding=2>");
    if (m_td.hasHeader())
    {
      parSession.out.print("<TR bgcolor=\"" + props.getColor("FieldEditRow") + "\">");
      if (first != null)
        parSession.out.print("<TH>" + first.getHeaderHtml(parSession) + "</TH>");
      for (int i = 0; i < fields.length; i++)
      {
        String name = fm.getHeaderName(fields[i]);
        String sort = sortMark(fields[i]);
        if (m_td.isSortable())
          name = "<a href=\"" + Helper.htmlEncode(sortURL(fields[i])) + "\">" + name + "</a>";
        parSession.out.print("<TH nowrap>" + name + sort + "</TH>");
        Column after = m_td.getExtraColumn(fields[i]);
        if (after != null)
          parSession.out.print("<TH>" + after.getHeaderHtml(parSession) + "</TH>");
      }
      for (Column column : last)
        parSession.out.print("<TH>" + column.getHeaderHtml(parSession) + "</TH>");
      parSession.out.println("</TR>");
    }
    Result result = m_td.getResult();
    int row = 0;
    while (result.next())
    {
      // With striping, the second, fourth and later even rows take the StudyRowBg colour.
      boolean coloured = m_td.isStriped() && row % 2 == 1;
      parSession.out.print(coloured ? "<TR bgcolor=\"" + props.getColor("StudyRowBg") + "\">" : "<TR>");
      if (first != null)
        parSession.out.print("<TD nowrap>" + first.getCellHtml(result, parSession) + "</TD>");
      for (int i = 0; i < fields.length; i++)
      {
        // The field's type turns the raw value into display text; empty text becomes "&nbsp;" so
        // the cell is not empty.
        String text = IMType.getTypeForColid(fields[i]).display(result.getValue(fields[i]));
        parSession.out.print("<TD>" + (text.length() == 0 ? "&nbsp;" : text) + "</TD>");
        Column after = m_td.getExtraColumn(fields[i]);
        if (after != null)
          parSession.out.print("<TD nowrap>" + after.getCellHtml(result, parSession) + "</TD>");
      }
      for (Column column : last)
        parSession.out.print("<TD nowrap>" + column.getCellHtml(result, parSession) + "</TD>");
      parSession.out.println("</TR>");
      row++;
    }
    // Each extra column place adds one column, so the span is the fields plus all places.
    if (row == 0)
      parSession.out.println("<TR><TD colspan=" + (fields.length + m_td.getExtraColumnPlaces().size())
                             + " align=center>No entries</TD></TR>");
    parSession.out.println("</TABLE>");
    if (m_td.isForm())
      parSession.out.println("</FORM>");
  }

  /** an arrow after a sort field's name: its place among the sort fields and its direction */
  private String sortMark(String parCode)
  {
    String[] sorts = m_td.getTableParams().getSorts();
    // Only sort fields within the sort depth are marked, e.g. sorts ["A","-B"] give B "&darr;2".
    for (int i = 0; i < sorts.length && i < m_td.getSortDepth(); i++)
      if (sorts[i].equals(parCode) || sorts[i].equals("-" + parCode))
        return "&nbsp;" + (sorts[i].startsWith("-") ? "&darr;" : "&uarr;") + (i + 1);
    return "";
  }
}
