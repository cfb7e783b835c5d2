/*
 * Renders the HTML sections of a server administration page and stores the settings posted back
 * from them. The form methods read a configuration file, environment variable or session value,
 * fall back to a built-in default, and in many cases emit editable inputs only when the session's
 * rights contain "@", showing plain text otherwise. The save methods take the posted strings,
 * check or normalise them and rewrite the matching file. Status sections run shell commands and
 * read pid or marker files to report component state, disk and archive usage, licence and version
 * details. Lookup tables and the setenv.prp properties are filled once at class load, while the
 * version object is built lazily on first use.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.scheduler.SchedulerInterface;
import mellevex.types.IMType;
import mellevex.util.Button;
import mellevex.util.DeviceConfig;
import mellevex.util.DualPropsConfigReader;
import com.hs.erad.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MakeSpaceTask;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.util.SystemConfig;
import mellevex.util.ValTokenizer;
import mellevex.util.VolumeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Has only static members, and each method works straight on shared configuration files and
 * environment values, so there is no instance state to set up before calling any of them.
 */
public class DicomSrvToolbox {
	static final String INTEGRATION_VERSION = "7.0b";

    /**
     * Cache for the VersionInfo handed out by getServerVersion; it stays null until the first
     * call, after which the same object goes to every caller.
     */
    static VersionInfo m_serverVersion = null;

	// the Properties of well-known transfer syntaxes, used to display in the settings view
	public static final Properties TRANSFER_SYNTAXES = new Properties();
	static {
		// Keys are the short transfer-syntax codes kept by SystemConfig. The read-only branch of
		// printDICOMOptionsForm looks labels up here, but its editable select writes the same
		// codes and labels out literally, so a new code has to be added in both places.
		TRANSFER_SYNTAXES.setProperty("xd", "SCU Defined");
		TRANSFER_SYNTAXES.setProperty("xb", "Prefer Big Endian Explicit VR");
		TRANSFER_SYNTAXES.setProperty("xe", "Prefer Little Endian Explicit VR");
		TRANSFER_SYNTAXES.setProperty("xi", "Prefer Little Endian Implicit VR");
		TRANSFER_SYNTAXES.setProperty("xB", "Only Big Endian Explicit VR");
		TRANSFER_SYNTAXES.setProperty("xE", "Only Little Endian Explicit VR");
		TRANSFER_SYNTAXES.setProperty("xI", "Only Little Endian Implicit VR");
	}
	
    // list of supported product types
	public static final String NAME_PACS   = "eRAD PACS";
	public static final String NAME_RIS    = "eRAD RIS/PACS";
	public static final String NAME_UNI    = "uniRad";
	public static final String NAME_PB123  = "Practice Builder 1-2-3";
	
	public static final String SHORT_NAME_PACS = "PACS";
	public static final String SHORT_NAME_RIS = "RIS-PACS";
	public static final String SHORT_NAME_UNI = "uniRAD";
	public static final String SHORT_NAME_PB123 ="PB123";
	
	/**
	 * The order here is the option order in getProductTypeForm, and getProductType uses contains
	 * on this list to reject a configured name that is not in it.
	 */
	public static final List<String> PRODUCT_NAMES;
	public static final Properties SHORT_PRODUCT_NAMES;
	public static final Properties PRODUCT_TYPE_PREFIXES;
	
	static {
		PRODUCT_NAMES = new ArrayList<String>();
		SHORT_PRODUCT_NAMES = new Properties();
		PRODUCT_TYPE_PREFIXES = new Properties();

		// the list is ordered
		PRODUCT_NAMES.add(NAME_PACS);
		PRODUCT_NAMES.add(NAME_RIS);
		PRODUCT_NAMES.add(NAME_UNI);
		PRODUCT_NAMES.add(NAME_PB123);
		
		SHORT_PRODUCT_NAMES.setProperty(NAME_PACS, SHORT_NAME_PACS);
		SHORT_PRODUCT_NAMES.setProperty(NAME_RIS, SHORT_NAME_RIS);
		SHORT_PRODUCT_NAMES.setProperty(NAME_UNI, SHORT_NAME_UNI);
		SHORT_PRODUCT_NAMES.setProperty(NAME_PB123, SHORT_NAME_PB123);
		
		// only PB123 has a product type prefix; the others get an empty one
		PRODUCT_TYPE_PREFIXES.setProperty(NAME_PB123, ".PB123");
	}
    
    /**
     * Color for each usage-domain name drawn by diskUsageTable. A name not listed here, such as
     * "Archived Data" from getArchiveUsage, gets the fallback color passed to getProperty in that
     * method.
     */
    static Properties prpColor = new Properties();

    static {
        prpColor.setProperty("System", "#000000");
        prpColor.setProperty("Data", "#c00000");
        prpColor.setProperty("Processed", "#00c000");
        prpColor.setProperty("Cache", "#0000c0");
        prpColor.setProperty("Free", "#c0c0c0");
    }

    /**
     * dVal and dText are parallel arrays: entry i of dVal is the value dateTagOpt submits and
     * entry i of dText is its visible label, so both must keep the same length and order. The
     * first pair gives an option whose value is a single space and whose label is empty.
     */
    static String[] dText = {
    	"",
    	"YYYY",
    	"yy",
    	"MMM",
    	"mm",
    	"dd"
    };
    
    static String[] dVal = {
    	" ",
    	"Y",
    	"y",
    	"M",
    	"m",
    	"d"
    };
    
    /**
     * Labels for timeTagOpt; each is also the submitted value because that method writes no VALUE
     * attribute. getDateFormattingForm maps the stored time format onto exactly one of these three
     * strings.
     */
    static String[] tText = {
    	"",
    	"hh:mm",
    	"hh:mm:ss"
    };

    /**
     * Filled once by the static block below from $ETC/setenv.prp. isServerRegistered,
     * getRegistrationStatus and getServerID take the registration file path from its
     * "reginfo_retrived" key, so edits to setenv.prp after the class has loaded are not seen.
     */
    private static IMProperties IBSETENVPRP = new IMProperties();

    static {
        IBSETENVPRP.recRead(IMEnvBase.getEnv("ETC") + "/setenv.prp", 1);
    }
    
    /**
	* <p>
	* converts disk usage data in arrays to an HTML table.
	* Every element of the first array is a disk usage domain name,
	* drawn as a colored part of a bar. The bar width is scaled
	* by the ratio of 'length' to 'max'.
	* </p>
	*
	* @param names name of disk usage domain
	* @param sizes sizes of the domains
	* @param percents percents 
	* @param length
	* @param max
	* @return String
	*/
    public static String diskUsageTable(String names[], long sizes[], long percents[], long length, long max) throws IOException {

        StringBuffer sb = new StringBuffer();
        // The ratio is computed in double so that a disk smaller than the largest one keeps a
        // fraction instead of an integer quotient of zero: length 500 and max 1000 give 0.5, so
        // the outer bar is 250 of the 500 pixels.
        double length_max_ratio = (double) length / max;
        long width = (long) (500 * length_max_ratio);

        sb.append("<TABLE border=0 width=500 cellpadding=0 cellspacing=0><TR><TD>\n");
        sb.append("<TABLE border=0 width=\"" + width + "\" height=\"20\" cellpadding=0 cellspacing=0><TR>\n");

        for (int i = 0; i < names.length; i++) {
            // A segment is percent × 5 pixels of the 500-pixel scale, shrunk by the same ratio: 40
            // % at ratio 0.5 gives 40 × 5 × 0.5 = 100 pixels. The cast truncates, so a small
            // percent on a small disk can come out as 0.
            long w = (long) (percents[i] * 5L * length_max_ratio);
            // A domain that holds data but rounds to 0 % still gets a 1-pixel sliver, while a
            // domain of size 0 draws nothing because of the w > 0 check below.
            if (percents[i] == 0L && sizes[i] > 0L) {
                w = 1L;
            }

            if (w > 0L) {
                sb.append("<TD style=\"background-color: " + prpColor.getProperty(names[i], "#505050") + "\" width=\"");
                sb.append(w);
                sb.append("\"><IMG src=\"/cases/art/spacer.gif\" width=\"");
                sb.append(w);
                sb.append("\" height=\"20\" border=none></TD>\n");
            }
        }

        // The legend lists every domain, including those left out of the bar for having zero
        // width, each with its color swatch, size and percent.
        sb.append("</TR></TABLE></TD></TR></TABLE><BR><TABLE border=0 width=\"300\">\n");

        for (int i = 0; i < names.length; i++) {
            sb.append("<TR><TD style=\"background-color: " + prpColor.getProperty(names[i], "#505050") + "\" width=\"20\">\n");
            sb.append("<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n");
            sb.append("<TD>&nbsp;&nbsp;&nbsp;" + names[i] + "</TD>\n");
            sb.append("<TD align=right> ");
            // Sizes are divided by 1024 with integer division and labelled "M", so kilobyte input
            // of 1536 shows as 1 M; the total row uses the same conversion.
            sb.append(sizes[i] / 1024);
            sb.append("&nbsp;M</TD>\n");
            sb.append("<TD align=right> ");
            sb.append(percents[i]);
            sb.append("&nbsp;%</TD></TR>\n");
        }
        // The total row always prints 100 %, whatever the listed percents add up to; truncated
        // integer percents often sum to slightly less.
        sb.append("<TR><TD class=Light width=\"20\">\n");
        sb.append("<IMG src=\"/cases/art/spacer.gif\" width=\"20\" height=\"20\" border=none></TD>\n");
        sb.append("<TD>&nbsp;&nbsp;&nbsp;Total </TD>\n");
        sb.append("<TD align=right> ");
        sb.append(length / 1024);
        sb.append("&nbsp;M</TD>\n");
        sb.append("<TD align=right> 100&nbsp;%</TD></TR></TABLE><BR>\n");
        return sb.toString();
    }

    /**
    * <p>
    * returns row of a table with server status information.
    * </p>
    *
    * @param session IMSession instance
    * @param cmp component name
    * @param title
    * @param pid file whose modification time is shown
    * @return String
    */
    public static String serverStatusRow(IMSession session, String cmp, String title, String pid) throws IOException {

        return serverStatusRow(session, cmp, title, null, null, pid);
    }

    /**
    * <p>
    * returns row of a table with server status information.
    * </p>
    *
    * @param session IMSession instance
    * @param cmp component name
    * @param title
    * @param link
    * @param hint
    * @param pid file whose modification time is shown
    * @return String
    */
    public static String serverStatusRow(IMSession session, String cmp, String title, String link, String hint, String pid) throws IOException {

        StringBuffer sb = new StringBuffer();
        // Asks the component's own ctrl script for its status with only HOME in the environment. A
        // null result becomes an empty string so the trim calls below cannot fail.
        String status = Helper.runCommand(new String[] { IMEnvBase.getEnv("HOME") + "/component/" + cmp + "/ctrl", "status" }, new String[] { "HOME=" + IMEnvBase.getEnv("HOME") });
        if (status == null) {
            status = "";
        }
        
        String runTime = getPrintableFileTime(pid);

        sb.append("<TR><TD>");
        if (link != null) {
            sb.append("<A HREF=\"" + link + "\" onMouseOver=\"window.status='" + hint + "'; return true;\">");
        }
        sb.append(title);
        if (link != null) {
            sb.append("</A>");
        }
        sb.append(":</TD><TD>" + status + "</TD><TD>");
        // Any status other than OK or DISABLED after trimming, an empty one included, gets a
        // Restart link back to srvinfo.jsp carrying the component name; healthy or disabled
        // components show an inert label instead.
        if (!"DISABLED".equals(status.trim()) && !"OK".equals(status.trim())) {
        	sb.append("<A href=\"srvinfo.jsp?p_op=Restart&p_cmp=" + cmp + "\">" + Button.getJsButton(session, "Restart", "") + "</A>");
        } else {
        	sb.append("<span class=FontDisabled>Restart</span>");
        }
        sb.append("</TD>");
        // The time cell is added only when the pid file exists, so rows for stopped components end
        // one cell shorter.
        if (runTime != null) {
            sb.append("<TD colspan=2>" + runTime + "</td>");
        }
        sb.append("</TR>\n");
        return sb.toString();
    }

    /**
     * Returns the file's modification time as text, or null when the file does not exist or
     * anything fails, a null path included since the File constructor then throws inside the try.
     * Callers treat null as "leave the time out".
     */
    public static String getPrintableFileTime(String pid) {
        String runtime = null;
        try {
            File pidfile = new File(pid);
            if (pidfile.exists()) {
                long fileTime = pidfile.lastModified();
                // A new SimpleDateFormat is created per call because that class is not thread-safe
                // and this method can run on several request threads at once.
                SimpleDateFormat pf = new SimpleDateFormat("MMM d, yyyy HH:mm:ss z");
                runtime = pf.format(new Date(fileTime));
            }
        } catch (Throwable ign) {}
        return runtime;
    }

    /**
     * Builds the OPTION list for one date-part selector and marks the entry whose dVal equals
     * curTag as SELECTED. curTag must not be null because equals is called on it.
     */
    public static String dateTagOpt(String curTag) {

        StringBuffer b = new StringBuffer("\n");

        for (int i = 0; i < dVal.length; i++) {
            b.append("<OPTION VALUE=\"" +  dVal[i] + "\"" + (curTag.equals(dVal[i]) ? " SELECTED" : "")  + ">" + dText[i] + "\n");
        }
        return b.toString();
    }

