/*
 * Builds the HTML page for the job, sub-job and task queue tables and carries out the operations
 * chosen from it. createTablePage reads the request's cOp and ID parameters and assembles a
 * TableDescriptor with per-row actions, top cells and a TasksResult. It then either prints a view
 * or confirmation form and returns, or performs a suspend, schedule, delete or priority change
 * through the TaskInfo object found in the local RMI registry, prints a redirect and still prints
 * the table. Priority changes on a whole job are also sent over HTTP to each neighbor device.
 * generateDeviceResourcesFile and getRule write one resource-count line per device and per device
 * category to a config file, and the two VMIndependent methods call Taskd either directly or
 * through RMI.
 */
package mellevex.taskd;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ComboAction;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.ListsTopCell;
import mellevex.imtables.TasksResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.StyleToolbox;
import mellevex.jsputil.TabToolbox;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.lists.ListSaveForm;
import mellevex.tables.Action;
import mellevex.tables.ActionCell;
import mellevex.tables.BatchHeader;
import mellevex.tables.CheckboxAction;
import mellevex.tables.Column;
import mellevex.tables.FieldsTopCell;
import mellevex.tables.FiltersTopCell;
import mellevex.tables.LinkAction;
import mellevex.tables.MultiAction;
import mellevex.tables.PageTopCell;
import mellevex.tables.SeparatorTopCell;
import mellevex.tables.SimpleTopCell;
import mellevex.tables.SortsTopCell;
import mellevex.tables.Table;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.tables.TableProperties;
import mellevex.types.IMType;
import mellevex.util.Button;
import com.hs.erad.Helper;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class implements a set of HTML (JSP) interface tools to support the queue tables ('jobs', 'subjobs' etc.)
 */
public class TaskToolbox {
    
    /**
     * Splits Job, Subjob and Task IDs into component TaskIdentifier's
     * @param ids    The IDs of Jobs, Subjobs and Tasks, with parts separated by 
     * slashes (like 1/2/3)
     * @return       List of TaskIdentifiers
     */
    public static List<TaskIdentifier> decomposeIDs(String[] ids) {
        // Entries that are null, or that don't split into exactly three slash-separated parts, are
        // skipped without notice, so the result can be shorter than ids.
        List<TaskIdentifier> result = new ArrayList<TaskIdentifier>();
        for (int i=0 ; i< ids.length; i++) {
            if (ids[i] == null) continue;
            // String.split drops trailing empty parts, so "5/2/" yields two parts and is skipped.
            // "5/null/null" becomes TaskIdentifier("5", null, null), a job-level ID, because a
            // literal "null" part is turned into a Java null below.
            String aux[] = ids[i].split("/");
            if ((aux == null) || (aux.length != 3)) continue;
            if ("null".equals(aux[0])) aux[0] = null;
            if ("null".equals(aux[1])) aux[1] = null;
            if ("null".equals(aux[2])) aux[2] = null;
            result.add(new TaskIdentifier(aux[0], aux[1], aux[2]));
        }
        return result;
    }
    
    /**
     * Returns JSP select button for choosing between 'jobs', 'subjobs', 'tasks' tables
     * @param session    the current session
     * @param selected   the selected table
     * @return           JSP select button code
     */
    public static String getTableSelect(IMSession session, String selected) throws IOException {
	// The option index fixes the target page: 0 goes to jobs.jsp, 1 to subjobs.jsp and any other
	// index to tasksnew.jsp. selected is compared exactly with the labels "Jobs", "Sub-jobs" and
	// "Tasks", and any other value leaves no option marked as selected.
	StringBuffer result = new StringBuffer();
	result.append("<nobr><font size=\"4\">Table: <select name=\"selTable\"");
	result.append("onchange='if( selectedIndex == 0 ) document.location.href=\"/imadmin/jobs.jsp\";");
	result.append("else if( selectedIndex == 1 ) document.location.href=\"/imadmin/subjobs.jsp\";");
	result.append("else document.location.href=\"/imadmin/tasksnew.jsp\";'>");

	result.append("<option value=\"0\"" + ("Jobs".equals(selected) ? " selected " : "") + ">Jobs");
	result.append("<option value=\"1\"" + ("Sub-jobs".equals(selected) ? " selected " : "") + ">Sub-jobs");
	result.append("<option value=\"2\"" + ("Tasks".equals(selected) ? " selected " : "") + ">Tasks");

	result.append("</select></font></nobr>");

	return result.toString();
    }
    
    
    /**
     * Job-level shortcut: the null sub-job and task IDs make the change apply to the job itself.
     */
    public static void changeRelPriority(String value, String jobID) {
	changeRelPriority(value, jobID, null, null);
    }

