/*
 * Renders a form field as an HTML select list whose options come from a list file or from the
 * distinct values of a database column. checkProperties must run before getHtml. It parses the
 * required range property into a range type and an identifier, which getHtml then uses to build
 * the result that supplies the options. In editing mode with an editable field, the current value
 * is preselected; otherwise getHtml returns only the escaped value.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.FieldValuesResult;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.StudyDataSource;
import mellevex.layout.datasource.pointer.FieldInstancePointer;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

public class SelectInputMacro extends GenericDBInputMacro
{
	public static final String TAQUERYDB = "TADB";
	public static final String TAQUERYCFG = "TACFG";
	protected static final String RANGE = "range";

  /**
   * Holds TAQUERYCFG or TAQUERYDB once checkProperties succeeds, and is empty before that.
   */
  private String m_sRangeType = "";
  private String m_sRangeID = "";
  /**
   * Set only for DB ranges; it is either this macro's own field or the field named after the DB:
   * prefix.
   */
  private FieldPointer m_rangeField;

  public SelectInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public void checkProperties() throws IMException
  {
  	super.checkProperties();
		String idEnhancement;
		String id = getID();
		if ( id == null ) idEnhancement = ""; else idEnhancement = " "+id;
    String sRange = getProperty(RANGE);
    if ( sRange == null || sRange.length()==0 ) 
    	throw new IMException("The required property \"range\" is missing in " + this.getClass().getName()+idEnhancement);

    // Example: range FILE:colors gives the list file colors.lst, FILE:colors.lst stays unchanged,
    // and FILE: alone falls back to this macro's own field ID plus .lst.
    if ( sRange.startsWith("FILE:") )
    {
      m_sRangeType=TAQUERYCFG;
      m_sRangeID = sRange.substring(5);
      if (m_sRangeID.length() < 1)
        m_sRangeID = m_field.m_sfieldID;
      if (!m_sRangeID.endsWith(".lst"))
      	m_sRangeID+=".lst";
    }
    else 
    if ( sRange.startsWith("DB:") )
    {
    	m_sRangeType=TAQUERYDB;
      m_sRangeID = sRange.substring(3);
      m_rangeField = m_field;
      if ( m_sRangeID.length()>0 ) // combo box needs a field to populate
      {
        m_rangeField = new FieldPointer(this, m_sRangeID);
      }
      m_sRangeID=new FieldInstancePointer(m_rangeField,"x").composeFormInputName();
    }
    else 
			throw new IMException( "The required property \"range\" is malformed ("+sRange+") in " + this.getClass().getName()+idEnhancement);
  }

  public String getHtml(
    String tab, OperatingMode mode, LayoutDataSource ds, String search
  )
  {
    // Only database or study sources are accepted, or any source when the range is file-based;
    // anything else gets an unchecked exception.
    if (!(
      (ds instanceof DBLayoutDataSource) ||
      (ds instanceof StudyDataSource) ||
      (m_sRangeType == TAQUERYCFG)
    )) throw new RuntimeException();

	  String value=ds.getValue(m_field,"");

    if ( mode.equals(EDITING) && ds.isEditable(m_field) )
    {
	    StringBuffer sb = new StringBuffer("");
	    String fieldName=ds.getFormInputName(m_field);
      boolean useCfgRangeData = TAQUERYCFG.equals(m_sRangeType);

      // Prefix for the select's name attribute only. The id always stays fieldName plus sel, which
      // getFocusID depends on.
      String qe_ = "qe_";
      if ( "report".equals(getRoot().getLayoutType()) )
      {
        qe_ = ""; // report field editing uses the plain field name
        sb.append("<script language=javascript>registerInput(\""+fieldName+"\",\"select\");</script>\n");
      }
      else
        sb.append("<script language=javascript>registerInput(\""+fieldName+"\",\"selectQE\");</script>\n");


      // add onChange handler to this field
      String onChangeString = "";
      if ( m_bshouldRefresh )
        onChangeString=" onChange='refresh(self.document.saveForm, this)'";

      Result r = null;
      String origFieldName = "";
      if (useCfgRangeData)
      {
        r = new ConfigFileResult(m_field.m_sfieldID, m_sRangeID, "", true, false);
        origFieldName = m_field.m_sfieldID;
      } else {
        // use sql query to select distinct values from this table
  	    TableParams params = new TableParams();
	      params.setPageSize(-1);
        params.setDefaultFields(new String[]{m_rangeField.m_sfieldID});
        r = new FieldValuesResult(params,m_rangeField.m_source.m_stable,m_rangeField.m_sfieldID,false);
        origFieldName = m_rangeField.m_sfieldID;
      }

      // origval carries the escaped starting value next to the live selection.
      sb.append("<select name=\""+qe_+fieldName+"\" id=\""+fieldName+"sel\""+onChangeString+" justselect=true origval=\""+escapeHtml(value)+"\">\n");
      // The --- placeholder is added only when the value is empty and emptyinit is exactly true.
      // Otherwise no option is marked selected, and the browser shows the first listed option.
      if ( "".equals(value) )
      {
        if ( "true".equals(getProperty("emptyinit")) )
          sb.append("  <option value=\"\" selected>---</option>\n");
      }
      while(r.next())
      {
        String tmpValue = r.getValue(origFieldName);
        // An exact, case-sensitive match decides the selected option, so a stored value that is
        // absent from the range leaves nothing selected.
        String sSelected = value.equals(tmpValue)?" selected":"";
        sb.append("  <option value=\""+escapeHtml(tmpValue)+"\""+sSelected+">"+escapeHtml(tmpValue)+"</option>\n");
      }
      sb.append("</select>\n");
      value = sb.toString();
    }
    else
      value = escapeHtml(value);
    return value;
  }

  public String getFocusID(DBLayoutDataSource dbDataSource)
  {
    return dbDataSource.getFormInputName(m_field)+"sel";
  }

  /**
   * Replaces the five HTML-special characters with entities so a value can sit inside quoted
   * attributes and element text, and null stays null. Example: a<b"c becomes a&lt;b&quot;c.
   */
  private static String escapeHtml(String s)
  {
    if (s == null) return null;
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