    /**
     * Builds the time-format options; with no VALUE attribute the browser posts the label itself,
     * so the stored tag must equal a tText entry exactly to be preselected. A null curTag throws.
     */
    public static String timeTagOpt(String curTag) {

        StringBuffer b = new StringBuffer("\n");

        for (int i = 0; i < tText.length; i++) {
            b.append("<OPTION " +   (curTag.equals(tText[i]) ? " SELECTED" : "")  + ">" + tText[i] + "\n");
        }
        return b.toString();
    }
    /**
	 * <p>
	 * returns dialogue with list of interval format options
	 * </p>
	 *
	 * @param intervalTag
	 * @return String
	 */
	public static String intervalTagOpt(String intervalTag) {
		StringBuffer b = new StringBuffer("\n");
		for (int i = 0; i < mellevex.types.number.IMTypeDateTimeInterval.FORMATS.length; i++) {
			// Each interval format is both the label and, as there is no VALUE attribute, the
			// posted value; intervalTag must be non-null.
			b.append("<OPTION " + (intervalTag.equals(mellevex.types.number.IMTypeDateTimeInterval.FORMATS[i]) ? " SELECTED" : "") + ">" + mellevex.types.number.IMTypeDateTimeInterval.FORMATS[i] + "\n");
		}
		return b.toString();
	}

    /**
	 * <p>
	 * returns dialogue with list of Amount format
	 * </p>
	 *
	 * @param curTag
	 * @return String
	 */
	public static String amountTagOpt(String curTag) {
		StringBuffer b = new StringBuffer("\n");
		for (int i = 0; i < mellevex.types.number.IMTypeAM.NUMBERFORMATS.length; i++) {
			// The posted value is the index into NUMBERFORMATS and curTag is matched against that
			// index as text, so a stored "2" selects the third format.
			b.append("<OPTION value=\"" + i + "\"" + (curTag.equals("" + i) ? " SELECTED" : "") + ">" + mellevex.types.number.IMTypeAM.NUMBERFORMATS[i] + "\n");
		}
		return b.toString();
	}

    /**
     * Builds one OPTION with the given value and label and marks it when value equals curVal;
     * value must be non-null, while a null curVal simply selects nothing.
     */
    public static String getOption(String value, String text, String curVal) {

        StringBuffer b = new StringBuffer();
        b.append("<OPTION VALUE=\"" + value + "\"");
        if (value.equals(curVal)) {
            b.append("selected");
        }
        b.append(">" + text + "\n");
        return b.toString();
    }

