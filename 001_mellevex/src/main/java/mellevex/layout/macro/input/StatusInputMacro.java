/*
 * Renders the status input for an addendum record. In editing mode, unless the source is a final
 * report, it emits either a status widget from the si type or, during batch approval, hidden
 * status fields. It then adds hidden object-ID and type fields and a script that attaches change
 * handling and registers the hidden inputs. In every other case it outputs only a non-breaking
 * space. Admin and approve rights are read from session variables.
 */
package mellevex.layout.macro.input;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.ReportDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.enumeration.IMTypesi;

public class StatusInputMacro extends InputMacro
{

  /**
   * All three pointers address columns of the addendum table, and STATID is also the pointer
   * returned by getFieldPointer.
   */
  private static final FieldPointer SOPIUID = new FieldPointer("addendum","sopiuid");
  private static final FieldPointer TYPEID = new FieldPointer("addendum","typeid");
  private static final FieldPointer STATID = new FieldPointer("addendum","statid");

	private boolean m_horizontal = false;

  public StatusInputMacro(LayoutPart parent)
  {
    super(parent);
  }

  public void checkProperties() throws IMException {
		m_horizontal = "true".equals(getProperty("horizontal"));
	}

  public void init() throws IMException {
  }

  public String getHtml(
    String tab, OperatingMode mode, LayoutDataSource ds, String search)
  {
    // The approval branch below is reached only when mode passes both this strict check and the
    // EDITING check.
    boolean bApproving = mode.equalsStrict(BATCHAPPROVING);
    if (mode.equals(EDITING) && 
        ( !(ds instanceof ReportDataSource) || !((ReportDataSource)ds).isFinal()))
    {
      StringBuffer sb = new StringBuffer("");
      boolean isAdmin =
        "true".equals(ds.getSession().sessionVariables.getProperty("bAdminRight"));
      boolean canApprove =
        "true".equals(ds.getSession().sessionVariables.getProperty("bApproveRight"));

      // A missing status defaults to CREATED and a missing type to AMENDMENT. The type is
      // uppercased, so amendment is sent as AMENDMENT.
      String sStatus = ds.getValue(STATID,"CREATED");
      String sAddendumType = ds.getValue(TYPEID,"AMENDMENT").toUpperCase();
      String objectId = ds.getValue(SOPIUID);

      String name = ds.getFormInputName(STATID);
      if (bApproving)
      {
        // In approval mode the status is mapped through getPBStatus and sent twice as hidden
        // inputs: once as the field and once as a _orig copy.
        sStatus = IMTypesi.getPBStatus(sStatus);
        sb.append(tab+"<INPUT TYPE=HIDDEN NAME=\""+name+"\" id=\""+name+"\" VALUE=\""+escapeHtml(sStatus)+"\">\n");
        sb.append(tab+"<INPUT TYPE=HIDDEN NAME=\""+name+"_orig\" id=\""+name+"_orig\" VALUE=\""+escapeHtml(sStatus)+"\">\n");
      }
      else
        sb.append(
          tab +
          ((IMTypesi)IMType.getTypeFor("si")).input(name,sStatus,!canApprove,isAdmin,m_horizontal)+"\n"
        );
      if (objectId!=null)  // dropdown dont transmit disabled values
      {
        // The script below registers this hidden field under the same non-null condition.
        name = ds.getFormInputName(SOPIUID);
        sb.append(tab+"<INPUT TYPE=HIDDEN NAME=\""+name+"\" id=\""+name+"\" VALUE=\""+escapeHtml(objectId)+"\">\n");
      }
      name = ds.getFormInputName(TYPEID);
      sb.append(tab+"<INPUT TYPE=HIDDEN NAME=\""+name+"\" id=\""+name+"\" VALUE=\""+escapeHtml(sAddendumType)+"\">\n");

      name = ds.getFormInputName(STATID);
      sb.append(tab+"<SCRIPT language=\"JavaScript\">\n");
      tab=indent(tab);
      // The change handler is attached only when the status is a visible widget. In approval mode
      // the status and its _orig copy are registered as hidden inputs instead.
      if (!bApproving)
        sb.append(tab+"self.document.saveForm."+name+".onchange = doChange;\n");
      if (objectId!=null)
        sb.append(tab+"registerHidden('"+ds.getFormInputName(SOPIUID)+"');\n");
      sb.append(tab+"registerHidden('"+ds.getFormInputName(TYPEID)+"');\n");
      if (bApproving)
      {
        sb.append(tab+"registerHidden('"+name+"');\n");
        sb.append(tab+"registerHidden('"+name+"_orig');\n");
      }
      tab=unIndent(tab);
      sb.append(tab+"</SCRIPT>\n");
      return sb.toString();
    }
    return tab+"&nbsp";
  }

  protected String getFieldName()
  {
    return "status";
  }



  protected String getValue(LayoutDataSource ds)
  {
    // A constant X is returned regardless of the data source.
    return "X";
  }


  public FieldPointer getFieldPointer() { return STATID; }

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

  public String getFocusID(DBLayoutDataSource dbDataSource)
  {
    // A null return means this macro offers no element to focus.
    return null;
  }
}
