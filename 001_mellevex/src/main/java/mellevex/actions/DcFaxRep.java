/*
 * Configures and runs a fax report action. createParamInput and getSubmitForm build an HTML form
 * fragment and its client-side check, and processParamInput stores the posted values in m_prop.
 * runActions then loads fax.conf and calls runAction1 for each study UID under a per-user,
 * per-list lock. runAction1 finds a fax number (a fixed number, a study field, or a field of the
 * chosen referrer) and starts printrep.sh with that number, the report options and the fax driver
 * name.
 */
package mellevex.actions;

import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;
import mellevex.util.DualPropsConfigReader;
import com.hs.erad.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.OperLogEntry;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class DcFaxRep extends DcAction
{
    /**
     * Holds the settings read from fax.conf. runAction1 reads faxnumberprefix and drivername from
     * it. readConfig replaces it on every run; until then it is empty, so a direct runAction1 call
     * uses the defaults.
     */
    public IMProperties m_faxProps=new IMProperties() ;

    /**
     * Starts from an empty property set, so any fax settings held before this call are dropped.
     */
    public void initProp( String user ) {
	m_prop = new IMProperties();
	m_user = user;
    }

    /**
     * The generated doSubmit blocks submission only when the action is enabled and both the fax
     * number text and the study field are empty. With the scheduler license, a missing referrer or
     * referrer field is also needed to block. Example: enabled, no phone, no study field, referrer
     * and referrer field both chosen gives false, so the form submits.
     */
    public String getSubmitForm() {
	String res = "function doSubmit() {" +
	    "form = document.forms[0];" +
	    "if( form.elements[ \"cEnabled\" ].checked && " +
	    "form.elements[ \"cPhone\" ].value=='' && form.elements[ \"cTelField\" ].value==''";
        // The clause is appended inside the still-open condition, before the closing parenthesis
        // added below, so the script is well formed whether or not the license check passes.
        if( TabBean.hasSchedulerLicense() ) {
            res+= " && ( form.elements[ \"cReferrer\" ].value=='' || form.elements[ \"cRefField\" ].value=='' ) ";
        }
        res+=") { alert( \"The Fax Number field cannot be empty.\" ); " +
	    "} else { form.submit(); }" +
	    "}";
	return res;
    }

    /**
     * The fragment starts by closing the caller's current row. Each saved setting is prefilled
     * from m_prop, and a missing one is shown as blank.
     */
    public String createParamInput( IMSession session ) {
	String imgSize = m_prop.getProperty( "IMGSIZE" );
	if ( imgSize == null ) {
	    imgSize = "";
	}
	String phone = m_prop.getProperty( "PHONE" );
	if ( phone == null ) {
	    phone = "";
	}
	String telField = m_prop.getProperty( "TELFIELD" );
	if ( telField == null ) {
	    telField = "";
	}

	String referrer = m_prop.getProperty( "REFERRER" );
	if ( referrer == null ) {
	    referrer = "";
	}
	String refField = m_prop.getProperty( "REFFIELD" );
	if ( refField == null ) {
	    refField = "";
	}

	// The box is checked unless IMGSIZE is exactly "None", so an unset value shows as checked.
	// This matches processParamInput, which writes "None" only when the box is not posted.
	String res = "</TR><TR class=BgShadow><TD align=right>Fax images:</TD><TD><INPUT type=checkbox name=cPrint value=yes"+(imgSize.equals("None")?"":" checked")+">"+
	    "</TD>\n";
	res += "</TR><TR class=BgShadow>" +
	    "<TD align=right>Fax Number:</TD>" +
	    "<TD><INPUT type=text name=cPhone size=16 value=\""+attrEncode( phone )+"\"></TD>" +
	    "</TR><TR class=BgShadow><TD></TD><TD>" +
	    "&nbsp;Study field " +
	    "<SELECT name=cTelField>";
	{
	    IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
	    String studyTable = IMEnvBase.getEnv( "STUDYTBL" );
	    // The blank option stands for "no field". It is selected when the saved value is empty, so
	    // a blank setting survives a round trip.
	    res += "<OPTION value=\"\""+("".equals( telField )?" SELECTED ":"") +">"+" ---";
            // fields listed first, before the sorted field group
            Set predefFields=new HashSet();
            predefFields.add( "RPPH" );
            for (Iterator iPre=predefFields.iterator(); iPre.hasNext();) {
                String name=(String)iPre.next();
		String displayName = Helper.htmlEncode( fm.getHeaderName(name), false );
		res += "<OPTION value=\""+name + "\"" +
		    (name.equals( telField ) ? " SELECTED " : "") +
		    ">"+displayName;
            }
            res += "<OPTGROUP>";
	    // The option value is the field name that gets stored. The visible text is the field's
	    // header name, HTML-encoded.
	    for (Iterator iter=fm.sortNonInternalFieldsByUiName(fm.getFields( studyTable ).toArray( new String[]{} )).iterator(); iter.hasNext(); ) {
		String name = (String)iter.next();
                if( predefFields.contains( name ) ) {
                    continue;
                }
		String displayName = Helper.htmlEncode( fm.getHeaderName(name), false );
		res += "<OPTION value=\""+name + "\"" +
		    (name.equals( telField ) ? " SELECTED " : "") +
		    ">"+displayName;
	    }
	    res += "</OPTGROUP></SELECT></TD>\n";
	}
        // The referrer picker is only offered with the scheduler license, the same condition that
        // runAction1 checks before using the referrer.
        if( TabBean.hasSchedulerLicense() ) {
            //select referring physician
            String refTable=IMEnvBase.getEnv("SCHEDULERREFERRERTBL");
            String idField="0XID";
            String displayFields="";
            // Each cDispField parameter adds one column to show in the popup table. It is written
            // with &amp; separators like the rest of the link query.
            displayFields+="&amp;cDispField="+"0XNA"+"&amp;cDispField="+"0XPI"+"&amp;cDispField="+"0XCP"+"&amp;cDispField="+"0XOA"+
                "&amp;cDispField="+"0XCI"+"&amp;cDispField="+"0XST"+"&amp;cDispField="+"0XOP"+
                "&amp;cDispField="+"0XOF"+"&amp;cDispField="+"0XF2";

	    res += "</TR><TR class=BgShadow><TD></TD><TD>&nbsp;Referring Physician ";
            // The hidden input carries the referrer ID. applySelectedValue, defined below, is the
            // popup's callback: it writes the chosen ID here and the display values into the
            // refname span.
            res += "<INPUT type=hidden name=cReferrer value=\""+attrEncode( referrer )+"\">";
            res += "<script language=\"JavaScript\" src=\"/cases/js/imPopup.js\"></script>";
            res += "<script language=\"JavaScript\" src=\"/cases/js/LayoutScripts.js\"></script>";
            String link = "void IMpopup('/scheduler/valueSelectorPopupTable.jsp?cTable="+refTable+
                "&amp;cIDField="+idField+
                "&amp;cInputID=xxx"+displayFields+
                "', 'Value_selector', 1200, 800)";
            res+=JSHelper.getJsButtonLink( session, link, "dotdotButton", 24, 24, "Select From Table" );

            res += "<Script language=javascript>";
            res += "function applySelectedValue(inputID, inputVal, dispValues) {"+
                "document.forms[0].elements[ \"cReferrer\" ].value=inputVal; "+
                "document.getElementById( \"refname\" ).innerHTML=dispValues; }";
            res += "</script>";

            // The name is looked up only when a referrer is saved. If no row matches or the query
            // throws, refDName stays empty and the span shows the PN display of an empty value.
            String refDName="";
            if( !"".equals( referrer ) ) {
                // select doctor display name
                PreparedStatement st;
                try {
                    String qrs = "select * from "+IMEnvBase.getEnv("SCHEDULERREFERRERTBL")+" where REFERRERID=?";
                    st = IMEnv.getDB().prepareStatement( qrs );
                    st.setString( 1, referrer );
                    ResultSet rs= st.executeQuery();
                    if( rs.next() ) {
                        refDName=rs.getString( "REFERRERNAME" );
                    }
                    st.close();
                } catch (SQLException e) {
                    Helper.ERRORLOG( "Fax Rep config exception:"+Helper.throwable2String( e ) );
                }
            }
            res += "&nbsp;<span id=\"refname\">"+IMType.getTypeFor("PN").displayText( refDName )+"</span>";
            res += "&nbsp;<SELECT name=cRefField>";
            {
                IMBaseFieldManager fm = IMBaseFieldManager.DEFAULTFIELDMANAGER;
                String refTypeTable = IMEnvBase.getEnv( "SCHEDULERREFERRERTBL" );
                res += "<OPTION value=\"\""+("".equals( refField )?" SELECTED ":"") +">"+" ---";
                // Same option list as the study field, but built from the referrer table's fields
                // and with no predefined entries.
                for (Iterator iter=fm.sortNonInternalFieldsByUiName(fm.getFields( refTypeTable ).toArray( new String[]{} )).iterator(); iter.hasNext(); ) {
                    String name = (String)iter.next();
                    String displayName = Helper.htmlEncode( fm.getHeaderName(name), false );
                    res += "<OPTION value=\""+name + "\"" +
                        (name.equals( refField ) ? " SELECTED " : "") +
                        ">"+displayName;
                }
            }
            res += "</SELECT>";
            res += "</TD>";
        }
	return res;
    }

    /**
     * Escapes the five characters that could end or break a double-quoted HTML attribute. Example:
     * a"b&c becomes a&quot;b&amp;c. Callers pass strings already defaulted to "" because a null
     * would throw at s.length().
     */
    private static String attrEncode( String s ) {
	StringBuilder sb = new StringBuilder( s.length() );
	for ( int i = 0; i < s.length(); i++ ) {
	    char c = s.charAt( i );
	    switch ( c ) {
	    case '&': sb.append( "&amp;" ); break;
	    case '<': sb.append( "&lt;" ); break;
	    case '>': sb.append( "&gt;" ); break;
	    case '"': sb.append( "&quot;" ); break;
	    case '\'': sb.append( "&#39;" ); break;
	    default: sb.append( c );
	    }
	}
	return sb.toString();
    }

    /**
     * Copies the first value of each posted parameter into m_prop. An absent parameter leaves the
     * stored value as it was. An unchecked checkbox is not posted at all, hence the null and empty
     * tests for cPrint.
     */
    public void processParamInput(Map<String, String[]> params, IMSession session) {
	String[] vals;

	vals = params.get( "cPrint" );
	if ( vals == null ||
	     vals.length == 0 ||
	     vals[ 0 ] == null ||
	     "".equals( vals[ 0 ] ) ) {
	    m_prop.setProperty( "IMGSIZE", "None" );
	}

	// Phone, study field, referrer and referrer field are stored even when empty, so clearing them
	// on the form clears the saved value.
	vals = params.get( "cPhone" );
	if ( vals != null &&
	     vals.length != 0 &&
	     vals[ 0 ] != null ) {
	    m_prop.setProperty( "PHONE", vals[ 0 ] );
	}

	vals = params.get( "cTelField" );
	if ( vals != null &&
	     vals.length != 0 &&
	     vals[ 0 ] != null ) {
	    m_prop.setProperty( "TELFIELD", vals[ 0 ] );
	}

	vals = params.get( "cReferrer" );
	if ( vals != null &&
	     vals.length != 0 &&
	     vals[ 0 ] != null ) {
	    m_prop.setProperty( "REFERRER", vals[ 0 ] );
	}
	vals = params.get( "cRefField" );
	if ( vals != null &&
	     vals.length != 0 &&
	     vals[ 0 ] != null ) {
	    m_prop.setProperty( "REFFIELD", vals[ 0 ] );
	}

        // Unlike the fields above, an empty prefix is not written, so a posted blank leaves any
        // stored PREFIX unchanged.
        vals = params.get( "cPrefix" );
        if( vals != null &&
            vals.length != 0 &&
            vals[ 0 ] != null &&
            !"".equals( vals[ 0 ] ) )
        {
            m_prop.setProperty( "PREFIX", vals[ 0 ] );
        }
    }

    public String getExtension() {
	return "fax";
    }

    public String getName() {
	return "Fax Report";
    }

    public void readConfig() {
        // Both fax.conf locations, under CONF and under CASES_HOME/cfg, are handed to
        // DualPropsConfigReader, and its merged result replaces m_faxProps.
        m_faxProps=new DualPropsConfigReader
            ( IMEnvBase.getEnv( "CONF" ) + "/fax.conf",
              IMEnvBase.getEnv( "CASES_HOME" ) + "/cfg/fax.conf" ).getProperties();
    }

    /**
     * The lock name combines user and list, for example user ann and list ct give
     * ListSaving_ann_ct, so runs for the same user and list do not overlap. UIDs are split on
     * whitespace. Any Throwable is logged and rethrown, and the finally block releases the lock in
     * every case.
     */
    public void runActions( IMSession session, String uids ) throws Exception {
	String lockName="ListSaving";
	if (m_user!=null) {
	    lockName+="_"+m_user;
	}
	if( m_list != null ) {
	    lockName+="_"+m_list;
	}
	m_lockManager.lock( lockName );
	try {
	    session.out.println( "Running " + getName() + " for " + m_user + "'s \""+m_list+"\" list with new studies: " + uids + "<BR>" );

            // Config is reread on every run, so edits to fax.conf apply to the next run.
            readConfig();

	    StringTokenizer st = new StringTokenizer( uids );
	    while ( st.hasMoreTokens() ) {
		String uid = st.nextToken();
		runAction1( session, uid );
	    }
	} catch ( Throwable tthr ) {
	    Helper.ERRORLOG( "Fax action for " + m_user + "'s \""+m_list+"\", Exception is:" + Helper.throwable2String( tthr ) );
	    throw tthr;
	} finally {
	    m_lockManager.release( lockName );
	}
    }

    /**
     * The number is chosen in this order: the fixed PHONE; else the study's TELFIELD column; else,
     * with the scheduler license, the referrer's REFFIELD column. Each lookup runs only while
     * phone is still empty. Missing data is logged and ends the call without sending.
     */
    public void runAction1( IMSession session, String uid ) throws IOException {
	if(!TabBean.hasLicense( 4096 ) ) {
	    session.out.println( "No license for fax action....<BR>" );
	    return;
	}

	String imgSize = m_prop.getProperty( "IMGSIZE" );
	String phone = m_prop.getProperty( "PHONE" );
	if ( phone == null ) {
	    phone = "";
	}
	String telField = m_prop.getProperty( "TELFIELD" );
	if ( telField == null ) {
	    telField = "";
	}
	String referrer = m_prop.getProperty( "REFERRER" );
	if ( referrer == null ) {
	    referrer = "";
	}
	String refField = m_prop.getProperty( "REFFIELD" );
	if ( refField == null ) {
	    refField = "";
	}
	String prefix = m_prop.getProperty( "PREFIX" );
	if ( prefix == null ) {
	    prefix = "";
	}

	// The log entry records the configured PHONE, which may be empty, not any number found by the
	// lookups below.
	OperLogEntry oe = new OperLogEntry( OperLogEntry.LEVEL.STUDY, "fax" );
	oe.setField( OperLogEntry.FIELD.USER, m_user );
	oe.setField( OperLogEntry.FIELD.STUDY, uid );
	oe.setField( OperLogEntry.FIELD.FAX_NUMBER, phone );

	if ( "".equals( phone ) &&
	     !"".equals( telField ) ) {
	    // Maps the chosen field name to its database column. When there is none, a message is
	    // logged but execution goes on with an empty phone, so the referrer lookup or the final
	    // empty check handles it.
	    String colid = IMBaseFieldManager.staticGetDbName( telField );
	    if ( colid != null ) {
		try {
		    String qrs = "select * from "+IMEnvBase.getEnv("STUDYTBL")+" where STYIUID=?";
		    Helper.DEBUG( "faxfield query:" +qrs );
		    PreparedStatement st = IMEnv.getDB().prepareStatement( qrs );
		    st.setString( 1, uid );
		    ResultSet rs = st.executeQuery();
		    if( !rs.next() ) {
			oe.setField( OperLogEntry.FIELD.MESSAGE, "faxfield study not found:"+uid );
			oe.log( "faxaction", 0, 3 );
			st.close();
			return;
		    } else {
			// The column found above is read from the matching study row. A null or empty value
			// stops the action, and a non-empty one becomes the number to dial.
			String val = rs.getString( colid );
			if ( val == null ||
			     "".equals( val ) ) {
			    oe.setField( OperLogEntry.FIELD.MESSAGE, "No phone number found in field:"+telField +
					 " for study:"+uid+
					 " for Fax action for "+m_user+"'s \""+m_list+"\" " );
			    oe.log( "faxaction", 0, 3 );
			    st.close();
			    return;
			} else {
			    phone = val;
			}
		    }
		    st.close();
		} catch (SQLException e) {
		    Helper.ERRORLOG( "faxfield SQL exception for Fax action for " +
				     m_user + "'s \""+m_list+"\", Exception is:" + Helper.throwable2String( e ) );
		    oe.setField( OperLogEntry.FIELD.MESSAGE, "faxfield SQL exception for Fax action for "+m_user+"'s \""+m_list+"\" " );
		    oe.log( "faxaction", 0, 3 );
		    return;
		}
	    } else {
		oe.setField( OperLogEntry.FIELD.MESSAGE, "Incorrect colid (database name not found):"+telField +
			     " for Fax action for "+m_user+"'s \""+m_list+"\" " );
		oe.log( "faxaction", 0, 3 );
	    }
	}

	// This unbraced if governs the whole referrer block that follows, so without the scheduler
	// license the referrer field is never consulted.
	if (TabBean.hasSchedulerLicense() ) 
	if ( "".equals( phone ) &&
	     !"".equals( referrer ) &&               
	     !"".equals( refField ) ) {
	    String colid = IMBaseFieldManager.staticGetDbName( refField );
	    if ( colid != null ) {
		try {
		    String qrs = "select * from "+IMEnvBase.getEnv("SCHEDULERREFERRERTBL")+" where REFERRERID=?";
		    Helper.DEBUG( "faxfield query(ref):" +qrs );
		    PreparedStatement st = IMEnv.getDB().prepareStatement( qrs );
		    st.setString( 1, referrer );
		    ResultSet rs = st.executeQuery();
		    if( !rs.next() ) {
			oe.setField( OperLogEntry.FIELD.MESSAGE, "faxfield referrer not found:"+referrer );
			oe.log( "faxaction", 0, 3 );
			st.close();
			return;
		    } else {
			String val = rs.getString( colid );
			if ( val == null ||
			     "".equals( val ) ) {
			    oe.setField( OperLogEntry.FIELD.MESSAGE, "No phone number found in field:"+refField +
					 " for referrer:"+referrer+
					 " for Fax action for "+m_user+"'s \""+m_list+"\" " );
			    oe.log( "faxaction", 0, 3 );
			    st.close();
			    return;
			} else {
			    phone = val;
			}
		    }
		    st.close();
		} catch (SQLException e) {
		    oe.setField( OperLogEntry.FIELD.MESSAGE, "faxfield SQL exception (ref) for Fax action for "+m_user+"'s \""+m_list+"\" " );
		    oe.log( "faxaction", 0, 3 );
		    Helper.ERRORLOG( "faxfield SQL exception (ref) for Fax action for " +
				     m_user + "'s \""+m_list+"\", Exception is:" + Helper.throwable2String( e ) );
		    return;
		}
	    } else {
		oe.setField( OperLogEntry.FIELD.MESSAGE, "Incorrect colid (referrer) (database name not found):"+refField +
			     " for Fax action for "+m_user+"'s \""+m_list+"\" " );
		oe.log( "faxaction", 0, 3 );
	    }
	}
	
	// Reached with an empty phone when no source supplied a number, including the paths that only
	// logged a missing column.
	if ( "".equals( phone ) ) {
	    oe.setField( OperLogEntry.FIELD.MESSAGE, "No Fax number for Fax action for " +
			 m_user + "'s \""+m_list+"\" - no real action was done" );
	    oe.log( "faxaction", 0, 3 );
	    return;
	}

	java.util.List cmds = new ArrayList();
	String[] env = new String[2];

	// Argument order: script, -f, optional -c cSize=..., UID, -J number, -P driver. Example:
	// IMGSIZE None, PREFIX 0, phone 123456, no drivername gives printrep.sh -f -c cSize=None UID
	// -J 0123456 -P fax.
	cmds.add( IMEnvBase.getEnv( "CASES_HOME" )+"/printrep.sh" );
	cmds.add( "-f" );
	// imgSize is null unless processParamInput stored "None", so a checked box means no size
	// option is passed.
	if ( imgSize != null ) {
            cmds.add( "-c" );
            cmds.add( "cSize="+imgSize );
	}
	cmds.add( uid );

	// prefix the phone number: configured prefix first, else the one from the properties file

        String faxPrefix = prefix;
        // A PREFIX from the form wins. Only when it is empty is faxnumberprefix from fax.conf
        // used, and with neither set the number is dialed as is.
        if( "".equals( faxPrefix ) ) {
            faxPrefix=m_faxProps.getProperty( "faxnumberprefix" );
            if ( faxPrefix == null ) {
                faxPrefix = "";
            }
        }
	String faxNum = faxPrefix+ phone;
	cmds.add( "-J" );
	cmds.add( faxNum );

	String driverName = "fax";
	// The driver name defaults to "fax" unless fax.conf sets drivername.
	String tdn = m_faxProps.getProperty( "drivername" );
	if( tdn != null ) {
	    driverName = tdn;
	}
	cmds.add( "-P" );
	cmds.add( driverName );
	
	{
	    // Only these two entries are given to runCommand as the environment: HOME from the server
	    // settings, and LOG_USER naming the user whose list triggered the run.
	    env[ 0 ] = "HOME="+IMEnvBase.getEnv( "HOME" ); 
	    env[ 1 ] = "LOG_USER="+m_user;
	} 

	Helper.DEBUG( "runAction1: command is "+Helper.toString( cmds ) );
	
	Helper.runCommand( (String[])cmds.toArray( new String[]{} ), env );
    }

    public String getFID() {
	return "AFAX";
    }
}