    /**
     * Copies the posted DICOM server fields into a fresh SystemConfig, saves it and then writes an
     * admin log entry. Nothing is saved until every field has gone through its converter, so a
     * converter that throws leaves the stored configuration and the log untouched.
     */
    public static void saveConfQR( HttpServletRequest req, String user, Syslog log) throws IMException {
	SystemConfig sc = new SystemConfig();

        String tmp = req.getParameter("port");
        // Both port fields are converted with the label used in messages and the bounds 0 and
        // 65535 passed along.
        sc.setPortTCP( DeviceConfig.convert2Int( tmp, "TCP Port", 0, 65535 ) );

        tmp = req.getParameter("portTLS");
        sc.setPortTLS( DeviceConfig.convert2Int( tmp, "TLS Port", 0, 65535 ) );

        tmp = req.getParameter("ae");
        sc.setAETitle( DeviceConfig.convert2AE( tmp, "Storage AE", false ) );

        tmp = req.getParameter("arch");
        sc.setArchiveAETitle( DeviceConfig.convert2AE( tmp, "Archive Query AE", true ) );

        tmp = req.getParameter("ts");
        sc.setPreferredTS( DeviceConfig.convert2TS( tmp, "Preferred transfer syntax" ) );

	tmp = req.getParameter("pdu");
        sc.setMaxPDU( DeviceConfig.convert2Int( tmp, "PDU size", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("sendto");
        sc.setSendTimeout( DeviceConfig.convert2Int( tmp, "Send timeout", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("recvto");
        sc.setReceiveTimeout( DeviceConfig.convert2Int( tmp, "Receive timeout", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("conto");
        sc.setConnectionTimeout( DeviceConfig.convert2Int( tmp, "Connection timeout", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("waitto");
        sc.setWaitTimeout( DeviceConfig.convert2Int( tmp, "Wait timeout", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("querylimit");
        sc.setQueryRetrieveLimit( DeviceConfig.convert2Int( tmp, "Query/Retrieve limit", 0, Integer.MIN_VALUE ) );

        tmp = req.getParameter("storescu");
        // The storescu flags go into the configuration as posted, without any conversion.
        sc.setStorescuFlags( tmp );

        tmp = req.getParameter("cbQRcaseMode");
        // The checkbox maps inversely to the stored flag: a checked "Case sensitive" box posts
        // "true" and stores case-insensitive FALSE, while an unchecked box posts nothing and
        // stores TRUE. printDICOMOptionsForm applies the same inversion when it shows the box.
        sc.setCaseInsensitive("true".equals(tmp) ? DeviceConfig.DcBool.FALSE : DeviceConfig.DcBool.TRUE);

        tmp = req.getParameter("cbQRemptyMatching");
        // Unchecked checkboxes are not posted at all, so a null parameter fails "true".equals and
        // stores FALSE; only an explicit "true" turns these options on.
        sc.setEmptyMatching("true".equals(tmp) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE);

        tmp = req.getParameter("cbRemovePrivateTags");
        sc.setRemovePrivateTags("true".equals(tmp) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE);

        tmp = req.getParameter("cbSendingUpdates");
        sc.setSendingUpdates("true".equals(tmp) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE);

        tmp = req.getParameter("cbKeepAlive");
        sc.setKeepAliveBetweenStudies("true".equals(tmp) ? DeviceConfig.DcBool.TRUE : DeviceConfig.DcBool.FALSE);

	// The whole configuration is persisted once, after every setter has run.
	sc.save();

        // write log
        OperLogEntry oper = new OperLogEntry( OperLogEntry.LEVEL.ADMIN, "serverdicom" );
        // The log records the posted strings rather than the converted values, and lists ports, AE
        // titles, transfer syntax, PDU size, the send and receive timeouts and the two matching
        // flags.
        oper.setField(OperLogEntry.FIELD.USER, user);
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_TCP_PORT, req.getParameter("port"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_TLS_PORT, req.getParameter("portTLS"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_STORAGE_AE, req.getParameter("ae"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_ARCHIVE_AE, req.getParameter("arch"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_PREFERRED_TS, req.getParameter("ts"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_MAX_PDU, req.getParameter("pdu"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_RECEIVE_TIMEOUT, req.getParameter("recvto"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_SEND_TIMEOUT, req.getParameter("sendto"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_CASESENSITIVE, req.getParameter("cbQRcaseMode"));
        oper.setField(OperLogEntry.FIELD.SERVER_DICOM_EMPTYMATCHING, req.getParameter("cbQRemptyMatching"));
        oper.log(log, 6);
    }

    /**
     * Rewrites security.rec from scratch with at most two quoted entries. A null optSecure is left
     * out, but the timeout is required: it must be non-empty and pass Helper.containsOnly against
     * "0..9", otherwise an IMGeneralException pointing back to the dicomsrv page is thrown before
     * anything is written.
     */
    public static void saveSecurityRec(String optSecure, String optTimeout) throws IMGeneralException {
        String buff = "";

        if (optSecure != null) {
            buff = buff + "optSecure=\"" + optSecure + "\"\n";
        }

        if (optTimeout != null && optTimeout.length() > 0 && Helper.containsOnly(optTimeout, "0..9")) {
            buff = buff + "optTimeout=\"" + optTimeout + "\"\n";
        } else {
            throw new IMGeneralException("The timeout may contain only number.", "imadmin/dicomsrv.jsp", "Security config Error", null);
        }
        // The file is replaced rather than merged, so any other keys it held are gone after a
        // save.
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/security.rec", buff);
    }

    /**
     * Reads the HL7 server settings from server.cfg. Only when the file yields no entries at all
     * are the four defaults filled in; a file holding some keys is returned exactly as read.
     */
    public static IMProperties readHL7Config() {
        String fileName = IMEnvBase.getEnv("HL7_VAR") + "/server.cfg";
        IMProperties hl7Conf = new IMProperties();

        hl7Conf.recRead( fileName );
        if( hl7Conf.isEmpty() ) {
            hl7Conf.setProperty( "HL7_TOGGLE", "off" );
            hl7Conf.setProperty( "HL7_PORT", "2575" );
            hl7Conf.setProperty( "HL7_APP_ID", "" );
            hl7Conf.setProperty( "HL7_FAC_ID", "" );
        }
        return hl7Conf;
    }

    /**
     * Merges the four HL7 values into server.cfg and rewrites the first line of the HL7 device
     * configuration file. Returns true when at least one value differs from the stored one, but
     * the file is written in every case. None of the arguments may be null, since equals is called
     * on each.
     */
    public static boolean saveHL7Config(String toggle, String port, String appID, String facID) {
        boolean changed;
        String fileName = IMEnvBase.getEnv("HL7_VAR") + "/server.cfg";
        IMProperties hl7Conf = readHL7Config();


        changed = false;
        // The value setProperty hands back, the previous one as with java.util.Properties, is
        // compared with the new value; a key that had no value yields null, which never equals a
        // string, so it counts as a change.
        changed |= !toggle.equals(hl7Conf.setProperty("HL7_TOGGLE", toggle));
        changed |= !port.equals(hl7Conf.setProperty("HL7_PORT", port));
        changed |= !appID.equals(hl7Conf.setProperty("HL7_APP_ID", appID));
        changed |= !facID.equals(hl7Conf.setProperty("HL7_FAC_ID", facID));

        hl7Conf.recWrite(fileName);

        // The first device-config line becomes "LOCAL - - - " followed by the application and
        // facility IDs, an empty ID being written as "-": appID "" and facID "F1" give "LOCAL - -
        // - - F1".
        StringBuffer sb = new StringBuffer( "LOCAL - - - ");
        if( "".equals( appID ) ) {
	    appID = "-";
	}
        if( "".equals( facID ) ) {
	    facID= "-";
	}
	sb.append( appID + " " +facID+ "\n" );
	String deviceConfig = Helper.readTextFile( IMEnvBase.getEnv("HL7_DEVICE_CONFIG") );
	if( null == deviceConfig ) {
	    deviceConfig = "\n";
	}
	// Everything after the old first line is kept. A missing file is treated as "\n", so only the
	// new first line is written; a file with no newline at all is kept whole, because indexOf
	// returns -1 and substring(0) follows.
	sb.append( deviceConfig.substring( deviceConfig.indexOf('\n')+1 ) );
	Helper.writeTextFile( IMEnvBase.getEnv("HL7_DEVICE_CONFIG"), sb.toString() );
	return changed;
    }

    /**
     * Returns system.rec as read, with no defaults; getTimerSettingsForm and saveSystemRec supply
     * their own.
     */
    public static IMProperties readSystemRec() {
	String fileName = IMEnvBase.getEnv("CONF") + "/system.rec";
	IMProperties system = new IMProperties();
	system.recRead( fileName );
	return system;
    }

    /**
     * Checks both timeouts, stores them trimmed in system.rec and then runs proliferate.sh -f on
     * that file with only HOME in the environment. A negative value throws IMException and a
     * non-numeric one makes parseInt throw; either way this happens before recWrite, so neither
     * the file nor the script run takes place.
     */
    public static void saveSystemRec(String lockTimeout, String CURLTimeout ) throws IMException{
	String fileName = IMEnvBase.getEnv("CONF") + "/system.rec";
	IMProperties system = readSystemRec();
	if( Integer.parseInt(lockTimeout)<0 ) {
	    throw new IMException();
	}
	system.setProperty( "SYSTEM_LOCK_TIMEOUT", lockTimeout.trim() );
	if( Integer.parseInt(CURLTimeout)<0 ) {
	    throw new IMException();
	}
	system.setProperty( "CURL_TIMEOUT", CURLTimeout.trim() );
	system.recWrite( fileName );
	// publish the modified system.rec
	String command[] = new String[3];
	String env[] = new String[1];
	// The file is written before the script runs, so the script is given the updated system.rec.
	command[0] = IMEnvBase.getEnv("DOTCOM_HOME") + "/proliferate.sh";
	command[1] = "-f";
	command[2] = IMEnvBase.getEnv("CONF") + "/system.rec";
	env[0] = "HOME=" + IMEnvBase.getEnv("HOME");
	Helper.runCommand( command, env );
    }

    /**
     * Updates cdburn.conf from the four posted media export settings, reading them through
     * IMEnv.getConfigProperties with the CONF path and the CASES_HOME path. Each value is applied
     * only if it passes its own check, bad input is silently ignored, and the CONF copy is written
     * only when some stored value changed.
     */
    public static void saveBurnCfg(String maxInProc, String maxBurn, String maxSpace, String expiredDays) {
        IMProperties conf = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/cdburn.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf");
        boolean saveNeeded = false;

        try {
            // Only positive integers are taken, re-rendered from the parsed number so "007" is
            // stored as "7"; zero, negatives, blanks and null fail the check or land in the catch
            // and leave the key unchanged.
            int num = Integer.parseInt(maxInProc);
            if (num > 0) {
                maxInProc = num + "";
                saveNeeded |= !(maxInProc.equals(conf.setProperty("maxinprocess", maxInProc)));
            }
        } catch (Throwable ign) {}

        try {
            int num = Integer.parseInt(maxBurn);
            if (num > 0) {
                maxBurn = num + "";
                saveNeeded |= !(maxBurn.equals(conf.setProperty("maxburn", maxBurn)));
            }
        } catch (Throwable ign) {}

        // maxspace follows different rules: null or empty is stored as "", any integer including
        // zero or a negative is stored as typed, and only non-numeric text is skipped.
        if (null == maxSpace) {
            maxSpace = "";
        }
        boolean saveSpace = true;
        if (!"".equals(maxSpace)) {
            try {
                Integer.parseInt(maxSpace);
            } catch (Throwable ign) {
                saveSpace = false;
            }
        }
        if (saveSpace) {
            saveNeeded |= !(maxSpace.equals(conf.setProperty("maxspace", maxSpace)));
        }

        try {
            int numDays = Integer.parseInt(expiredDays);
            if (numDays > 0) {
                expiredDays = numDays + "";
                saveNeeded |= !(expiredDays.equals(conf.setProperty("expireddays", expiredDays)));
            }
        } catch (Throwable ign) {}

        // When every accepted value matched the stored one, no file is written.
        if (saveNeeded) {
            conf.recWrite(IMEnvBase.getEnv("CONF") + "/cdburn.conf");
        }
    }

    /**
     * Reads edit.cfg, overwrites only the modes whose argument is non-null and writes the file
     * back, so a null argument keeps the stored value. The write is skipped only when the
     * resulting set is empty, which needs both an empty file and all-null arguments.
     */
    public static void saveEditCfg(String editMode, String correctionMode, String editShortcut, String deleteMode) {
        IMProperties editConf = new IMProperties();

        editConf.recRead(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg");
        if (editMode != null) {
            editConf.setProperty("EditMode", editMode);
        }
        if (correctionMode != null) {
            editConf.setProperty("CorrectionMode", correctionMode);
        }
        if (editShortcut != null) {
            editConf.setProperty("EditShortcut", editShortcut);
        }
        if (deleteMode != null) {
            editConf.setProperty("DeleteMode", deleteMode);
        }
	if( !editConf.isEmpty() ) {
	    editConf.recWrite(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg");
	}
    }

    /**
     * Rewrites daily.rec with up to four purge settings, each trimmed and quoted. A null or blank
     * argument is dropped from the file, so clearing a field removes the key rather than storing
     * an empty value; getRegularTasksForm reads the same keys back.
     */
    public static void saveDailyRec(String final_, String study, String order, String limit) {
        String buff = "";

        if (null != final_ && final_.trim().length() > 0) {
            buff = buff + "PurgeFinal=\"" + final_.trim() + "\"\n";
        }
        if (null != study && study.trim().length() > 0) {
            buff = buff + "PurgeStudy=\"" + study.trim() + "\"\n";
        }
        if (null != order && order.trim().length() > 0) {
            buff = buff + "PurgeOrder=\"" + order.trim() + "\"\n";
        }
        if (null != limit && limit.trim().length() > 0) {
            buff = buff + "PurgeLimit=\"" + limit.trim() + "\"\n";
        }
        // The file is replaced as a whole, so keys not built into buff above disappear from it.
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/daily.rec", buff);
    }

    /**
     * Both inputs must parse as integers before anything is stored; a bad value throws
     * IMException. A value of zero or below keeps whatever limit.conf already held for that key,
     * yet the file is still rewritten.
     */
    public static void saveLimitConf(String limit, String cacheSize) throws IMException {

        final String SAFETY_FREE_LIMIT = "SAFETY_FREE_LIMIT";
        final String MINIMAL_CACHE_SIZE = "MINIMAL_CACHE_SIZE";
        IMProperties conf = new IMProperties();
        conf.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");

        int limitInt = 2;
        int cacheSizeInt = 2;
        // Both values are parsed before any setProperty call, so a bad cache size also blocks an
        // otherwise valid free-limit change.
        try {
            limitInt = Integer.parseInt( limit );
        } catch (Throwable e) {
            throw new IMException();
        }
        try {
            cacheSizeInt = Integer.parseInt( cacheSize );
        } catch (Throwable e) {
            throw new IMException();
        }

        if (limitInt > 0) {
            conf.setProperty(SAFETY_FREE_LIMIT, String.valueOf(limitInt));
        }
        if (cacheSizeInt > 0) {
            conf.setProperty(MINIMAL_CACHE_SIZE, String.valueOf(cacheSizeInt));
        }
        conf.recWrite(IMEnvBase.getEnv("CONF") + "/limit.conf");
    }

    /**
     * Replaces the institution file with the text exactly as given; getInstitutionInfoForm reads
     * the same file into its textarea.
     */
    public static void saveInstitution(String institution) {
        Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/institution", institution);
    }

    /**
    * <p>
    * saves localIPs.cfg file with IP formats as
    * IP.IP.IP.*
    * or
    * IP.IP.IP.0/24
    * </p>
    *
    * @param localIPs String content of file
    */
	public static void saveLocalIPsCfg(String localIPs) {
		Helper.writeTextFile(IMEnvBase.getEnv("CONF") + "/localIPs.cfg", localIPs);
	}

    /**
     * Stops the component through its ctrl script, pauses, and starts it again. The start uses
     * Runtime.exec with a null environment, which inherits this process's environment.
     */
    public static void restart(String component) throws IOException {
        String cmd[] = new String[2];

        cmd[0] = IMEnvBase.getEnv("HOME") + "/component/" + component + "/ctrl";
        cmd[1] = "stop";
        Helper.runCommand(cmd, null);
        try {
            // The two-second pause gives the stop time to take effect before the start is
            // launched; an interrupt only cuts the wait short and the start still follows.
            Thread.sleep(2000);
        } catch (InterruptedException intEx) {}
        cmd[1] = "start";
        // Runtime.exec returns as soon as the process is launched, so this method does not wait
        // for the start to finish and the returned Process is not read.
        Runtime.getRuntime().exec(cmd, null);
    }

    /**
     * Combines the product name from the GUI config, the start time taken from medsrv.run and one
     * status row per component (DICOM, HL7 and task queue), each row reading its own pid file for
     * the run time.
     */
    public static String getServerStatus(IMSession session) throws IOException {
        StringBuffer sb = new StringBuffer(
        "&nbsp;<H3>" + IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ProductName", NAME_PACS) + " Server status:</H3>");
        String run = getPrintableFileTime(IMEnvBase.getEnv("RUN") + "/medsrv.run");
        if (run != null) {
            sb.append("<H4>The server is up since: " + run + "</H4>");
        }
        sb.append("<TABLE class=BgMedLight>");
        sb.append(serverStatusRow(session, "dicom", "Dicom storage server", IMEnvBase.getEnv("DICOM_PID")));

        sb.append(serverStatusRow(session, "hl7", "HL7 message server", IMEnvBase.getEnv("HL7_PID")));
        sb.append(serverStatusRow(session, "taskd", "Task Queue server", IMEnvBase.getEnv("TASKD_HOME") + "/taskd.pid"));
        sb.append("</TABLE>");
        return sb.toString();
    }

    /**
     * Reports each disk's usage split into System, Data, Processed, Cache and Free. It parses the
     * disk info through MakeSpaceTask, finds the largest total of all disks so that every bar
     * shares one scale, then draws a diskUsageTable per disk. Any failure appends a "No Info
     * Available" line and sends the stack trace to the debug log.
     */
    public static String getDiskUsage() {
    	File diskCheckInProgress = new File(IMEnvBase.getEnv("VAR") + "/diskCheckSpaceInProgress");
        String run = getPrintableFileTime(IMEnvBase.getEnv("VAR") + "/disk_info");
        StringBuffer sb = new StringBuffer("&nbsp;");
        sb.append("<H3>Disk Usage " + (run == null ? "" : "<font size=+0>(" + run + ")</font>") + ":");
        // While the marker file exists a recalculation is running, so the two update links back to
        // srvinfo.jsp are replaced by a notice.
        if (diskCheckInProgress.exists()) {
        	sb.append("<font size=-1 color=brown><BR>(recalculation in progress)</font>");
        } else {
        	sb.append("<font size=-1><BR><BR><a href='srvinfo.jsp?d_op=updateDU'>Update disk usage information</a><BR><a href='srvinfo.jsp?d_op=updateAndClean'>Update disk usage information and clean unnecessary data</a></font>");
        }
        sb.append("</H3>");
        try {
            // The result maps each domain name (CACHE, PROCESSED, DATA) to a map from disk name to
            // Properties; an absent domain is replaced by an empty map so the lookups below return
            // null instead of failing.
            Map info = MakeSpaceTask.parseDiskInfo();
            // Collects every disk name found in any domain; being a HashSet, it gives no fixed
            // order, so the disks may be listed differently from one page load to the next.
            Set disks = new HashSet();

            Map diskCacheInfo = (Map) info.get("CACHE");
            if (diskCacheInfo == null) {
                diskCacheInfo = new HashMap();
            } else {
                disks.addAll(diskCacheInfo.keySet());
            }
            Map diskProcessedInfo = (Map) info.get("PROCESSED");
            if (diskProcessedInfo == null) {
                diskProcessedInfo = new HashMap();
            } else {
                disks.addAll(diskProcessedInfo.keySet());
            }
            Map diskDataInfo = (Map) info.get("DATA");
            if (diskDataInfo == null) {
                diskDataInfo = new HashMap();
            } else {
                disks.addAll(diskDataInfo.keySet());
            }
            // max starts at -1 so that any parsed TOTAL replaces it; this first pass only finds
            // the largest total, which becomes the common scale for every bar.
            long total, used, free, max = -1;
            Iterator dnit = disks.iterator();
            while (dnit.hasNext()) {
                String disk = (String) dnit.next();
                Properties cache = (Properties) diskCacheInfo.get(disk);
                Properties processed = (Properties) diskProcessedInfo.get(disk);
                Properties data = (Properties) diskDataInfo.get(disk);
                Properties[] arr = {cache, processed, data};

                for (int i = 0; i < arr.length; i++) {
		    if (arr[i] != null) {
                        try {
                            long t = Long.parseLong(arr[i].getProperty("TOTAL"));
                            if (t > max) {
                                max = t;
                            }
                        } catch (NullPointerException exc) {}
		    }
                }
            }

            dnit = disks.iterator();
            while (dnit.hasNext()) {
                String disk = (String) dnit.next();
                // Reset for each disk so a figure from the previous disk cannot carry over; -1
                // marks a value that was not found.
                total = used = free = -1;
                long[] myUsed = {0, 0, 0};

                Properties cache = (Properties) diskCacheInfo.get(disk);
                Properties processed = (Properties) diskProcessedInfo.get(disk);
                Properties data = (Properties) diskDataInfo.get(disk);
                // The array order cache, processed, data fixes the myUsed indexes: [0] cache, [1]
                // processed, [2] data.
                Properties[] arr = {cache, processed, data};

                // For total, used and free each present domain overwrites the one before it, so
                // when several domains report the same disk the data domain's figures win; MYUSED
                // is kept separately per domain.
                for (int i = 0; i < arr.length; i++) {
		    if (arr[i] != null) {
                        try {
                            total = Long.parseLong(arr[i].getProperty("TOTAL"));
                        } catch (NullPointerException exc) {}
                        try {
                            used = Long.parseLong(arr[i].getProperty("USED"));
                        } catch (NullPointerException exc) {}
                        try {
                            free = Long.parseLong(arr[i].getProperty("FREE"));
                        } catch (NullPointerException exc) {}
                        try {
                            myUsed[i] = Long.parseLong(arr[i].getProperty("MYUSED"));
                        } catch (NullPointerException exc) {}
		    }
                }
                // A disk lacking any of total, used or free is skipped rather than drawn with
                // placeholder numbers.
                if (free == -1 || used == -1 || total == -1) {
                	continue;
                }
                // Whatever the three domains do not account for is shown as System: used 800 with
                // cache 100, processed 50 and data 300 gives 800 − 100 − 50 − 300 = 350.
                long systemUsed = used - myUsed[0] - myUsed[1] - myUsed[2];
                sb.append("<h4>Disk " + disk + "</h4>");

                // Percentages are integer divisions of 100 × size by the disk's total, so 350 of
                // 1000 gives 35; myUsed[2] goes in as Data and myUsed[0] as Cache, matching the
                // keys in prpColor.
                sb.append(diskUsageTable(
                					new String[]{"System", "Data", "Processed", "Cache", "Free"},
                                    new long[]{systemUsed, myUsed[2], myUsed[1], myUsed[0], free},
                                    new long[]{(100 * systemUsed) / total, (100 * myUsed[2]) / total, (100 * myUsed[1]) / total, (100 * myUsed[0]) / total, (100 * free) / total},
                                    total,
                                    max
                                )
                        );
            }
        } catch (Throwable e) {
        	// Any Throwable from parsing or drawing lands here; tables already appended for
        	// earlier disks stay in front of the error line.
        	Helper.DEBUG("DicomSrvToolbox.getDiskUsage", Helper.throwable2String(e));
            sb.append("<font color=red><h3>No Info Available</font>");
        }
        return sb.toString();
    }

    /**
     * Shows the safety free limit and minimal cache size. Values are seeded from environment
     * variables, limit.conf overrides them, and 10 and 15 fill in when neither source has a value.
     */
    public static String getDiskLimitForm(IMSession session) {
        IMProperties prefs = new IMProperties();

        try {
            // If the first setProperty throws, for instance on a null value under the Hashtable
            // contract, the second line is skipped as well; limit.conf and the fixed defaults
            // still supply both fields.
            prefs.setProperty("SAFETY_FREE_LIMIT", IMEnvBase.getEnv("SAFETY_FREE_LIMIT"));
            prefs.setProperty("MINIMAL_CACHE_SIZE", IMEnvBase.getEnv("MINIMAL_CACHE_SIZE"));
        } catch (Throwable ign) {}
        prefs.recRead(IMEnvBase.getEnv("CONF") + "/limit.conf");

        String optSafetyFreeLimit = prefs.getProperty("SAFETY_FREE_LIMIT");
        if (optSafetyFreeLimit == null) {
            optSafetyFreeLimit = "10";
        }
        String optMinimalCacheSize = prefs.getProperty("MINIMAL_CACHE_SIZE");
        if (optMinimalCacheSize == null) {
            optMinimalCacheSize = "15";
        }
        // Edit rights are any "@" in the session's rights string; without it the FORM tags and the
        // Change button are left out and both values are printed as text.
        final boolean isRootAuth = session.regRights.indexOf("@") > -1;

        StringBuffer sb = new StringBuffer("&nbsp;");

        sb.append("<H3>Disk Limit Settings</H3>" + (isRootAuth ? "<FORM METHOD=POST>" : "") + "\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append(
            "<TD>Safety free limit:</TD><TD>" + (isRootAuth ? "<INPUT TYPE=\"TEXT\" NAME=\"freelimit\" " + "VALUE=\"" + optSafetyFreeLimit + "\" SIZE=2 MAXLENGTH=2>" : optSafetyFreeLimit) + " %</TD>\n"
        );
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append(
            "<TD>Minimal cache size:</TD><TD>" + (isRootAuth ? "<INPUT TYPE=\"TEXT\" NAME=\"mincache\" " + "VALUE=\"" + optMinimalCacheSize + "\" SIZE=2 MAXLENGTH=2>" : optMinimalCacheSize) + " %</TD>\n"
        );
        sb.append("</TR>\n");

        if (isRootAuth) {
            sb.append("<TR class=BgMedLight>\n");
            sb.append("<TD>&nbsp;</TD>\n");
            sb.append("<TD>\n");

            sb.append("<script language=\"JavaScript\">getInputButton(\"Change\", \"d_op\", \"Change\");</script>\n");

            sb.append("</TD>\n");
            sb.append("</TR>\n");
        }
        sb.append("</TABLE>\n");
        if (isRootAuth) {
            sb.append("</FORM>\n");
        }
        return sb.toString();
    }

    /**
     * Reports archive disk usage only when archive.cfg has Archive=yes, and returns an empty
     * string otherwise. It runs df on the archive mount point and draws one full-width bar split
     * into used and free.
     */
    public static String getArchiveUsage() throws IOException {
        IMProperties archiveConf = new IMProperties();
        long total, used, free;
        long[] currsizes;
        long[] percentages;

        archiveConf.recRead(IMEnvBase.getEnv("ARCHIVE_VAR") + "/archive.cfg");
        if (!"yes".equals(archiveConf.getProperty("Archive", "no"))) {
            return "";
        }

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Archive Disk Usage Information</H3>");

        String mounted = IMEnvBase.getEnv("ARCHIVE_DIR") + "/" + archiveConf.getProperty("MountPoint", "");
        // -P asks df for the POSIX one-line-per-filesystem layout and -k for 1024-byte blocks, so
        // the second output line holds the figures and diskUsageTable's division by 1024 yields
        // megabytes.
        String out = Helper.runCommand(new String[] { "df", "-P", "-k", mounted }, null);

        StringTokenizer dftok = new StringTokenizer(out, "\n");

        //ignore first line
        dftok.nextToken();
        // Fields on the data line are filesystem, total, used, available and capacity; the
        // filesystem name is discarded first. Fewer lines or fields make the tokenizer throw out
        // of this method.
        StringTokenizer linetok = new StringTokenizer(dftok.nextToken());

        linetok.nextToken();
        total = Long.parseLong(linetok.nextToken());
        used = Long.parseLong(linetok.nextToken());
        free = Long.parseLong(linetok.nextToken());
        String pt = linetok.nextToken();
        // Capacity arrives as, say, "42%"; dropping the last character leaves 42, and free is
        // drawn as 100 − 42 = 58 rather than computed from the block counts.
        pt = pt.substring(0, pt.length() - 1); //remove '%'

        percentages = new long[] {Long.parseLong(pt), 100L - Long.parseLong(pt)};
        currsizes = new long[] {used, free};
        // length and max are both total, so the ratio is 1 and the bar spans the full 500 pixels.
        sb.append(diskUsageTable(
            new String[]{"Archived Data", "Free"},
            currsizes, percentages, total, total));

        return sb.toString();
    }

    /**
     * Shows the annual study count and size predicted by VolumeChecker and an annual order count
     * extrapolated from a recent window.
     */
    public static String getVolumeInformation() {
    	StringBuffer sb = new StringBuffer("&nbsp;<H3>Volume Information</H3>");
        sb.append("<TABLE class=BgMedLight width=40%>\n");
        sb.append("<TR><TD align=center><nobr>Predicted annual study count:</nobr></td>\n");
        sb.append("<td>" + VolumeChecker.predictAnnualCount() + "</td></tr>\n");
        sb.append("<TR><TD align=center><nobr>Predicted annual study size:</nobr></td>\n");
        // The predicted size is formatted through the SSIZ type's displayFieldText rather than
        // printed raw.
        sb.append("<td>" + IMType.getTypeFor("SSIZ").displayFieldText(VolumeChecker.predictAnnualVolume() + "", null, null, null) + "</td></tr>\n");

        sb.append("<TR><TD align=center><nobr>Predicted annual order count:</nobr></td>\n");
        int interval = 14; //days
        GregorianCalendar today = new GregorianCalendar();
        String todayStr = Helper.calcDayStr(today);
        today.add(GregorianCalendar.DAY_OF_YEAR, -interval);
        String startStr = Helper.calcDayStr(today);
        // Orders counted from 14 days ago up to today are scaled to a year: 28 orders give 365 ×
        // 28 / 14 = 730. Multiplying before dividing keeps integer division from throwing away
        // part of the daily rate.
        int annualOrderCount = 365 * SchedulerInterface.getOrderNum(startStr, todayStr) / interval;
        sb.append("<td>" + annualOrderCount + "</td></tr>\n");

        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * Turns the licence values held in the session's variables into text: validity from "CT", then
     * user, device, study and order limits, then a Yes/No line per licensed component.
     */
    public static String getLicenseInfo(IMSession session) {

        StringBuffer sb = new StringBuffer("&nbsp;<H3>User License Information:</H3>\n");
        String status = session.sessionVariables.getProperty("CT");
        String validity;
        // The validity code is a prefix followed by a day count. "ok" and "we" skip three
        // characters, so "ok", one separator character and "30" reads "Valid for 30 days", and a
        // count of "0" after "ok" means unlimited; "gp" skips two and "over" four. A missing or
        // "err" value is Invalid, and any other prefix gives an empty line.
        if (status == null || "err".equals(status)) {
            validity = "Invalid";
        } else if (status.startsWith("ok")) {
            if ("0".equals(status.substring(3))) {
                validity = "Valid for ever";
            } else {
                validity = "Valid for " + status.substring(3) + " days";
            }
        } else if (status.startsWith("we")) {
            validity = "Expires soon, valid only for " + status.substring(3) + " days";
        } else if (status.startsWith("gp")) {
            validity = "Expired " + status.substring(2) + " days ago";
        } else if (status.startsWith("over")) {
            validity = "Expired " + status.substring(4) + " days ago";
        } else {
            validity = "";
        }
        String users = session.sessionVariables.getProperty("CTUserCount");
        // For each limit, a missing value or "0" is shown as unlimited or undefined; anything else
        // is printed with its unit.
        if (users == null || users.equals("0")) {
            users = "Unlimited number of users";
        } else {
            users = users + " users";
        }
        String devices = session.sessionVariables.getProperty("CTDeviceCount");
        if (devices == null || devices.equals("0")) {
            devices = "Unlimited number of devices";
        } else {
            devices = devices + " devices";
        }
        String studies = session.sessionVariables.getProperty("CTStudyCount");
        if (studies == null || "0".equals(studies)) {
            studies = "Undefined volume of studies per year";
        } else {
            studies = studies + " studies/year";
        }
        String orders = session.sessionVariables.getProperty("CTOrderCount");
        if (orders == null || "0".equals(orders)) {
            orders = "Undefined volume of orders per year";
        } else {
            orders = orders + " orders/year";
        }
        // license component bits
        String avail = "Licensed Components:<BR><table>" +
                       "<tr><td>Archive: " + (TabBean.hasLicense(4)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>DICOM printing: " + (TabBean.hasLicense(16)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Dictation: " + (TabBean.hasLicense(1024)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Exporting to DICOM Media: " + (TabBean.hasLicense(8)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Faxing: " + (TabBean.hasLicense(4096)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>HL7 Interface: " + (TabBean.hasLicense(1)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Notify: " + (TabBean.hasLicense(128)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Prefetch: " + (TabBean.hasLicense(256)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Q/R: " + (TabBean.hasLicense(2)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Report editing: " + (TabBean.hasLicense(512)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Scanning: " + (TabBean.hasLicense(64)?"Yes":"No") + "</td></tr>" +
                       "<tr><td>Scheduling: " + (TabBean.hasSchedulerLicense()?"Yes":"No") + "</td></tr>" +
                       "</table>";
        // The component list built above tests one TabBean licence bit per row, while the
        // scheduling row uses its own check, hasSchedulerLicense.
        sb.append("<TABLE class=BgMedLight width=40%>\n");
        sb.append("<TR>\n");
        sb.append("<TH>License Status</TH>\n");
        sb.append("</TR><TR>\n");
        sb.append("<TD align=center>" + validity + "<BR>\n");
        sb.append(users + "<BR>\n");
        sb.append(devices + "<BR>\n");
        sb.append(studies + "<BR>\n");
        sb.append(orders + "<BR>\n");
        sb.append(avail + "</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        return sb.toString();
    }

    /**
     * Writes the DICOM server settings straight to the session's JspWriter instead of returning a
     * string. Values come from a fresh SystemConfig and the IP from hostname -i; with
     * session.hasRight("@") each field becomes an input inside a POST form, otherwise plain text.
     */
    public static void printDICOMOptionsForm(IMSession session) throws IOException {

        String ip = Helper.runCommand(new String[]{"hostname","-i"}, null);

	JspWriter out = session.out;
	SystemConfig sc = new SystemConfig();

        int port = sc.getPortTCP();

        int portTLS = sc.getPortTLS();

        String ae1;
        ae1 = sc.getAETitle();

        String arch = sc.getArchiveAETitle();

        String ts;
        ts = sc.getPreferredTS();

        int maxPDU = sc.getMaxPDU();

        int sendto = sc.getSendTimeout();

        int recvto = sc.getReceiveTimeout();

        int conto = sc.getConnectionTimeout();

        int waitto = sc.getWaitTimeout();

        // The checkbox states are derived to mirror what saveConfQR stores: case-sensitive is on
        // when case-insensitive is anything but TRUE, empty matching and private-tag removal need
        // an explicit TRUE, and sending updates and the heartbeat count as on unless explicitly
        // FALSE.
        boolean qrCaseMode = sc.getCaseInsensitive() != DeviceConfig.DcBool.TRUE;
        boolean qrEmptyMatching = sc.getEmptyMatching() == DeviceConfig.DcBool.TRUE;
        boolean removePrivateTags = sc.getRemovePrivateTags() == DeviceConfig.DcBool.TRUE;
        boolean sendingUpdates = sc.getSendingUpdates() != DeviceConfig.DcBool.FALSE;
        boolean keepAliveBetweenStudies = sc.getKeepAliveBetweenStudies() != DeviceConfig.DcBool.FALSE;

        String optionStorescu = sc.getStorescuFlags();

        int qrLimit = sc.getQueryRetrieveLimit();

        final boolean isRootAuth = session.hasRight("@");

        out.println("&nbsp;<H3>DICOM Server Settings</H3>");
        if (isRootAuth) {
            out.println("<FORM METHOD=POST>\n");
        }
        out.println("<TABLE cellpadding=2>");
        out.println("<TR class=BgMedLight><TD>IP address:</TD><TD>" + ip + "</TD></TR>");
        out.print("<TR class=BgMedLight><TD>TCP Port:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"port\" VALUE=\"" + port + "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(port);
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>TLS Port:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"portTLS\" VALUE=\"" + portTLS + "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(portTLS);
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Storage AE:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"ae\" VALUE=\"" + ae1 + "\" SIZE=16 MAXLENGTH=16>");
        } else {
            out.print(ae1);
        }
	out.println("</TD></TR>");

	// The archive AE row is left out entirely when getArchiveAETitle returns null, so the form
	// then posts no "arch" field.
	if (arch != null) {
            out.print("<TR class=BgMedLight><TD>Archive Query AE:</TD><TD>");
            if (isRootAuth) {
        	out.print("<INPUT TYPE=\"TEXT\" NAME=\"arch\" VALUE=\"" + arch + "\" SIZE=16 MAXLENGTH=16>");
            } else {
        	out.print(arch);
            }
            out.println("</TD></TR>");
        }

        // The option codes and labels written here have to stay in step with TRANSFER_SYNTAXES.
        out.println("<TR class=BgMedLight><TD>Preferred transfer syntax:</TD><TD>");
        if (isRootAuth) {
        	out.println("<SELECT name=\"ts\">");
        	out.println("<OPTION value=\"xd\"" + ("xd".equals(ts)?" SELECTED":"") + ">SCU Defined");
        	out.println("<OPTION value=\"xb\"" + ("xb".equals(ts)?" SELECTED":"") + ">Prefer Big Endian Explicit VR");
        	out.println("<OPTION value=\"xe\"" + ("xe".equals(ts)?" SELECTED":"") + ">Prefer Little Endian Explicit VR");
        	out.println("<OPTION value=\"xi\"" + ("xi".equals(ts)?" SELECTED":"") + ">Prefer Little Endian Implicit VR");
        	out.println("<OPTION value=\"xB\"" + ("xB".equals(ts)?" SELECTED":"") + ">Only Big Endian Explicit VR");
        	out.println("<OPTION value=\"xE\"" + ("xE".equals(ts)?" SELECTED":"") + ">Only Little Endian Explicit VR");
        	out.println("<OPTION value=\"xI\"" + ("xI".equals(ts)?" SELECTED":"") + ">Only Little Endian Implicit VR");
        	out.println("</SELECT>");
        } else {
        	// The read-only view falls back to the SCU Defined label when the stored code is not
        	// among the known ones.
        	out.println(TRANSFER_SYNTAXES.getProperty(ts, "SCU Defined"));
        }
        out.println("</TD></TR>");

        out.println("<TR class=BgMedLight><TD>Maximum receive PDU size:</TD><TD>");
        if (isRootAuth) {
        	// Only four PDU sizes are offered; with no VALUE attribute the number text itself is
        	// posted. A stored size outside these four leaves no option marked, so the browser
        	// shows the first.
        	out.println("<SELECT name=\"pdu\">");
        	out.println("<OPTION " + (maxPDU == 8192 ? "selected" : "") + ">8192");
        	out.println("<OPTION " + (maxPDU == 16384 ? "selected" : "") + ">16384");
        	out.println("<OPTION " + (maxPDU == 32768 ? "selected" : "") + ">32768");
        	out.println("<OPTION " + (maxPDU == 65536 ? "selected" : "") + ">65536");
        	out.println("</SELECT>");
        } else {
        	out.println(maxPDU);
        }
        out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Send timeout:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"sendto\" VALUE=\"" + sendto + "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(sendto);
        }
	out.println("</TD></TR>");

        out.println("<TR class=BgMedLight><TD>Receive timeout:</TD><TD>");
	if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"recvto\" VALUE=\"" + recvto + "\" SIZE=5 MAXLENGTH=5>");
	} else {
            out.print(recvto);
	}
	out.println("</TD></TR>");

        out.println("<TR class=BgMedLight><TD>Connection timeout:</TD><TD>");
	if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"conto\" VALUE=\"" + conto + "\" SIZE=5 MAXLENGTH=5>");
	} else {
            out.print(conto);
	}
	out.println("</TD></TR>");

        out.println("<TR class=BgMedLight><TD>Wait timeout:</TD><TD>");
	if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"waitto\" VALUE=\"" + waitto + "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(waitto);
	}
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Storescu flag:</TD><TD>");
	if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"storescu\" VALUE=\"" + optionStorescu+ "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(optionStorescu);
        }
	out.println("</TD></TR>");

        // The checked state uses the inverted qrCaseMode derived above, matching the inversion in
        // saveConfQR.
        out.print("<TR class=BgMedLight><TD>Case sensitive:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=CHECKBOX NAME=\"cbQRcaseMode\" VALUE=\"true\"" + (qrCaseMode?"CHECKED":"") + ">");
        } else {
            out.print((qrCaseMode?"yes":"no"));
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Empty matching:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=CHECKBOX NAME=\"cbQRemptyMatching\" VALUE=\"true\"" + (qrEmptyMatching?"CHECKED":"") + ">");
        } else {
            out.print((qrEmptyMatching?"yes":"no"));
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Query/Retrieve limit:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=\"TEXT\" NAME=\"querylimit\" VALUE=\"" + qrLimit + "\" SIZE=5 MAXLENGTH=5>");
        } else {
            out.print(qrLimit);
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Remove private tags:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=CHECKBOX NAME=\"cbRemovePrivateTags\" VALUE=\"true\"" + (removePrivateTags?"CHECKED":"") + ">");
        } else {
            out.print((removePrivateTags ? "yes" : "no"));
        }
	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Sending updates:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=CHECKBOX NAME=\"cbSendingUpdates\" VALUE=\"true\"" + (sendingUpdates?"CHECKED":"") + ">");
        } else {
            out.print((sendingUpdates ? "yes" : "no"));
        }

	out.println("</TD></TR>");

        out.print("<TR class=BgMedLight><TD>Association heartbeat:</TD><TD>");
        if (isRootAuth) {
            out.print("<INPUT TYPE=CHECKBOX NAME=\"cbKeepAlive\" VALUE=\"true\"" + (keepAliveBetweenStudies?"CHECKED":"") + ">");
        } else {
            out.print((keepAliveBetweenStudies ? "yes" : "no"));
        }
	out.println("</TD></TR>");

        // The warning sits next to the save button because this form's save is combined with a
        // server restart; the hidden p_op field carries "Save and restart" with the post.
        if (isRootAuth) {
            out.println("<TR class=BgMedLight><TD>");
            out.println("<FONT color=\"red\"><B>Warning: restarting the server<BR>");
	    out.println("will cause current uploads to abort!</B></FONT>");
	    out.println("</TD><TD>");
            out.println("<input type=\"hidden\" name=\"p_op\" value = \"Save and restart\">");
            out.println(Button.getJsInputButton(session, "SaveRestart", "", ""));
            out.println("</TD></TR>");
        }
	out.println("</TABLE>");

        if (isRootAuth) {
            out.println("</FORM>");
        }
    }

    /**
     * Renders the HL7 settings from readHL7Config; the toggle counts as on only for the exact
     * value "on". With "@" rights the fields hl7Toggle, hl7Port, hl7AppID and hl7FacID are inputs,
     * otherwise they are printed as text.
     */
    public static String getHL7OptionsForm(IMSession session){
        boolean hl7OnOffState = false;

        IMProperties hl7Conf = readHL7Config();

        hl7OnOffState = "on".equals( hl7Conf.getProperty( "HL7_TOGGLE" ) );

        final boolean isRootAuth = session.regRights.indexOf("@") > -1;

        StringBuffer sb = new StringBuffer("&nbsp;<H3>HL7 Server Settings</H3>\n");
        if( isRootAuth ) {
            sb.append( "<FORM METHOD=POST>\n" );
        }
        sb.append( "<TABLE cellpadding=2>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>HL7 communications:</TD>\n" );
        sb.append( "<TD>\n" );
        if( isRootAuth ) {
            sb.append( "<SELECT name=\"hl7Toggle\">\n" );
            sb.append( "<OPTION VALUE=\"on\" " + (hl7OnOffState ? "SELECTED" : "") + ">On\n" );
            sb.append( "<OPTION VALUE=\"off\" " + (!hl7OnOffState ? "SELECTED" : "") + ">Off\n" );
            sb.append( "</SELECT>\n" );
        } else {
            sb.append( (hl7OnOffState ? "on" : "off") );
        }
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Port:</TD><TD>" + (isRootAuth ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7Port\" VALUE=\"" + hl7Conf.getProperty( "HL7_PORT" ) + "\" SIZE=5 MAXLENGTH=5>" : hl7Conf.getProperty( "HL7_PORT" )) + "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Application ID:</TD><TD>" + (isRootAuth ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7AppID\" VALUE=\"" + hl7Conf.getProperty( "HL7_APP_ID" ) + "\" SIZE=16 MAXLENGTH=16>" : hl7Conf.getProperty( "HL7_APP_ID" )) + "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Facility ID:</TD><TD>" + (isRootAuth ? "<INPUT TYPE=\"TEXT\" NAME=\"hl7FacID\" VALUE=\"" + hl7Conf.getProperty( "HL7_FAC_ID" ) + "\" SIZE=16 MAXLENGTH=16>" : hl7Conf.getProperty( "HL7_FAC_ID" )) + "</TD>\n" );
        sb.append( "</TR>\n" );

        if( isRootAuth ) {
            sb.append( "<TR class=BgMedLight>\n" );
            sb.append( "<TD>&nbsp;</TD>\n" );
            sb.append( "<TD>\n" );
            sb.append( Button.getJsInputButton(session, "Save", "p_op_s", "SaveHL7") );
            sb.append( "</TD>\n" );
            sb.append( "</TR>\n" );
        }
        sb.append( "</TABLE>\n" );
        if( isRootAuth ) {
            sb.append( "</FORM>\n" );
        }
        return sb.toString();
    }

    /**
     * Shows the four purge settings from daily.rec with empty defaults and 7 days for the limit.
     * When a current key is missing, two older keys are tried for the final and study values.
     */
    public static String getRegularTasksForm(IMSession session) {
        String FINAL = "";
        String STUDY = "";
        String ORDER = "";
        String LIMIT = "7";

        IMProperties prefs = new IMProperties();

        try {
            // Any error opening or loading the file, a missing file included, is swallowed and
            // leaves prefs empty, so every field falls back to its default.
            FileInputStream fis = new FileInputStream( IMEnvBase.getEnv("CONF") + "/daily.rec" );
            prefs.recLoad( fis );
	    fis.close();
        } catch( Throwable e ) { }

        FINAL = prefs.getProperty(  "PurgeFinal" );
        STUDY = prefs.getProperty(  "PurgeStudy" );
        ORDER = prefs.getProperty(  "PurgeOrder" );
        LIMIT = prefs.getProperty(  "PurgeLimit", LIMIT );
        // for old compatibility:
        try {
            // The older value is cut from its second character up to the first space, so "x30
            // rest" yields "30". A missing key or a value without a space throws inside the try
            // and leaves the field null.
            if( FINAL==null )
                FINAL = (prefs.getProperty( "PurgeShort" )).substring( 1, prefs.getProperty( "PurgeShort" ).indexOf(' ') );
        } catch( Throwable e ) {}
        try {
            if( STUDY==null )
                STUDY = (prefs.getProperty( "PurgeLong" )).substring( 1, prefs.getProperty( "PurgeLong" ).indexOf(' ') );
        } catch( Throwable e ) {}

        // Any value still null becomes an empty string here so the form never prints "null".
        FINAL = ( null==FINAL ? "" : FINAL );
        STUDY = ( null==STUDY ? "" : STUDY );
        ORDER = ( null==ORDER ? "" : ORDER );
        LIMIT = ( null==LIMIT ? "" : LIMIT );

        final boolean isRootAuth = session.regRights.indexOf("@") > -1;
        StringBuffer sb = new StringBuffer( "&nbsp;<H3>Regular Tasks</H3>\n" );
        if( isRootAuth ) {
            sb.append( "<FORM METHOD=POST>\n" );
        }
        sb.append( "<TABLE cellpadding=2>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Purge Regular studies after:</TD>\n" );
        sb.append( "<TD>\n" );
        if( isRootAuth ) {
            sb.append( "<INPUT type=\"text\" name=\"study\" size=6 maxlength=6 value=\"" +STUDY+ "\"> days\n" );
        } else {
            sb.append( STUDY+" days\n" );
        }
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Purge Final/Preliminary studies after:</TD>\n" );
        sb.append( "<TD>\n" );
        if( isRootAuth ) {
            sb.append( "<INPUT type=\"text\" name=\"final\" size=6 maxlength=6 value=\"" +FINAL+ "\"> days\n" );
        } else {
            sb.append( FINAL+" days\n" );
        }
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Purge Orders after:</TD>\n" );
        sb.append( "<TD>\n" );
        if( isRootAuth ) {
            sb.append( "<INPUT type=\"text\" name=\"order\" size=6 maxlength=6 value=\"" + ORDER + "\"> days\n" );
        } else {
            sb.append( ORDER+" days\n" );
        }
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );

        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>Keep new studies for:</TD>\n" );
        sb.append( "<TD>\n" );
        if( isRootAuth ) {
            sb.append( "<INPUT type=\"text\" name=\"limit\" size=6 maxlength=6 value=\"" + LIMIT + "\"> days\n" );
        } else {
            sb.append( LIMIT+" days\n" );
        }
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );

        if( isRootAuth ) {
            sb.append( "<TR class=BgMedLight>\n" );
            sb.append( "<TD>&nbsp;</td>\n" );
            sb.append( "<TD>\n" );
	    sb.append( Button.getJsInputButton(session, "Change", "r_op", "Change") );
            sb.append( "</td>\n" );
            sb.append( "</tr>\n" );
        }
        sb.append( "</table>\n" );
        if( isRootAuth ) {
            sb.append( "</form>\n" );
        }
        return sb.toString();
    }

    /**
     * Shows the institution text in a textarea for editing; the form and its Change button are
     * offered whatever the session's rights, and saveInstitution writes the same file.
     */
    public static String getInstitutionInfoForm(IMSession session) {
        String FILE = IMEnvBase.getEnv("CONF") +"/institution";

	String institution = Helper.readTextFile( FILE );
	if( null==institution ) {
	    institution = null;
	}
        StringBuffer sb = new StringBuffer( "&nbsp;<H3>Institution Info</H3>\n" );
        sb.append( "<FORM METHOD=POST>\n" );
        sb.append( "<TABLE cellpadding=2>\n" );
        sb.append( "<TR class=BgMedLight valign=\"top\">\n" );
        sb.append( "<TD>Institution Name<BR>Street Address<BR>City, State, ZIP</TD>\n" );
        sb.append( "<TD>\n" );
        // htmlEncode keeps markup in the stored text from closing the textarea early or being
        // rendered.
        sb.append( "<TEXTAREA name=\"institution\" cols=50 rows=6>" +	Helper.htmlEncode(institution) + "</TEXTAREA>\n" );
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>&nbsp;</td>\n" );
        sb.append( "<TD>\n" );
	    sb.append( Button.getJsInputButton(session, "Change", "i_op", "Change") );
        sb.append( "</td>\n" );
        sb.append( "</tr>\n" );
        sb.append( "</table>\n" );
        sb.append( "</form>\n" );
        return sb.toString();
    }

    /**
     * Handles and shows the limit on options in filtered select boxes. When the request carries
     * l_op, the posted oLimit is parsed, written to searchSelectOptionsLimit.cfg and logged; then
     * the file is read back to fill the input. Failures in either step are ignored, and -1 is
     * shown when nothing could be read.
     */
    public static String getFilteredListSettingsForm(IMSession session) {
    	final String databaseName = null;
        int oLimit = -1;
        String FILENAME = IMEnvBase.getEnv("CONF") + "/searchSelectOptionsLimit.cfg";
        Defs defs = new Defs( session, databaseName );
        Syslog log = new Syslog( "DicomSrvToolbox", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY") );

        try {
            // Saving runs before the read below, so the page shows the value just submitted; a
            // non-numeric oLimit throws before the file is written, and nothing is logged.
            if( session.request.getParameter("l_op") != null ) {
                String v = session.request.getParameter( "oLimit" );
                oLimit = Integer.parseInt( v );
                Helper.writeTextFile( FILENAME, ""+oLimit );
                // write log
                OperLogEntry oper = new OperLogEntry( OperLogEntry.LEVEL.ADMIN, "serverfiltered" );
                oper.setField(OperLogEntry.FIELD.USER, defs.getUser());
                oper.setField(OperLogEntry.FIELD.SERVER_FILTERED_LIMIT, v);
                oper.log(log, 6);
            }
        } catch (Throwable e) { /*ignore */ }

        try {
            // If the stored text does not parse, oLimit keeps the value from the save step or the
            // initial -1.
            String v = Helper.readTextFile( FILENAME );
            if( null != v ) {
                oLimit = Integer.parseInt( v );
            }
        } catch (Throwable e) {
        }

        StringBuffer sb = new StringBuffer( "&nbsp;<H3>Filtered List Settings</H3>\n" );
        sb.append( "<FORM METHOD=POST>\n" );
        sb.append( "<TABLE cellpadding=2>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD align=right>\n" );
        sb.append( "Limit of options in Select box:<BR>\n" );
        sb.append( "<FONT size=-1><I>(0=no list, -1=full list)</I></FONT>\n" );
        sb.append( "</TD>\n" );
        sb.append( "<TD>\n" );
        sb.append( "<INPUT type=\"txt\" name=\"oLimit\" size=2 maxlength=3 value=\"" + oLimit + "\">\n" );
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>&nbsp;</TD>\n<TD>" );
	sb.append( Button.getJsInputButton(session, "Change", "l_op", "Change") );
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "</TABLE>\n" );
        sb.append( "</FORM>\n" );
        return sb.toString();
    }

    /**
     * Shows security and password policy settings: secure-connection mode and inactivity timeout
     * from the security record (defaults Off and 60), then strength, minimum length and required
     * character classes from passwd.conf.
     */
    public static String getSecurityOptionsForm(IMSession session) {
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Security Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Secure Connection:</TD>\n");
        sb.append("<TD>\n");
        sb.append("<SELECT name=\"vSecure\">\n");
        // Each OPTION has no VALUE attribute, so its label Auto, On or Off is what gets posted;
        // exactly one matches because the stored value defaults to Off.
        sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("Auto") ? "SELECTED" : "") +
                ">" + "Auto" + "\n");
        sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("On") ? "SELECTED" : "") +
                ">" + "On" + "\n");
        sb.append("<OPTION " + (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("Off") ? "SELECTED" : "") +
                ">" + "Off" + "\n");
        sb.append("</SELECT>\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Inactivity Timeout:<BR>\n");
        sb.append("<FONT size=-1><I>(minutes, 0 for no timeout)</I></FONT>\n");
        sb.append("</TD>\n");
        sb.append("<TD><INPUT type=\"text\" name=\"vTimeout\" size=4 maxlength=4 " +
                "value=\"" + IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60") + "\"></TD>\n");
        sb.append("</TR>\n");

        // passwd.conf is read directly; a missing strength shows as low and a missing length as an
        // empty field.
        IMProperties conf = new IMProperties();
        conf.recRead(IMEnvBase.getEnv("CONF") + "/passwd.conf");
        String passwordStrength = conf.getProperty("strength", "low");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Minimum password strength:</TD>\n");
        sb.append("<TD>\n");
        sb.append("<SELECT name=\"pwStrength\">\n");
        String[] strengthLevels = {"low", "medium", "high"};
        for (int i = 0; i < strengthLevels.length; i++) {
            sb.append("<OPTION value=\"" + strengthLevels[i] + "\"" + (strengthLevels[i].equals(passwordStrength) ? "SELECTED" : "") + ">" + strengthLevels[i] + "\n");
        }
        sb.append("</SELECT>\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        String minimumlength = conf.getProperty("minimumlength", "");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Minimum password length:</TD>\n");
        sb.append("<TD>\n");
        sb.append("<INPUT type=text name=\"pwLength\" size=3 maxlength=3 value=\"" + minimumlength + "\">\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        // The checkboxes pwBit0, pwBit1 and pwBit2 stand for upper case, lower case and numeric in
        // that order, each checked only when its key is exactly "true".
        boolean[] useBit = {
                "true".equals(conf.getProperty("useupper")), "true".equals(conf.getProperty("uselower")), "true".equals(conf.getProperty("usenumeric"))
        };
        String[] name = {"upper case", "lower case", "numeric"};
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Required characters:</TD>\n");
        sb.append("<TD>\n");
        for (int i = 0; i < 3; ++i) {
            sb.append("<INPUT type=checkbox name=\"pwBit" + i + "\" value=\"true\"" + (useBit[i] ? " checked=true" : "") + ">" +
                      name[i] + "<br>\n");
        }
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>&nbsp;</TD><TD>\n");
        sb.append(Button.getJsInputButton(session, "Change", "p_op_c", "Change"));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
        return sb.toString();
    }

    /**
     * Returns the prefix for the current product type, or an empty string when that product has
     * none.
     */
    public static String getProductTypePrefix() {
        return PRODUCT_TYPE_PREFIXES.getProperty(getProductType(), "");
    }
    
    /**
     * getProductType always returns a member of PRODUCT_NAMES and each member has a short name, so
     * this lookup finds a value.
     */
    public static String getShortProductType() {
		return SHORT_PRODUCT_NAMES.getProperty(getProductType());
	}
    
    /**
     * True when licence bit 2048 is absent; getProductType uses it to pick the default product
     * name.
     */
    private static boolean LooksLikePB123() {
        // no license bit 2048
       return !TabBean.hasLicense(2048);
    }
    
    /**
     * Resolves the product name: the default is the fourth listed name without licence bit 2048
     * and the first with it. A ProductName in the GUI config wins only if it appears in
     * PRODUCT_NAMES; any other value falls back to the default.
     */
    public static String getProductType() {
        String defaultName = LooksLikePB123() ? DicomSrvToolbox.NAME_PB123 : DicomSrvToolbox.NAME_PACS;
        String res = IMEnv.getConfigProperty(IMEnv.GUI_CONF, "ProductName", defaultName);
        if (!PRODUCT_NAMES.contains(res)) {
            // if there's no such product name, return default
            res = defaultName;
        }
        return res;
    }

    /**
     * Returns an empty string unless the session has "@" rights. With licence bit 2048 the product
     * can be chosen from PRODUCT_NAMES in list order; without it the current name is shown as text
     * inside the same form.
     */
    public static String getProductTypeForm(IMSession session) {
        final boolean isRootAuth = session.regRights.indexOf("@") > -1;
        if (!isRootAuth) {
           return "";
        } 
         
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Product Type Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Product Type:</TD>\n");
        sb.append("<TD>\n");
        String product = getProductType();
        if (TabBean.hasLicense(2048)) {
            sb.append("<SELECT name=\"productType\">\n");
            for (int i = 0; i < PRODUCT_NAMES.size(); i++) {
                String productType = PRODUCT_NAMES.get(i);
                sb.append("<OPTION " + (product.equals(productType) ? "SELECTED" : "") +
                        ">" + productType + "\n");
            }
            sb.append("</SELECT>\n");
            sb.append("</TD>\n");
            sb.append("</TR>\n");
            sb.append("<TR class=BgMedLight>\n");
            sb.append("<TD>&nbsp;</TD><TD>\n");
            sb.append(Button.getJsInputButton(session, "Change", "pt_op", "Change"));
        } else {
            sb.append(product);
        }
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");

        return sb.toString();
    }

    /**
     * Shows the display mode for the changed state from IMTypeCHGD, as a select of
     * CHANGEDPRESENTATIONS for "@" rights or as text otherwise. The FORM has no METHOD, so
     * browsers submit it with GET.
     */
    public static String getChangedPresentationForm(IMSession session) {
        final boolean isRootAuth = session.regRights.indexOf("@") > -1;
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Changed State Settings</H3>\n");
        if (isRootAuth) {
            sb.append("<FORM>\n");
        }
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Display Mode:</TD>\n");
        sb.append("<TD>\n");
        String present = mellevex.types.enumeration.IMTypeCHGD.getChangedPresentation();

        if (!isRootAuth) {
            sb.append(present);
        } else {
            sb.append("<SELECT name=\"changedIndicationMode\">\n");
            for (int i = 0; i < mellevex.types.enumeration.IMTypeCHGD.CHANGEDPRESENTATIONS.length; i++) {
                String schedMode = mellevex.types.enumeration.IMTypeCHGD.CHANGEDPRESENTATIONS[i];
                sb.append("<OPTION " + (present.equals(schedMode) ? "SELECTED" : "") +
                        ">" + schedMode + "\n");
            }
            sb.append("</SELECT>\n");
        }
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        if (isRootAuth) {
            sb.append("<TR class=BgMedLight>\n");
            sb.append("<TD>&nbsp;</TD><TD>\n");
		    sb.append(Button.getJsInputButton(session, "Change", "cp_op", "Change"));
            sb.append("</TD>\n");
            sb.append("</TR>\n");

        }
        sb.append("</TABLE>\n");
        if (isRootAuth) {
            sb.append("</FORM>\n");
        }
        return sb.toString();
    }

    /**
     * Shows the normality label and two checkboxes read from IMTypeni; the form is offered
     * whatever the session's rights.
     */
    public static String getNormalitySettingsForm(IMSession session) {
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Normality Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>Displayed label of Normality state: </td>\n");
        sb.append("<td><INPUT type=\"text\" name=\"nameOfNormality\" value=\"" + mellevex.types.enumeration.IMTypeni.getNormalityLabel() + "\"" +
                " size=\"20\"" +
                ">" +
                "</TD>\n");
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD colspan=2><INPUT type=\"checkbox\" name=\"showNormality\" value=\"true\"" +
                (mellevex.types.enumeration.IMTypeni.isNormalityShown() ? " checked=true" : "") + ">\n");
        sb.append("Show normality status on report edit panel</TD>\n");
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD colspan=2><INPUT type=\"checkbox\" name=\"normalByDefault\" value=\"true\"" +
                (mellevex.types.enumeration.IMTypeni.isNormalByDefault() ? " checked=true" : "") + ">\n");
        sb.append("Default state of the normality field in report page is Normal</TD>\n");
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD colspan=2>\n");
        sb.append(Button.getJsInputButton(session, "Change", "nd_op", "Change"));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
        return sb.toString();
    }

    public static String getSuppressLocalOnlyForm(IMSession session) {
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Priors Settings</H3>\n");
        sb.append("<FORM method=post>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        // The checkbox inverts the stored flag: it is checked when SuppressLocalOnly is "false",
        // which is also the default, and a checked box posts the value "false".
        sb.append("<TD><INPUT type=\"checkbox\" name=\"suppressLocalOnly\" value=\"false\"" +
                (("false".equals(IMEnv.getConfigProperty(IMEnv.GUI_CONF, "SuppressLocalOnly", "false"))) ? " checked=true" : "") + ">\n");
        sb.append("Enable local-only version of priors page:</TD>\n");
        sb.append("</TR>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append(Button.getJsInputButton(session, "Change", "slo_op", "Change"));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");

        return sb.toString();
    }

    /**
     * Shows the lock timeout and CURL_TIMEOUT from system.rec with defaults 0 and 150. The lock
     * timeout and the Change button are offered to everyone; the second timeout is editable only
     * with "@" rights.
     */
    public static String getTimerSettingsForm(IMSession session) {
        IMProperties systemRec = readSystemRec();
        String LOCK_TO = systemRec.getProperty("SYSTEM_LOCK_TIMEOUT");
        if (null == LOCK_TO) {
            LOCK_TO = "0";
        }
        String CURL_TO = systemRec.getProperty("CURL_TIMEOUT");
        if (null == CURL_TO) {
            CURL_TO = "150"; // default
        }
        boolean isRootAuth = session.regRights.indexOf("@") > -1;

        StringBuffer sb = new StringBuffer(
                "&nbsp;<H3>Timer Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Lock Timeout:<BR>\n");
        sb.append("<FONT size=-1><I>(minutes, 0 for no timeout)</I></FONT>\n");
        sb.append("</TD>\n");
        sb.append("<TD><INPUT type=\"txt\" name=\"lTimeout\" size=4 maxlength=4 value=\"" + LOCK_TO + "\"></TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("curl Timeout:<BR>\n");
        sb.append("<FONT size=-1><I>(seconds, 0 for no timeout)</I></FONT>\n");
        sb.append("</TD>\n");
        sb.append("<TD>");
        if (isRootAuth) {
            sb.append("<INPUT type=\"txt\" name=\"curlTimeout\" size=4 maxlength=4 value=\"" + CURL_TO + "\">");
        } else {
            // Without edit rights a hidden input still posts the current value, so the submitted
            // form always carries both timeouts, which saveSystemRec parses.
            sb.append("<INPUT type=\"hidden\" name=\"curlTimeout\" value=\"" + CURL_TO + "\">" + CURL_TO);
        }
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>&nbsp;</TD><TD>\n");
    	sb.append(Button.getJsInputButton(session, "Change", "s_op", "Change"));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
        return sb.toString();
    }

    /**
     * Shows localIPs.cfg in an encoded textarea with format hints built from the server's own
     * address, plus Change and Test buttons; the Test link passes the textarea content to a
     * previewIPs script function.
     */
    public static String getLocalIPsForm(IMSession session) {

	String FILE = IMEnvBase.getEnv("CONF") +"/localIPs.cfg";

	String localIPs = Helper.readTextFile( FILE );
	if( null==localIPs ) {
	    localIPs = "";
	}

	// Build examples in accordance with server's IP
	String formats = "192.168.1.*&nbsp;or&nbsp;192.168.1.0/24<BR>\n";
	String IP = IMEnvBase.getEnv("SERVERIP");
	int position;
	// The hints replace the last part of SERVERIP: an address a.b.c.d gives "a.b.c.*" and
	// "a.b.c.0/24". Without a dot the fixed example stays.
	if( ( position=IP.lastIndexOf(".") ) != -1 ) {
	    formats = IP.substring( 0,position ) + ".*&nbsp;or&nbsp;";
	    formats += IP.substring( 0,position ) + ".0/24<BR>\n";
	}

        StringBuffer sb = new StringBuffer( "&nbsp;<H3>Local IP</H3>\n" );
        sb.append( "<FORM METHOD=POST name=localIPs>\n" );
        sb.append( "<TABLE cellpadding=2>\n" );
        sb.append( "<TR class=BgMedLight valign=\"top\">\n" );
        sb.append( "<TD>LAN-accessible IP Addresses<BR><FONT size=-1><I>formats:<BR>" +formats+ "</I></FONT></TD>\n" );
        sb.append( "<TD>\n" );
        sb.append( "<TEXTAREA name=\"localIPs\" cols=25 rows=5>" + Helper.htmlEncode(localIPs) + "</TEXTAREA>\n" );
        sb.append( "</TD>\n" );
        sb.append( "</TR>\n" );
        sb.append( "<TR class=BgMedLight>\n" );
        sb.append( "<TD>&nbsp;</td>\n" );
        sb.append( "<TD>\n" );
    	sb.append( Button.getJsInputButton(session, "Change", "ip_op", "Change") );
    	sb.append( "&nbsp;&nbsp;<a href=\"JavaScript:previewIPs(document.localIPs.localIPs.value)\">" +Button.getJsButton(session, "Test", null)+ "</a>");
        sb.append( "</td>\n" );
        sb.append( "</tr>\n" );
        sb.append( "</table>\n" );
        sb.append( "</form>\n" );
        return sb.toString();
    }

    /**
     * Writes the study edit and media export settings straight to the JspWriter. Edit modes come
     * from edit.cfg and export limits from cdburn.conf, each with a default; only
     * session.hasRight("@") gets inputs and the Change button.
     */
    public static void printStudyOperationOptionsForm(IMSession session) throws IOException {

        JspWriter out = session.out;

        IMProperties editConf = new IMProperties();
        editConf.recRead(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg");

        // Defaults when edit.cfg lacks a key: UserSoft, Soft, false and removeReferences.
        String editMode = editConf.getProperty("EditMode", "UserSoft");
        String correctionMode = editConf.getProperty("CorrectionMode", "Soft");
        String editShortcut = editConf.getProperty("EditShortcut", "false");
        String burnDelModeStr = editConf.getProperty("DeleteMode", "removeReferences");

        // Read through the same two-path lookup as saveBurnCfg, so the form shows the values that
        // method compares against.
        IMProperties burnConf = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/cdburn.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/cdburn.conf");
        String maxInProc = burnConf.getProperty("maxinprocess", "3");
        String maxBurn = burnConf.getProperty("maxburn", "10");
        String maxSpace = burnConf.getProperty("maxspace", ""); //no default
        String expiredDays = burnConf.getProperty("expireddays", "1000");

        final boolean isRootAuth = session.hasRight("@");

        out.println("&nbsp;<H3>Study Operation Settings</H3>");
        if (isRootAuth) {
            out.println("<FORM METHOD=POST>");
        }
        out.println("<TABLE cellpadding=2>");
        {
            out.println("<TR class=BgMedLight><TD>Default Edit Mode:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<SELECT name=\"editMode\">");
                out.print(getOption("UserSoft", "Soft (user can override)", editMode));
                out.print(getOption("UserHard", "Hard (user can override)", editMode));
                out.print(getOption("Soft", "Soft (cannot be overridden)", editMode));
                out.print(getOption("Hard", "Hard (cannot be overridden)", editMode));
                out.println("</SELECT>");
            } else {
                out.println(editMode);
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Correction Mode:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<SELECT name=\"correctionMode\">");
                out.print(getOption("Soft", "Soft", correctionMode));
                out.print(getOption("Hard", "Hard", correctionMode));
                out.println("</SELECT>");
            } else {
                out.println(correctionMode);
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Edit Shortcuts:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<SELECT name=\"editShortcuts\">");
                out.print(getOption("false", "Apply to Source Study", editShortcut));
                out.print(getOption("true", "Apply to Shortcut", editShortcut));
                out.println("</SELECT>");
            } else {
                // Any stored value other than "true" is shown as applying to the source study, the
                // first option; the delete mode below likewise shows anything but
                // deleteImmediately as removing references.
                if ("true".equals(editShortcut)) {
                    out.println("Apply to Shortcut");
                } else {
                    out.println("Apply to Source Study");
                }
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Delete Mode:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<SELECT name=\"deleteMode\">");
                out.print(getOption("removeReferences", "Remove references", "" + burnDelModeStr));
                out.print(getOption("deleteImmediately", "Delete immediately", "" + burnDelModeStr));
                out.println("</SELECT>");
            } else {
                if ("deleteImmediately".equals(burnDelModeStr)) {
                    out.println("Delete immediately");
                } else {
                    out.println("Remove references");
                }
            }
            out.println("</TD></TR>");
        }

        {
            out.println("<TR class=BgMedLight><TD>Simultaneous media export processes:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<INPUT TYPE=text size=3 maxlength=3 name=\"burnMaxProcess\" value=\"" + Helper.htmlEncode(maxInProc) + "\">");
            } else {
                out.println(maxInProc);
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Undownloaded media export files:<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<INPUT TYPE=text size=3 maxlength=3 name=\"burnMaxIsoImage\" value=\"" + Helper.htmlEncode(maxBurn) + "\">");
            } else {
                out.println(maxBurn);
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Maximum space for media export files (Mbyte):<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<INPUT TYPE=text size=16 maxlength=16 name=\"burnMaxSpace\" value=\"" + Helper.htmlEncode(maxSpace) + "\">");
            } else {
                out.println(maxSpace);
            }
            out.println("</TD></TR>");
        }
        {
            out.println("<TR class=BgMedLight><TD>Media export files may be deleted after (days):<BR></TD>");
            out.print("<TD>");
            if (isRootAuth) {
                out.println("<INPUT TYPE=text size=6 maxlength=6 name=\"burnExpired\" value=\"" + Helper.htmlEncode(expiredDays) + "\">");
            } else {
                out.println(expiredDays);
            }
            out.println("</TD></TR>");
        }
        if (isRootAuth) {
            out.println("<TR class=BgMedLight><TD>&nbsp;</TD><TD>");
	        out.print(Button.getJsInputButton(session, "Change", "e_op", "Change"));
            out.println("</TD></TR>");
        }
        out.println("</TABLE>");

        if (isRootAuth) {
            out.println("</FORM>");
        }
    }