    /**
     * RMI call to Taskd to update the rel. priority of a Job or Subjob or Task
     * @param value   new rel. priority value
     * @param jobID  job's ID
     * @param subjobID  subjob's ID, can be null (if a Job rel. priority is to be changed)
     * @param taskID  task's ID, can be null
     */
    public static void changeRelPriority(String value, String jobID, String subjobID, String taskID) {
	try {
	    // The registry is looked up on the loopback address at the port in RMIREGISTRY_PORT. Any
	    // failure, such as a non-numeric port or value (NumberFormatException), a missing binding
	    // or a remote error, is caught as Throwable and only logged, so callers can't tell whether
	    // the change took effect.
	    Registry registry = LocateRegistry.getRegistry("127.0.0.1",
	      Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
	    TaskInfo ti = (TaskInfo)registry.lookup("EradTaskInfo");
	    ti.changeRelPriority(jobID, Integer.parseInt(value), subjobID, taskID);
	} catch (Throwable e) {
	    Helper.ERRORLOG("TaskToolBox.changeRelPriority","Exception: "+e.toString());
	}
    }


    /**
     * Change relative priority of all the subjobs on neighbor devices
     * that have taken on this job. To be set by a Job (not Subjob or Task) priority.
     * @param priority   the new relative priority value
     * @param jobID   job's id
     * @param exclude_device   neighbor device to skip, can be null
     */
    public static void propagateRelPriorityChange(String priority, String jobID, String exclude_device) throws IMException {
	// Sends the new priority to every neighbor of this device except exclude_device, one HTTP
	// request per neighbor.
	DotcomDevice self = DotcomConfig.selfDevice();
	Helper.DEBUG("propagateRelPriorityChange called, job id:" + jobID + " rel. priority:"+priority);

	List<String> neighbors = self.getNeighbors();
	
	if (exclude_device != null) neighbors.remove(exclude_device);

	StringBuffer stb = new StringBuffer();
	// The job ID is URL-encoded, but the priority is appended exactly as it was received.
	stb.append("/dotcom/changeTaskpriority.jsp?cJobId=").append(Helper.URLEncode(jobID)).
	  append("&cRelPriority=").append(priority);

	// Each neighbor is tried separately: a failure is logged and the loop goes on to the next
	// device, with no retry and no error reported to the caller.
	for (String devName: neighbors) {
	    try {		
		Dotcom.getHttpPage(devName, stb.toString(), null, null, null);
	    } catch (Exception ex) {
		Helper.ERRORLOG("propagateRelPriorityChange", "Relative priority could not be set on peer "+devName);
	    }
	}
    }

    /**
     * The text as a JavaScript string (in double quotes) of a script block
     */
    private static String jsString(String text) {
	// Backslashes are escaped first, so the backslashes added for quotes aren't doubled again. "<"
	// becomes \x3c so that text containing "</script>" can't close the surrounding script block,
	// and null becomes the literal string "null" through String.valueOf. For example, a"b turns
	// into "a\"b".
	return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c") + "\"";
    }
    
    public static void createTablePage(IMSession session,String tabletype, String defURL, String selected, 
			     int currentlistid, String frameName) throws IMException {

	// Fields shown in View mode, in this order. The 20 entries fill exactly ten rows of the
	// two-pairs-per-row view printed below.
	String[] viewableFields = new String[] {"1JID","1JNA","1QUE","1RPR","1BPR",
						"1PRI","1SNO","1TNO","1TYP","1SCN",
						"1RES","1DAT","1USE","1PPE","1PST",
						"PANM", "PAID", "ACCN", "SYDT", "DSCR" };

	try {
	    // Passed to makeTabs when the tabs are drawn.
	    String backurl = "imadmin/jobs.jsp";
	    IMRequest request = session.imRequest;

	    String op = session.getButtonParam("cOp");
	    String jobID = session.request.getParameter("c1JID");
	    String subjobID = session.request.getParameter("c1SID");
	    // The change-priority and delete forms write String.valueOf(null), the text "null", into
	    // their hidden ID fields, so that text is mapped back to null here.
	    if ("null".equals(subjobID)) subjobID = null;
	    String tID = session.request.getParameter("c1TID");
	    if ("null".equals(tID)) tID = null;
	    String relPriority = session.request.getParameter("c1RPR");
	    String callerBackUrl = session.request.getParameter("cBack");
	    // the page to return to is a page of this server: a path, not another site's URL or a script
	    if (callerBackUrl != null && !callerBackUrl.matches("/?[\\w.-][^:]*")) callerBackUrl = defURL;

	    String m_context = request.m_context;
	    String[] selectedIDs = session.request.getParameterValues("cGr");

	    session.setNonCacheable();

	    // Without a cOp and without a context, the page prints a script that reloads defURL with
	    // cContext set from backupContext and returns before any table is built. When m_context is
	    // set, it is handed to passAsFile instead.
	    if (op == null) {
		if (m_context == null || m_context.length() == 0) {
		    String context = request.backupContext();
		    session.out.println("<script language=\"JavaScript\">");
		    session.out.println("document.location=\"" + defURL + "?cContext="+ context + "\"");
		    session.out.println("</script>");
		    return;
		} else {
		    request.passAsFile(m_context);
		}
	    }
	
	    // "Subjob" maps to "subjob" and "Task" maps to "task". Any other tabletype, including
	    // "Job" or null, maps to "job", and the level chooses both the data source and the field
	    // manager.
	    String sLevel = "job";
	    if ("Subjob".equals(tabletype)) {
		sLevel = "subjob";
	    } else if ("Task".equals(tabletype)) {
		sLevel = "task";
	    }

	    DBLayoutDataSource imds = DBLayoutFactory.getDefaultDBLDS(session, sLevel);
	    IMBaseFieldManager fm = DBLayoutFactory.getDefaultFieldManager(session, sLevel);
	    TableDescriptor tableDesc = new TableDescriptor(defURL, true, true, true, true);
	    TableProperties tProps = new TableProperties();

	    WorklistTableParams tableParams = new WorklistTableParams(session,
	      session.getProfileUser(), session.hasRight("A"), session.isRegisteredViewer());
	    tableParams.setDefaults(defURL, session);

	    tableDesc.setFieldManager(fm);
	    tableDesc.setTableParams(tableParams);
	    tableDesc.setTableProperties(tProps);
	    tableDesc.setSortDepth(3);

	    List actions = new ArrayList();
	
	    // Job rows link only by job ID. Sub-job rows add 1SID, and task rows add both 1SID and
	    // 1TID, so each link names its row at the table's level. For a Task table the result is
	    // &c1JID=$$1JID$$&c1SID=$$1SID$$&c1TID=$$1TID$$.
	    String linkpars = "&c1JID=$$1JID$$";
	    
	    if (!"Job".equals(tabletype)) linkpars += "&c1SID=$$1SID$$";
	    if ("Task".equals(tabletype)) linkpars += "&c1TID=$$1TID$$";
	
	    // The row checkboxes post as cGr, which is read into selectedIDs above and later split by
	    // decomposeIDs, which needs exactly three slash-separated parts per value.
	    actions.add(new CheckboxAction(tProps, "1JID;1SID;1TID",
	      "cGr",
	      null));

	
	    //---------------- viewing job, subjob, or task ------------------------------------------------
	    if ("Job".equals(tabletype)) {
		// View is offered only on job tables, because View mode below filters on the job ID alone.
		actions.add(new LinkAction( tableDesc,
		  frameName,
		  "javascript:redirPage_b(\"" + defURL + 
		  "?cOp=View" + 
		  linkpars + "\")",
		  "<script language=\"JavaScript\">getImage('qview', 18, 20, ' alt=\"View\" title=\"View\"');</script>",
		  "View"));
	    }

	    //---------------- changing rel prio of job, subjob, or task ------------------------------------
		actions.add(new LinkAction(tableDesc,
		  frameName,
		  "javascript:redirPage_b(\"" + defURL + 
		  "?c1RPR=$$1RPR$$" + 
		  linkpars + "&cOp=ChangePri\")",
		  "<script language=\"JavaScript\">getImage('edit', 18, 20, ' alt=\"Change Relative Priority\" title=\"Change Relative Priority\"');</script>",
		  "Change Relative Priority"));

	    //---------------- suspending job, subjob, or task ------------------------------------------------
	    actions.add(new SuspendLinkAction(  tableDesc,
	      frameName,
	      "javascript:redirPage_b(\"" + defURL + 
	      "?cOp=Suspend" + 
	      linkpars + "\")",
	      "suspend",  //IMAGE
	      "18", "20",  //WH
	      "Suspend", "Suspend"));

	    //---------------- Schedule now task ------------------------------------------------
	    actions.add(new ScheduleNowLinkAction(  tableDesc,
	      frameName,
	      "javascript:redirPage_b(\"" + defURL + 
	      "?cOp=Schedule" + 
	      linkpars + "\")",
	      "addtoqueue",  //IMAGE
	      "18", "20",  //WH
	      "Schedule Now", "Schedule Now"));

	    //---------------- Delete task ------------------------------------------------
	    actions.add(new DeleteLinkAction(  tableDesc,
	      frameName,
	      "javascript:redirPage_b(\"" + defURL + 
	      "?cOp=Delete" + 
	      linkpars + "\")",
	      "delete",  //IMAGE
	      "18", "20",  //WH
	      "Delete", "Delete"));
        
	    Action[] batchActions = new Action[] {
							new ComboAction(tableDesc, 9, "DSER")
	    };

	    BatchHeader batchHeader = new BatchHeader(batchActions);
	
	    // All per-row actions are combined into a single MultiAction in an extra first column, and
	    // that column's header holds the batch controls.
	    tableDesc.addExtraColumn("_FIRST",new Column( batchHeader,
	      new ActionCell( frameName,
	        new Action[]{
		  new MultiAction(tProps, (Action[])actions.toArray(new Action[0]) )
	        }
	      ),frameName
	      ));
	
	    // The text starts with " method=post>", so it has to follow attributes already present in
	    // formParams. It adds the hidden cOp, initially "unset" and set by doSubmit or Batch_
	    // before submitting, and a cBack built from getBackParamsForForms.
	    String fp = " method=post>\n"+
	      "<input type=hidden name=\"cOp\" value=\"unset\">\n" +
	      "<input type=hidden name=\"cBack\" value=\""+  TableParams.getBackParamsForForms(session) + "\"";
	    tableDesc.formParams += fp;
	
	    // Top cells in the order they are added: the table chooser from getTableSelect, a
	    // separator, then list, field, filter, sort and paging controls.
	    List topcells = new ArrayList();
	
	    topcells.add(new SimpleTopCell(tProps, getTableSelect(session, selected)));
	
	    topcells.add(new SeparatorTopCell(tProps, 4));
	    topcells.add(new ListsTopCell(currentlistid, tableDesc,
	      session.getProfileUser(), true));
	    topcells.add(new FieldsTopCell(tableDesc, null, true));
	    topcells.add(new FiltersTopCell(tableDesc, null, false,
	      new String[]{}, true));
	    topcells.add(new SortsTopCell(tableDesc, null, false, true));
	    topcells.add(new PageTopCell(tProps, tableParams));
	
	    tableDesc.setTopCells(topcells);
	
	    // keyval stays null except in View mode, which limits the fields to viewableFields and
	    // filters the result on 1JID equal to the requested job ID.
	    String keyval = null;
	    if ("View".equals(op)) {
	      tableParams.setFieldsDirectly(viewableFields);
	
	      Properties props = new Properties();
	      props.setProperty("1JID",jobID);
	      keyval = jobID;
	
	      tableParams.setFilters(props);
	    }
	    // The result is built before the op branches, so the View page and the final table share
	    // the same TasksResult.
	    TasksResult tr = new TasksResult(tableDesc, imds, tabletype, keyval);
	    // 1PST is always fetched, even when the user's field list leaves it out.
	    tr.setRequiredFields(new String[]{"1PST"});

	    tableDesc.setResult(tr);
	
	    Table table = new Table(tableDesc);
	
	    session.out.println("<HTML><HEAD><TITLE>"+session.http_server+" - Taskd queues</TITLE> ");
	    session.out.println("<SCRIPT Language=\"JavaScript\">");
	    // Exposes m_context to the page's scripts as pageContext.
	    session.out.println("var pageContext=\""+m_context+"\"");
	    session.out.println("</script>");
	    TabToolbox.writeIMpopup(session.out);
	    table.printScript(tableParams, session);

	    session.out.println("<script language=\"JavaScript\" src=\"/cases/js/LayoutScripts.js\"></script>");
	
	    session.out.println("<SCRIPT language=\"JavaScript\">");
	    // doSubmit sets the form's cOp to mod, checking again until the value holds, and then
	    // submits. Batch_ does the same for the form named Batch.
	    session.out.println("function doSubmit(frm, mod) {");
	    session.out.println("while (frm.cOp.value != mod) {");
	    session.out.println("frm.cOp.value=mod;"+"\t}");
	    session.out.println("frm.submit();"+"\t}");
	    session.out.println("function Batch_( op ) {");
	    session.out.println("  self.document.Batch.cOp.value = op;");
	    session.out.println("  self.document.Batch.submit();"+"\t    }");
	    session.out.println("</script></HEAD>");
	    session.out.println("<BODY bgcolor=\"#ffffff\" text=\"#000000\" link=\"#0000cc\" vlink=\"#0000cc\">");
	
	    //---------------------------------------------------------------------------------
	    // tabs on top of the page
	
	    try {
		// A failure while drawing the tabs is only logged, and the page continues without them.
		TabToolbox.makeTabs(session, session.tabbean, backurl, "White");
	    } catch (Exception ex) {
		Helper.DEBUG("EXCEPTION: "+Helper.throwable2String(ex));
	    }

	    //---------------------------------------------------------------------------------
	    // JOB VIEWER start
	    if ("View".equals(op)) {

		String styleTxt = StyleToolbox.getStylePart(session,
		  "LayoutStylesView");
		if (styleTxt != null) {
		    session.out.println(styleTxt);
		}

		// View shows only the first row the result yields after the job-ID filter.
		tr.next();
		session.out.println("<table border=\"0\" cellpadding=\"10\" cellspacing=\"0\" width=\"100%\"><tbody><tr><td class=BgShadow><font color=\"black\" size=\"4\">&nbsp;&nbsp;View Job&nbsp;" + Helper.htmlEncode(jobID) + "</font><br></td></tr></table>");
		// fixed (4 columns) title/value view, two pairs per row
		session.out.println("<table  class=\"TableStyle\" border=\"1\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\"><colgroup><col width=\"20%\"><col width=\"30%\"><col width=\"20%\"><col width=\"30%\"><tbody><tr>");
		// An odd field count is rounded up so the last pair of cells is blank (&nbsp;). A row
		// break follows every odd i except the last one, so 20 fields give breaks after i = 1, 3,
		// ..., 17, which makes ten rows.
		int len = viewableFields.length;
		int realLen = len;
		if (len % 2 == 1) len++;
		for (int i = 0; i < len; i++) {
		    session.out.println("<td>");
		    session.out.println("<table cellpadding=3 cellspacing=0 width=\"100%\" height=\"100%\"><tr><td class=\"LayoutTitle\">");
		    if (i < realLen) { 
			session.out.println(fm.getHeaderName(viewableFields[i]));
		    } else {
			session.out.println("&nbsp;");
		    }
		    session.out.println("</td></tr></table>");
		    session.out.println("</td><td>");
		    session.out.println("<table cellpadding=3 cellspacing=0 width=\"100%\" height=\"100%\"><tr><td class=\"LayoutInput\">");
		    String itemValue = "&nbsp;";
		    if (i < realLen) {
			// The raw value defaults to &nbsp;, is then formatted by its column's IMType, and an
			// empty formatted value is replaced by &nbsp; so the cell is never printed empty.
			itemValue = tr.getValue(viewableFields[i], "&nbsp;");
			IMType imType = IMType.getTypeForColid(viewableFields[i]);
			itemValue = imType.displayText(itemValue);
			if ("".equals(itemValue)) {
			    itemValue = "&nbsp;";
			}
		    }
		    session.out.println(itemValue);
		    session.out.println("</td></tr></table>");
		    session.out.println("</td>");
		    if (i % 2 == 1 && i < len - 1) {
			session.out.println("</tr><tr>");
		    }
		}
		
		session.out.println("</tr></table>"
		  + "<br>");
		// The Back link leads to callerBackUrl, and the method returns without printing the queue
		// table.
		session.out.println("<CENTER><a href=\"" + Helper.htmlEncode(callerBackUrl) + "\"><script language=\"JavaScript\">getButton(\"Back\", \"\");</script></a>");
		session.out.println("</body></html>");
		return;
	    }
	
	    //---------------------------------------------------------------------------------
	    // changing relative priority start

	    if ("ChangePri".equals(op)) {
		// The form posts back to defURL with the same IDs as hidden fields, and the Save button
		// sets cOp to Save. Null IDs are sent as "null" and turned back into null at the top of
		// this method, and Cancel returns to callerBackUrl.
		session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + defURL + "\">");
		session.out.println("<CENTER><H2>&nbsp;You are about to change relative priority of a " + tabletype + "</H2><br>");
		session.out.println("Relative Priority: <input type=text name=\"c1RPR\" value=\"" + Helper.htmlEncode(relPriority) + "\" maxlength=5 onkeydown=\"return checkForSignedNumber(event)\">");
		session.out.println("<input type=hidden name=\"c1JID\" value=\"" + Helper.htmlEncode(jobID) + "\">");
		session.out.println("<input type=hidden name=\"c1SID\" value=\"" + Helper.htmlEncode(String.valueOf(subjobID)) + "\">");
		session.out.println("<input type=hidden name=\"c1TID\" value=\"" + Helper.htmlEncode(String.valueOf(tID)) + "\">");
		session.out.println("<input type=hidden name=\"cBack\" value=\"" + Helper.htmlEncode(callerBackUrl) + "\">");
		Button.printJsInputButton(session, "Save", "cOp", "Save");
		session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
		session.out.println("<a href=\"" + Helper.htmlEncode(callerBackUrl) + "\"><script language=\"JavaScript\">getButton(\"Cancel\", \"\");</script></a>");
		session.out.println("</H2></CENTER></FORM></body></html>");
		return;
	    }
	    // changing relative priority end
	    //---------------------------------------------------------------------------------
	    // delete start
	    if ("Delete".equals(op)) {
		// This is only the confirmation: the button sets cOp to DeleteSure, so the delete itself
		// happens on the following request.
		session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + defURL + "\">");
		session.out.println("<CENTER><H2>&nbsp;You are about to delete a " + tabletype + "</H2><br>");
		session.out.println("<input type=hidden name=\"c1JID\" value=\"" + Helper.htmlEncode(jobID) + "\">");
		session.out.println("<input type=hidden name=\"c1SID\" value=\"" + Helper.htmlEncode(String.valueOf(subjobID)) + "\">");
		session.out.println("<input type=hidden name=\"c1TID\" value=\"" + Helper.htmlEncode(String.valueOf(tID)) + "\">");
		session.out.println("<input type=hidden name=\"cBack\" value=\"" + Helper.htmlEncode(callerBackUrl) + "\">");
		Button.printJsInputButton(session, "Delete", "cOp", "DeleteSure");
		session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
		session.out.println("<a href=\"" + Helper.htmlEncode(callerBackUrl) + "\"><script language=\"JavaScript\">getButton(\"Cancel\", \"\");</script></a>");
		session.out.println("</H2></CENTER></FORM></body></html>");
		return;
	    }
	    // delete end
	    //---------------------------------------------------------------------------------

	    if ("Save".equals(op)) {
		// Taskd is updated first. Only a job-level change, with both sub-job and task null, is
		// propagated to neighbors. A propagation error is logged, and the redirect is printed
		// either way.
		changeRelPriority(relPriority, jobID, subjobID, tID);
		if (null == subjobID && null == tID) {
		    try {
		       propagateRelPriorityChange(relPriority, jobID, null);
	            } catch (IMException ex) {
		        Helper.DEBUG("EXCEPTION: "+Helper.throwable2String(ex));
		    }
		}
		// jsString turns callerBackUrl into a quoted script literal. Unlike the form branches, the
		// action branches don't return, so the table below is still printed after this script.
		session.out.println("<script language=\"JavaScript\">document.location=" + jsString(callerBackUrl) + ";</script>");
	    } else if ("Suspend".equals(op)) {
		try {
		    // Same registry lookup as changeRelPriority: any failure is only logged and the
		    // redirect still follows.
		    Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
		    TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
		    ti.suspend(jobID, subjobID, tID);
		} catch (Throwable e) {
		    Helper.ERRORLOG("createTablePage (Suspend)", "Exception: " + e.toString());
		}
		session.out.println("<script language=\"JavaScript\">document.location=" + jsString(callerBackUrl) + ";</script>");

	    } else if ("Schedule".equals(op)) {
		try {
		    Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
		    TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
		    // Schedules the single job, sub-job or task given by the request IDs. Failures are
		    // logged only.
		    ti.schedule(jobID, subjobID, tID);
		} catch (Throwable e) {
		    Helper.ERRORLOG("createTablePage (Schedule)", "Exception: " + e.toString());
		}
		session.out.println("<script language=\"JavaScript\">document.location=" + jsString(callerBackUrl) + ";</script>");

	    } else if ("DeleteSure".equals(op)) {
		try {
		    Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
		    TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
		    // Reached only from the Delete confirmation form, whose button sets cOp to DeleteSure.
		    ti.delete(jobID, subjobID, tID);
		} catch (Throwable e) {
		    Helper.ERRORLOG("createTablePage (Delete)", "Exception: " + e.toString());
		}
		session.out.println("<script language=\"JavaScript\">document.location=" + jsString(callerBackUrl) + ";</script>");

	    } else if (op != null && op.startsWith("Batch")) {
		// Every batch op needs at least one checked row. Otherwise an IMGeneralException names
		// tasksnew.jsp, whatever the tabletype is.
		if (null == selectedIDs || 0 == selectedIDs.length) {
		    Helper.DEBUG("General Exception");
		    throw new IMGeneralException("No Task selected", "imadmin/tasksnew.jsp", "No Task selected", null);
		}
	
		// BatchDelete and BatchEdit only print confirmation forms that repost every selected ID as
		// cGr. Their buttons set cOp to BatchDeleteSure or BatchSave, and the priority field
		// starts at 0.
		if ("BatchDelete".equals(op)) {
		    session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + defURL + "\">");
		    session.out.println("<CENTER><H2>&nbsp;You are about to delete " + selectedIDs.length + " " + tabletype + "(s)</H2><br>");
		    for (int i = 0; i < selectedIDs.length; i++) {
			session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(selectedIDs[i]) + "\">");
		    }
		    session.out.println("<input type=hidden name=\"cBack\" value=\"" + Helper.htmlEncode(callerBackUrl) + "\">");
		    Button.printJsInputButton(session, "Delete", "cOp", "BatchDeleteSure");
		    session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
		    session.out.println("<a href=\"" + Helper.htmlEncode(callerBackUrl) + "\"><script language=\"JavaScript\">getButton(\"Cancel\", \"\");</script></a>");
		    session.out.println("</H2></CENTER></FORM></body></html>");
		    return;
		} else if ("BatchEdit".equals(op)) {
		    session.out.println("<FORM name=\"operForm\" method=\"POST\" action=\"" + defURL + "\">");
		    session.out.println("<CENTER><H2>&nbsp;You are about to change relative priority of " + selectedIDs.length + " " + tabletype + "(s)</H2><br>");
		    session.out.println("Relative Priority: <input type=text name=\"c1RPR\" value=\"0\" maxlength=5 onkeydown=\"return checkForSignedNumber(event)\">");
		    for (int i = 0; i < selectedIDs.length; i++) {
			session.out.println("<INPUT TYPE=HIDDEN NAME=\"cGr\" value=\"" + Helper.htmlEncode(selectedIDs[i]) + "\">");
		    }
		    session.out.println("<input type=hidden name=\"cBack\" value=\"" + Helper.htmlEncode(callerBackUrl) + "\">");
		    Button.printJsInputButton(session, "Save", "cOp", "BatchSave");
		    session.out.println("&nbsp; &nbsp; &nbsp; &nbsp;");
		    session.out.println("<a href=\"" + Helper.htmlEncode(callerBackUrl) + "\"><script language=\"JavaScript\">getButton(\"Cancel\", \"\");</script></a>");
		    session.out.println("</H2></CENTER></FORM></body></html>");
		    return;
		}
	