    /**
     * Shows the list and common person-name formats as five pairs of name-part select and suffix
     * field each, followed by sample renderings and the person-name filter setting.
     */
    public static String getNameFormattingForm(IMSession session) {
    	mellevex.types.string.IMTypePN pn = (mellevex.types.string.IMTypePN) mellevex.types.IMType.getTypeFor("PN");
        String[] listfmt = mellevex.types.string.IMTypePN.getNameFormat("ListNameFormat");
        String[] commonfmt = mellevex.types.string.IMTypePN.getNameFormat("DefaultNameFormat");
         

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Person Name Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        // Two rows are built: fmti 0 uses 'l' with listfmt and fmti 1 uses 'd' with commonfmt; the
        // character also prefixes the field names.
        for (int fmti = 0; fmti < 2; ++fmti) {
            int fmt = (fmti == 0 ? 'l' : 'd');

            sb.append("<TR class=BgMedLight>\n");
            sb.append("<TD>\n");
            sb.append((fmt == 'l' ? "List" : "Common") + " Format:\n");
            sb.append("</TD>\n");
            for (int i = 0; i < 5; ++i) {
                // Each format array holds ten entries in pairs: at an even index a name-part
                // token, at the next odd index the text that follows it. Both arrays need at least
                // ten entries.
                int idx = 2 * i;
                String cfmt = (fmt == 'l' ? listfmt[idx] : commonfmt[idx]);
                int namePartIdx = -1;
                try {
                    // The number after the token's first character picks the part, so "$2" selects
                    // index 2; an empty or non-numeric token leaves -1, which selects the empty
                    // option.
                    namePartIdx = Integer.parseInt(cfmt.substring(1));
                } catch (Throwable ign) {
                }
                String suffix = (fmt == 'l' ? listfmt[idx + 1] : commonfmt[idx + 1]);

                sb.append("<td>\n");
                // Field names run from lpart0 to lpart9 and dpart0 to dpart9, even ones for the
                // selects and odd ones for the suffixes.
                sb.append("<select name=" + (char) fmt + "part" + idx + ">\n");
                sb.append("<option value=\"\"" + (namePartIdx == -1 ? " selected=true" : "") + "> &lt;empty&gt;\n");
                for (int nameidx = 0; nameidx < 5; ++nameidx) {
                    sb.append("<option value=\"$" + nameidx + "\"" + (nameidx == namePartIdx ? " selected=true" : "") + "> " + mellevex.types.string.IMTypePN.NAMEPARTS[nameidx] + "\n");
                }
                sb.append("</select>\n");
                sb.append("</td>\n");
                sb.append("<td>\n");
                sb.append("<input type=text name=" + (char) fmt + "part" + (idx + 1) + " value=\"" + suffix + "\" size=\"1\">\n");
                sb.append("</td>\n");
            }
            sb.append("</tr>\n");
        }
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD colspan=3>\n");
        // Both samples format one fixed five-part name with the stored settings, so a saved change
        // shows up here on the next page load.
        sb.append("List sample: <b>" + pn.displayText("Jones^John^J^Mr^Jr") + "</b>\n");
        sb.append("</TD>\n");
        sb.append("<TD colspan=4>\n");
        sb.append("Common sample: <b>" + pn.displayOrdinaryText("Jones^John^J^Mr^Jr") + "</b>\n");
        sb.append("</TD>\n");
        sb.append("<TD colspan=3>\n");
        String usePNF = IMEnv.getConfigProperty(IMEnv.GUI_CONF, "UsePersonNameFilter", "none");
        sb.append("Use PersonName filter: <select name=\"cUsePersonNameFilter\">\n");
        // Posted value and label differ: "true" shows as full and "false" as none. The
        // getConfigProperty default "none" is not among the values, so with no setting no option
        // is marked and the browser shows the first.
        String[] pnfOptionValue = {"true", "simple", "false"};
        String[] pnfOption = {"full", "simple", "none"};
        for (int i = 0; i < pnfOptionValue.length; i++) {
            String selected = (pnfOptionValue[i].equals(usePNF) ? " selected" : "");
            sb.append("<option value=\"" + pnfOptionValue[i] + "\"" + selected + ">" + pnfOption[i] + "</option>\n");
        }
        sb.append("</select>\n");
        sb.append("</TD>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append("<input type=\"hidden\" name=\"cNameFormat\" value=\"true\">\n");
        sb.append(Button.getJsInputButton(session, "Format", "", ""));
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");

        return sb.toString();
    }

    /**
     * Shows date, time and interval formats. The date file is split by IMTypeDA.divideFormatStr
     * into five parts: three selects at indexes 0, 2 and 4 with separators at 1 and 3.
     */
    public static String getDateFormattingForm(IMSession session) {
        String[] dFormat = mellevex.types.date.IMTypeDA.divideFormatStr(Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/dateformat.cfg"));
        String timeTag = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/timeformat.cfg");
        if (timeTag == null) {
            timeTag = "hh:mm:ss";
        }
        // The stored time format is classed by length only: under 5 characters means no time, 5 to
        // 7 gives "hh:mm" and 8 or more "hh:mm:ss", so "HH:MM" selects hh:mm.
        if (timeTag.length() < 5) {
            timeTag = "";
        } else if (timeTag.length() < 8) {
            timeTag = "hh:mm";
        } else {
            timeTag = "hh:mm:ss";
        }
        String intervalTag = Helper.readTextFile( mellevex.types.number.IMTypeDateTimeInterval.getConfigFileName() );
        if ( null == intervalTag) {
            intervalTag = mellevex.types.number.IMTypeDateTimeInterval.DEFAULTFORMAT;
        }
        
        

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Date Format</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Date Format:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<SELECT name=\"dateTag0\">\n");
        sb.append(dateTagOpt(dFormat[0]));
        sb.append("</SELECT>\n");
        sb.append("<INPUT type=TEXT name=\"dateSep1\" value=\"" + dFormat[1] + "\" SIZE=2 MAXLENGTH=2>\n");
        sb.append("<SELECT name=\"dateTag2\">\n");
        sb.append(dateTagOpt(dFormat[2]));
        sb.append("</SELECT>\n");
        sb.append("<INPUT type=TEXT name=\"dateSep3\" value=\"" + dFormat[3] + "\" SIZE=2 MAXLENGTH=2>\n");
        sb.append("<SELECT name=\"dateTag4\">\n");
        sb.append(dateTagOpt(dFormat[4]));
        sb.append("</SELECT>\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Time Format:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<SELECT name=\"timeTag\">\n");
        sb.append(timeTagOpt(timeTag));
        sb.append("</SELECT>\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Time Interval Format:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<SELECT name=\"intervalTag\">\n");
        sb.append(intervalTagOpt(intervalTag));
        sb.append("</SELECT>\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("</TD>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append("<input type=\"hidden\" name=\"p_op\" value=\"Format\">\n");
        sb.append(Button.getJsInputButton(session, "Format", "", ""));
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
        return sb.toString();
    }

    /**
     * Shows the currency format, split by IMTypeAM.parseFormat into text before, number-format
     * index and text after; a missing config file uses DEFAULTFORMAT.
     */
    public static String getAmountFormattingForm(IMSession session) {
        String format = Helper.readTextFile( mellevex.types.number.IMTypeAM.getConfigFileName() );
        if ( null == format) {
            format = mellevex.types.number.IMTypeAM.DEFAULTFORMAT;
        }
        String[] aFormat = mellevex.types.number.IMTypeAM.parseFormat(format);

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Currency Format</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Currency Format:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<INPUT TYPE=\"TEXT\" name=\"amountPre\" value=\"" + aFormat[0] + "\" size=3 maxlength=10 >");
        sb.append("<SELECT name=\"amountTag\">\n");
        sb.append(amountTagOpt(aFormat[1]));
        sb.append("</SELECT>\n");
        sb.append("<INPUT TYPE=\"TEXT\" name=\"amountPost\" value=\"" + aFormat[2] + "\" size=3 maxlength=10 >");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("</TD>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append("<input type=\"hidden\" name=\"p_op\" value=\"AmountFormat\">\n");
        sb.append(Button.getJsInputButton(session, "Format", "", ""));
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");

        return sb.toString();
    }