		// Malformed IDs are dropped here. Batch ops not named below do nothing in this block and
		// fall through to the table.
		List idsList = decomposeIDs(selectedIDs);
		if ("BatchDeleteSure".equals(op)
		  || "BatchSuspend".equals(op)
		  || "BatchReschedule".equals(op)
		  || "BatchSave".equals(op)) {
	
		    // One registry lookup serves the whole loop. A Throwable on any item ends the
		    // remaining items and is logged once, and the redirect is still printed.
		    try {
			Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
			TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
			for (int i = 0; i < idsList.size(); i++) {
			    TaskIdentifier ti_i = (TaskIdentifier) idsList.get(i);
			    if ("BatchDeleteSure".equals(op)) {
				ti.delete(ti_i.m_jobID, ti_i.m_subjobID, ti_i.m_taskID);
			    } else if ("BatchSuspend".equals(op)) {
				ti.suspend(ti_i.m_jobID, ti_i.m_subjobID, ti_i.m_taskID);
			    } else if ("BatchReschedule".equals(op)) {
				ti.schedule(ti_i.m_jobID, ti_i.m_subjobID, ti_i.m_taskID);
			    } else if ("BatchSave".equals(op)) {
				// As with a single Save, only job-level IDs are propagated. Here, though, an
				// IMException from propagation reaches the outer handler and ends the loop.
				changeRelPriority(relPriority, ti_i.m_jobID, ti_i.m_subjobID, ti_i.m_taskID);
				if (ti_i.m_subjobID == null && ti_i.m_taskID == null) {
				    propagateRelPriorityChange(relPriority, ti_i.m_jobID, null);
				}
			    }
			}
		    } catch (Throwable e) {
			Helper.ERRORLOG("createTablePage (Batch operation)", "Exception: " + e.toString());
		    }
		    session.out.println("<script language=\"JavaScript\">document.location=" + jsString(callerBackUrl) + ";</script>");
		}
	    }
	
	    //---------------------------------------------------------------------------------
	    session.out.println("<CENTER>");
	
	    // One next() call is made before m_success is read, and reset() then rewinds so that
	    // table.print starts from the first row. The warning says the rows shown are the last
	    // known state.
	    tr.next();
	    tr.reset();
	    if (!tr.m_success) {
		session.out.println("<CENTER><font color=red>WARNING: Taskd is currently not running/responding. "
		  +"This is the last known state.</font></center>");
	    }
	    try{
		// A failure in the top cells is logged, and the table body is still printed.
		table.printTableTop(session);
	    } catch (IMException ex) {
		Helper.DEBUG("EXCEPTION: "+Helper.throwable2String(ex));
	    }
	    table.print(session);
	    session.out.println("</CENTER>");

	    try{
		// The list save form is printed after the table. A database error is logged and the form
		// is left out.
		session.out.println(ListSaveForm.getListSaveForm(currentlistid, session, tableDesc));
	    } catch (java.sql.SQLException ex) {
		Helper.DEBUG("EXCEPTION: "+Helper.throwable2String(ex));
	    }
	
            session.out.println("<TABLE class=BgShadow width=100%><TR><TD><CENTER>");
	    session.out.println("TASK SUMMARY --- ");
            // Runs qst.sh under TOOLS_HOME and prints its output as it is. A null result prints
            // nothing after the heading.
            String info = Helper.runCommand(IMEnvBase.getEnv("TOOLS_HOME") + "/qst.sh");
            if (info != null) {
                session.out.println(info);
            }
            session.out.println("</CENTER></TD></TR></TABLE>");
	    session.out.println("</BODY></HTML>");
	} catch (IOException ex) {
	    Helper.DEBUG("EXCEPTION: "+Helper.throwable2String(ex));
	}
    }
    
    public static void generateDeviceResourcesFile() {
	    // The table names come from the environment and the column names from the field manager's
	    // DC* IDs.
	    String tablename = IMEnvBase.getEnv("TARGETTBL");
	    String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
	    String nameColumn = IMBaseFieldManager.staticGetDbName("DCNA");
	    String parentColumn = IMBaseFieldManager.staticGetDbName("DCPA");
	    String resourceNoColumn = IMBaseFieldManager.staticGetDbName("DCRN");
        
	Helper.DEBUG("generateDeviceResourcesFile runs");
        String content="";
        try {
	    Statement stmt = IMEnv.getDB().createStatement();
	    Statement stmt2 = IMEnv.getDB().createStatement();
	    // One rule per row of the target table, in ID order. Each row's CATEGORYID is the starting
	    // parent for its path.
	    ResultSet rs = stmt.executeQuery("select * from "+tablename + " order by ID");
	    while (rs.next()) {
		String id = rs.getString("ID");
		String resnoStr = rs.getString("RESOURCENO");
		// A missing or non-integer RESOURCENO becomes -1, so the rule is still written, with "-1"
		// as its value.
		int resno = -1;
		if (resnoStr != null) {
		    try { resno = Integer.parseInt(resnoStr); } catch (NumberFormatException ex) {}
		}
		String nline = getRule(id, rs.getString("CATEGORYID"), resno);
		content += nline;
	    }
	
	    // Then one rule per category row, named by the category and walked up from its own parent.
	    rs = stmt2.executeQuery("select * from "+categoryTable);
	    while (rs.next()) {
		String catname = rs.getString(nameColumn);
		String resnoStr = rs.getString(resourceNoColumn);
		int resno = -1;
		if (resnoStr != null) {
		    try { resno = Integer.parseInt(resnoStr); } catch (NumberFormatException ex) {}
		}
		String nline = getRule(catname, rs.getString(parentColumn), resno);
		content += nline;
	    }
	
	    // The whole file is written once, after both loops. An exception before this point is
	    // logged and leaves any earlier file untouched.
	    Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/deviceResources.cfg", content);

	    stmt2.close();
            stmt.close();
	} catch (Exception e){
	    Helper.ERRORLOG("generateDeviceResourcesFile", "EXCEPTION:" + Helper.throwable2String(e));
	}
    }
    
    /**
     * Builds one rule line by prefixing targetid with the names of its ancestor categories. Each
     * step looks up the category whose DCID equals parentid, prepends its DCNA and moves on to its
     * DCPA. The walk stops at null, at "-1" or at an ID that isn't found. For example, target "17"
     * with parent "3" (name Lab, parent "1"), where "1" is named Site and has parent "-1", and
     * resno 5 gives System.NET.Devices.Site.Lab.17="5".
     */
    public static String getRule(String targetid, String parentid, int resno) throws SQLException {
	String categoryTable = IMEnvBase.getEnv("DEVICECATTBL");
	String idColumn = IMBaseFieldManager.staticGetDbName("DCID");
	String nameColumn = IMBaseFieldManager.staticGetDbName("DCNA");
	String parentColumn = IMBaseFieldManager.staticGetDbName("DCPA");

	String match = targetid;

	// walk up the category hierarchy, prefixing each parent's name
	PreparedStatement stmt = IMEnv.getDB().prepareStatement("select * from "+categoryTable + " where "+idColumn + "=?");
	try {
	    while (parentid != null && !"-1".equals(parentid)) {
		stmt.setString(1, parentid);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
		    String value = rs.getString(nameColumn);
		    // A category with a null name adds nothing to the path, but the walk still continues
		    // to its parent.
		    if (value != null) {
			match = value + "." + match;
		    }
		    parentid = rs.getString(parentColumn);
		} else {
		    parentid = null;
		}
	    }
	} finally {
	    // Closed in finally, so the prepared statement is released even when a query throws.
	    stmt.close();
	}
	
	return "System.NET.Devices." + match + "=\"" + resno + "\"\n";
    }
    
    /**
     * Schedules the given task, directly when running inside Taskd, otherwise by RMI call to Taskd
     * @param id        the Task id
     */
    public static boolean scheduleVMIndependent(String id) throws Throwable {
        // The system property Taskd set to "true" means the code runs inside Taskd's own JVM, so
        // Taskd.schedule is called directly. Otherwise the call goes through the registry. Unlike
        // changeRelPriority, any failure is thrown to the caller rather than logged.
        if ("true".equals(System.getProperties().getProperty("Taskd"))) {
            return Taskd.schedule(id);
        }
	Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
	TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
	return ti.schedule(id);
    }

    /**
     * Same pattern as scheduleVMIndependent: a direct Taskd.delete inside Taskd's JVM, otherwise
     * TaskInfo.delete over RMI, and failures are thrown to the caller.
     */
    public static boolean deleteVMIndependent(String id) throws Throwable {
        if ("true".equals(System.getProperties().getProperty("Taskd"))) {
            return Taskd.delete(id);
        }
	Registry registry = LocateRegistry.getRegistry("127.0.0.1", Integer.parseInt(IMEnvBase.getEnv("RMIREGISTRY_PORT")));
	TaskInfo ti = (TaskInfo) registry.lookup("EradTaskInfo");
	return ti.delete(id);
    }

}