    /**
     * Shows the fax number prefix and driver name, read through DualPropsConfigReader from the
     * CONF path and the CASES_HOME path; both fields are empty when the key is absent.
     */
    public static String getFaxSettingsForm(IMSession session) {
        // get effective fax.conf
        DualPropsConfigReader dpcr = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/fax.conf", IMEnvBase.getEnv("CASES_HOME") + "/cfg/fax.conf");
        Properties props = dpcr.getProperties();

        String faxNumPrefix = props.getProperty("faxnumberprefix", "");
        String faxDriverName = props.getProperty("drivername", "");

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Fax Settings</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Line Access Numbers:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<INPUT TYPE=\"TEXT\" name=\"faxnumberprefix\" value=\"" + faxNumPrefix + "\" size=16>");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("Fax Driver Name:\n");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        sb.append("<INPUT TYPE=\"TEXT\" name=\"drivername\" value=\"" + faxDriverName + "\" size=16>");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD>\n");
        sb.append("</TD>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append("<input type=\"hidden\" name=\"p_op\" value=\"FaxFormat\">\n");
        sb.append(Button.getJsInputButton(session, "Change", "", ""));
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");

        return sb.toString();
    }

    public static String getCurrentDate() {
    	String s = Helper.getTimeDate(); // 2000-01-01 12:34:56
    	// Keeps only the digits by fixed offsets: "2000-01-01 12:34:56" becomes "20000101123456",
    	// split into "20000101" for the DA type and "123456" for the TM type. Any other layout
    	// from getTimeDate would misalign these offsets.
    	s = s.substring(0, 4) + s.substring(5, 7) + s.substring(8, 10) + s.substring(11, 13) + s.substring(14, 16) + s.substring(17, 19);
    	return mellevex.types.IMType.getTypeFor("DA").display(s.substring(0, 8)) + " " + mellevex.types.IMType.getTypeFor("TM").display(s.substring(8));
    }

    public static String getCurrentDateForm(IMSession session) {
        String data = getCurrentDate();

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Date And Time At Page Downloading</H3>\n");
        sb.append("<FORM METHOD=POST>\n");
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append(data + "\n");
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD ALIGN=CENTER>\n");
        sb.append("<input type=\"hidden\" name=\"p_op\" value=\"Refresh\">\n");
        sb.append(Button.getJsInputButton(session, "Refresh", "", ""));
        sb.append("</TD>\n");
        sb.append("</TR>\n");

        sb.append("</TABLE>\n");
        sb.append("</FORM>\n");
        return sb.toString();
    }

    /**
     * Synchronized so that concurrent first calls still create a single VersionInfo.
     */
    public static synchronized VersionInfo getServerVersion() {
        if (null == m_serverVersion) {
            m_serverVersion = new VersionInfo();
        }
        return m_serverVersion;
    }

    /**
    * <p>
    * return server version information for display.
    * </p>
    *
    * @return String version info
    * @exception IOException if running a command fails.
    */
    public static String getVersionInfo() throws IOException {
        // Called only so that m_serverVersion is set; the field is then read directly below.
        getServerVersion();
        SERVER_TYPE serverType = m_serverVersion.getServerType();
        String lsAllStr;
        String headLine;

        // An integration server lists its component directory live through ls -l with the leading
        // total line dropped by tail, and the heading names the server type.
        if (serverType == SERVER_TYPE.INTEGRATION) {
            // list the installed components directly
            lsAllStr = Helper.runCommand(
                        new String[]{"sh","-c","ls -l "+IMEnvBase.getEnv("HOME")+"/component | tail -n +2"}, null);
            headLine = serverType.getTypeName()+" Server";
        } else {
            // Other servers read the saved listing in component.ls, and the heading shows the
            // version followed by the clone date when there is one.
            lsAllStr = Helper.readTextFile(IMEnvBase.getEnv("ETC") + "/component.ls");
            headLine = "Server Version " + m_serverVersion.getVersion();
            String cloneDate = m_serverVersion.getCloneDate();
            if (null != cloneDate) {
                headLine += ("-" + cloneDate);
            }
        }

        StringBuffer sb = new StringBuffer("&nbsp;<H3>Version Information</H3>\n");
        sb.append("<TABLE cellpadding=2>\n");
        ValTokenizer lTok = new ValTokenizer(lsAllStr, '\n');
        sb.append("<TR class=BgMedLight><TD colspan=2 align=\"center\">\n");
        sb.append("<B>" + headLine + "</B>\n");
        sb.append("</td></tr>\n");

        // For a cloned server the first listing line is moved into an HTML comment, and the quiet
        // output of applyupdates.sh, HTML-encoded and trimmed, gets its own row when not blank.
        if (serverType == SERVER_TYPE.CLONED) {
            if (lTok.hasMoreTokens()) {
                String ls1stline = lTok.nextToken();
                sb.append("<!-- SV: " + ls1stline + "-->\n");
            }
            String applyupd = Helper.runCommand(new String[]{IMEnvBase.getEnv("TOOLS_HOME") + "/applyupdates.sh", "-q"});
            if (null != applyupd) {
                applyupd = Helper.htmlEncode(applyupd.trim(), true, true);
                if (applyupd.length() > 0) {
                    sb.append("<TR class=BgMedLight><TD colspan=2 align=\"center\">\n");
                    sb.append(applyupd);
                    sb.append("</td></tr>\n");
                }
            }
        }

        // Each remaining listing line is echoed into an HTML comment and then shown as a two-cell
        // row.
        while (lTok.hasMoreTokens()) {
            String line = lTok.nextToken();

            sb.append("<!-- LINE: " + line + "-->\n");
            // A trailing slash is dropped first so that the last path segment is not empty.
            if (line.endsWith("/")) {
                line = line.substring(0, line.length() - 1);
            }
            sb.append("<TR class=BgMedLight>\n");
            // A symbolic-link line ends in "name -> target"; the last three spaces locate both,
            // and only the target's last path segment is kept, so "... dicom -> ../pkg/dicom_a"
            // shows dicom and dicom_a.
            if (line.startsWith("l")) {
                int pos1 = line.lastIndexOf(' ');
                int pos2 = line.lastIndexOf(' ', pos1 - 1);
                int pos3 = line.lastIndexOf(' ', pos2 - 1);
                String date = line.substring(pos1 + 1);
                line = line.substring(pos3 + 1, pos2);
                date = date.substring(date.lastIndexOf('/') + 1);
                sb.append("<TD>" + line + "</td>\n");
                sb.append("<TD>" + date + "</td>\n");
            } else {
                // Any other line shows only its last word, the entry name, with an empty second
                // cell.
                int pos3 = line.lastIndexOf(' ');

                line = line.substring(pos3 + 1);
                sb.append("<TD>" + line + "</td>\n");
                sb.append("<TD>&nbsp;</td>\n");
            }
            sb.append("</TR>\n");
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Takes the registration file path from setenv.prp and reads its server_registered value,
     * returning true only for "yes". When the path key is missing, an error is logged and false is
     * returned.
     */
    public static boolean isServerRegistered() {
        String reginfo = IBSETENVPRP.getProperty("reginfo_retrived");

        if (reginfo == null) {
            Helper.ERRORLOG("DicomSrvToolbox", "The file $ETC/setenv.prp does not exist or misses the key \"reginfo_retrived\".");
            return false;
        }
        return "yes".equals(IMProperties.readValueFromFile(reginfo, "server_registered", 1));
    }

    public static String getSiteID() {
        return IMEnv.getConfigProperty(IMEnv.SITE_CONF, "siteID", "");
    }

    /**
     * Stores the posted siteID in the site config only for "@" rights and a non-empty value;
     * otherwise nothing changes, though the attempt is always written to the debug log.
     */
    public static void saveSiteCfg(IMSession session) {
        boolean supportMode = session.regRights.indexOf("@") > -1;
        String siteID = session.imRequest.getVal("siteID");

        Helper.DEBUG("DicomSrvToolbox.saveSiteCfg", "isSupport=" + supportMode + ", siteID=" + siteID);
        if (siteID != null && siteID.length() > 0 && supportMode) {
            IMProperties.setValueInFile(IMEnv.SITE_CONF, "siteID", siteID);
        }
    }

    /**
     * Shows the site ID; only "@" rights get the input and the Change button, and the table is
     * closed in both branches so the markup stays balanced.
     */
    public static String getSiteSettingsForm(IMSession session) {
        final boolean isRootAuth = session.regRights.indexOf("@") > -1;
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Site Settings</H3>\n");
        if (isRootAuth) {
            sb.append("<FORM METHOD=POST>\n");
        }
        sb.append("<TABLE cellpadding=2>\n");
        sb.append("<TR class=BgMedLight>\n");
        sb.append("<TD align=right>\n");
        sb.append("Site ID:");
        sb.append("</TD>\n");
        sb.append("<TD>\n");
        if (isRootAuth) {
            sb.append("<INPUT type=\"txt\" name=\"siteID\" size=12 maxlength=20 value=\""+getSiteID()+"\">\n");
        } else {
            sb.append(getSiteID());
        }
        sb.append("</TD>\n");
        sb.append("</TR>\n");
        if (isRootAuth) {
            sb.append("<TR class=BgMedLight>\n");
            sb.append("<TD>&nbsp;</TD>\n<TD>");
            sb.append(Button.getJsInputButton(session, "Change", "site_op", "Change"));
            sb.append("</TD>\n");
            sb.append("</TR>\n");
            sb.append("</TABLE>\n");
            sb.append("</FORM>\n");
        } else {
            sb.append("</TABLE>\n");
        }
        return sb.toString();
    }

    /**
     * Adds one centered, single-cell row holding the given markup.
     */
    private static void appendLine(StringBuffer sb, String line) {
        sb.append("<TR class=BgMedLight><TD align=\"center\">\n");
        sb.append(line);
        sb.append("</td></tr>\n");
    }

    /**
     * Skips the row when the value is null or empty, so unset registration details leave no blank
     * lines.
     */
    private static void appendLine(StringBuffer sb, String label, String value) {
        if (value != null && value.length() != 0) {
            appendLine(sb, label + "<b>" + value + "</b>");
        }
    }

    /**
     * Reports registration: always a first line saying whether the server is registered, then
     * either an offline notice or up to four details from the registration file.
     */
    public static String getRegistrationStatus() {
        StringBuffer sb = new StringBuffer("&nbsp;<H3>Server registration status</H3>\n");
        sb.append("<TABLE cellpadding=2 class=BgMedLight>\n");

        boolean serverRegistered = isServerRegistered();
        appendLine(sb, "<b>The server is " + (serverRegistered ? "" : "not ") + "registered<b>");

        if (serverRegistered) {
        	String reginfo = IBSETENVPRP.getProperty("reginfo_retrived");
            IMProperties prp = new IMProperties();

	    prp.recRead(reginfo, 1);
            // An offline server shows only that notice; the detail lines are produced only for
            // servers not marked offline.
            if ("yes".equals(prp.getProperty("offline_server"))) {
                appendLine(sb, "The server is offline");
            } else {
                appendLine(sb, "The server was registered by ", prp.getProperty("registered_by"));
                appendLine(sb, "The server was registered at ", prp.getProperty("registration_date"));
                appendLine(sb, "The ID of the server is ", prp.getProperty("server_id"));
                appendLine(sb, "Identifier of the siteman server: ", prp.getProperty("server_tag"));
            }
        }
        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * Returns the registered server ID from the registration file, or null when isServerRegistered
     * is false.
     */
    public static String getServerID() {
        if (isServerRegistered()) {
            return IMProperties.readValueFromFile(IBSETENVPRP.getProperty("reginfo_retrived"), "server_id", 1);
        }
        return null;
    }
}
