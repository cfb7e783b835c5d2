/*
 * Merges the report files of several source studies into one destination study by running an
 * external merge program, then applies the merged values through EditStudy. mergeStudies finds
 * each source's report file, locks the destination, and calls checkTmpTagFiles before
 * mergeReportFiles. That order matters because checkTmpTagFiles sets the temporary tag-file paths
 * that runMerge reads. Hard and soft fields come either from the constructor arrays or from the
 * shared MergeConfigReader, and fields that are empty in the study table are added as soft. On
 * success the source orders are cancelled; on each failure after locking, the destination is
 * unlocked. readMergeConfig and writeMergeConfig handle a separate "FIELD TAG" file.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import com.hs.erad.Helper;
import mellevex.util.IMLock;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class Merge
{
	/**
	 * Fields whose study-table columns are tested for empty values; also the keys that
	 * readMergeConfig always fills in.
	 */
	private static String[] NO_NULL_FIELDS = 
		{ "PAID", "PANM", "PDOB", "PSEX", "ACCN", "MODY", "PHRF", "PHRD", "PHPR", "PHRR", "BDYP", "DSCR", "INSN" };
	
	/**
	 * Shared by the static initializer and getTags to map field names to database column names and
	 * to tag strings.
	 */
	private static IMFieldManager m_fm = new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), 
												IMEnvBase.getEnv("TYPESTBL"));
	
	/**
	 * Holds "select col,...,col from <STUDYTBL>", built once; checkAndAddNullFields appends its
	 * where clause.
	 */
	private static String m_queryPrefix;
	/**
	 * Maps each selected column back to its field name, with MODY recorded as MODA.
	 */
	private static Properties m_db2field = new Properties();
	
	String[] m_hardFields;
	String[] m_softFields;
	/**
	 * Set by checkTmpTagFiles and read by runMerge; null means that flag is left off the command.
	 */
	String   m_tmpHardTagFile;
	String   m_tmpSoftTagFile;
	boolean  m_useDefaultConfig;
	static MergeConfigReader m_mergeConfigReader;

    /**
     * The only environment passed to child processes, so they see HOME and nothing else from this
     * process.
     */
    static String [] m_env; 
	
	static
	{	 	  
	  StringBuffer query = new StringBuffer(256);
	  query.append("select ");
	  for (int i=0; i < NO_NULL_FIELDS.length; i++)
	  {
		 String field = m_fm.getDbName(NO_NULL_FIELDS[i]);
		 // A database name may list several columns separated by commas; only the first is
		 // selected, e.g. "A,B" gives "A".
		 int comma = field.indexOf(",");
		 if (comma != -1)
			field = field.substring(0, comma);

	  	query.append(field).append(",");
	  	if ("MODY".equals(NO_NULL_FIELDS[i]))
	  		m_db2field.setProperty(field, "MODA");
	  	else
	  		m_db2field.setProperty(field, NO_NULL_FIELDS[i]);
	  }
	  // Drops the trailing comma left by the loop.
	  query.setLength(query.length()-1);	  
	  query.append(" from ").append(IMEnvBase.getEnv("STUDYTBL"));
	  m_queryPrefix = query.toString();
	  
	  m_mergeConfigReader = new MergeConfigReader();
	  m_env = new String[1];
	  m_env[0] = "HOME="+IMEnvBase.getEnv("HOME");

	}

	public static String[] getMergeFields()
	{
		return NO_NULL_FIELDS;
	}
	
	/**
	 * Reads lines of the form "FIELD TAG" split on spaces; extra tokens are ignored and a later
	 * duplicate key overwrites an earlier one. A line with fewer than two tokens throws inside the
	 * try and is skipped. A missing file gives only the defaults.
	 */
	public static Hashtable<String,String> readMergeConfig(String fileName)
			 throws IOException
	{
		Hashtable<String,String> mergeConfig = new Hashtable<String,String>();

		File f = new File(fileName);
		if (f.exists())
		{
			BufferedReader br = new BufferedReader(new FileReader(f));
			String line = null;
			while (null != (line=br.readLine()))
			{
				try
				{
					StringTokenizer st = new StringTokenizer(line, " ");
					mergeConfig.put(st.nextToken(), st.nextToken());
				}
				catch (Throwable t)
				{}
			}

			br.close();
		}

		// Any NO_NULL_FIELDS entry the file did not set defaults to "M".
		for (int i=0; i < NO_NULL_FIELDS.length; i++)
		{
			if (!mergeConfig.containsKey(NO_NULL_FIELDS[i]))
				mergeConfig.put(NO_NULL_FIELDS[i], "M");
		}
		
		return mergeConfig;
	}
	
	/**
	 * Writes one "FIELD TAG" line per entry in Hashtable order, so the line order of a file read
	 * earlier is not kept.
	 */
	public static void writeMergeConfig(Hashtable<String,String> mergeConfig, String fileName)
			 throws IOException	
	{
		BufferedWriter bw = new BufferedWriter(new FileWriter(fileName));

		Enumeration<String> keys = mergeConfig.keys();
		while (keys.hasMoreElements())
		{
			String field = keys.nextElement();
			String tag = mergeConfig.get(field);
			
			bw.write(field);
			bw.write(" ");
			bw.write(tag);
			bw.newLine();
		}

		bw.close();
	}
	
	// Fields that are empty in the study and not configured otherwise are merged as soft fields
	private static String[] checkAndAddNullFields(String[] softFields, 
			String[] hardFields, String studyUID) throws SQLException
	{
		// A null array counts as empty; the sets also drop duplicate names, and the returned order
		// is not that of the input. If no row matches, the soft fields come back unchanged.
		HashSet<String> hsSoftFields, hsHardFields ; 
		if (softFields == null) hsSoftFields = new HashSet<String>();
		else hsSoftFields = new HashSet<String>(Arrays.asList(softFields));
		
		if (hardFields == null) hsHardFields = new HashSet<String>();
		else hsHardFields = new HashSet<String>(Arrays.asList(hardFields));
		
		StringBuffer query = new StringBuffer(256);
		query.append(m_queryPrefix);
		// Only the first row with this study UID and an empty FOLDER is examined.
		query.append(" where STYIUID=?");
		query.append(" and FOLDER=''");
		
		PreparedStatement stmt = IMEnv.getDB().prepareStatement(query.toString());
		try
		{
			stmt.setString(1, studyUID);
			ResultSet rs = stmt.executeQuery();
			if ( rs.next())
			{
			  Enumeration<?> names = m_db2field.propertyNames();
			  while (names.hasMoreElements())
			  {
				String field = (String) names.nextElement();
			  	String name = m_db2field.getProperty(field);
			  	// Fields already configured as hard or soft are left alone, so an empty hard field
			  	// stays hard.
			  	if (hsSoftFields.contains(name) || hsHardFields.contains(name)) continue;
			  	String value = rs.getString(field);
			  	if (value == null || "".equals(value)) hsSoftFields.add(name);
			  }
			}
			
			rs.close(); rs = null;
		}
		finally
		{
			stmt.close();
		}
		
		// Returns null rather than an empty array, so getTags returns null and no soft tag file is
		// written.
		return hsSoftFields.isEmpty() ? null : 
				hsSoftFields.toArray(new String[0]);
	}
	
	private static String getTags(String[] fields)
	{
		// Each field's tag string is split on "_", and each piece goes on its own line in
		// parentheses; e.g. "a_b" adds "(a)\n(b)\n". Fields without a tag are skipped, and the
		// result is null if no tag was produced.
		String tags = "";
		if (fields == null) return null;
		for (int i=0; i < fields.length; i++)
		{
			String tag = m_fm.getDicomTag(fields[i]);
			if (tag != null && !"".equals(tag))
			{
				StringTokenizer st = new StringTokenizer(tag,"_");
				while (st.hasMoreTokens())
					tags = tags + "(" + st.nextToken() + ")\n";
			}
		}
		
		if ("".equals(tags)) return null;
		
			
		return tags;
	}
	
	private void checkTmpTagFiles(String studyUID) throws SQLException
	{
		String[] hardFields = m_hardFields;
		String[] softFields = m_softFields;
		// With the default configuration, the file is reloaded if needed, so each merge uses the
		// current hard/soft lists.
		if (m_useDefaultConfig)
		{
			m_mergeConfigReader.checkAndLoad();
			MergeConfiguration c = (MergeConfiguration)
				m_mergeConfigReader.getConfiguration();
			
			hardFields = c.getHardFields();
			softFields = c.getSoftFields();
		}
		
		softFields = checkAndAddNullFields(softFields, hardFields, studyUID);
		
		String h = getTags(hardFields);
		String s = getTags(softFields);
		// Both files share one timestamp; Helper.getCounter keeps their names apart from other
		// calls in the same millisecond.
		long stamp = System.currentTimeMillis();
		
		if (h != null)
		{
			m_tmpHardTagFile = IMEnvBase.getEnv("TMP") + "/hard." + stamp + "." + Helper.getCounter() ;
			Helper.writeTextFile(m_tmpHardTagFile, h);
		}
		else
			m_tmpHardTagFile = null;
		
		if (s != null)
		{	
			m_tmpSoftTagFile = IMEnvBase.getEnv("TMP") + "/soft." + stamp + "." + Helper.getCounter() ;
			Helper.writeTextFile(m_tmpSoftTagFile, s);
		}
		else
			m_tmpSoftTagFile = null;
	}
	 
	public Merge()
	{	  
		m_useDefaultConfig = true;
		m_hardFields = null;
		m_softFields = null;
		m_tmpHardTagFile = null;
		m_tmpSoftTagFile = null;
		
		// Loads the shared configuration up front so getHardFields and getSoftFields can read it
		// at once.
		m_mergeConfigReader.checkAndLoad();
	}
	
	public Merge(String[] hardFields, String[] softFields)
	{
		m_useDefaultConfig = false;
		// The arrays are kept as given, not copied.
		m_softFields   = softFields;
		m_hardFields   = hardFields;
		m_tmpHardTagFile = null;
		m_tmpSoftTagFile = null;
	}

	private String getReportFileName(String UID)
	{
		String fileName = null;
		try {
			// Returns FNAME from the first object row of the study whose SOP class equals
			// PBREPORT_SOPCLASS. It returns null when there is no such row or on any SQLException,
			// which is swallowed.
			StringBuffer query = new StringBuffer(256);
			query.append("select FNAME from ").append(IMEnvBase.getEnv("OBJECTTBL"));
			query.append(" where STYIUID=?");
			query.append(" AND SOPCLUID='").append(IMEnvBase.getEnv("PBREPORT_SOPCLASS")).append("'");
	
	        PreparedStatement stmt = IMEnv.getDB().prepareStatement(query.toString());
			try
			{
		        stmt.setString(1, UID);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					fileName = rs.getString("FNAME");
				
				rs.close(); rs=null;
			}
			finally
			{
				stmt.close();
			}
		}
		catch (SQLException e_sql) {}
		return fileName;
	}
	
 	private IMProperties runMerge(String[] files, String logFileName)
 	{
		IMProperties imprTmp = new IMProperties();
		
	 	int cmdPos = 0;
 		// The length must be counted with the same tests as the filling below, so that the command
 		// array is exactly full. The layout is: merge [-h hardfile] [-s softfile] [-m log]
 		// file...; e.g. two files with both tag files and a log give 1+2+2+2+2 = 9.
 		int nCmdLen = 1+files.length;
 		String [] cmds = null;
 		Process p = null;
 		
 		try
 		{
 			if (m_tmpHardTagFile != null
 					&& (new File(m_tmpHardTagFile)).exists())
 				nCmdLen += 2;
 			if (m_tmpSoftTagFile != null
  					&& (new File(m_tmpSoftTagFile)).exists())
  				nCmdLen += 2;
 			if (logFileName != null)
 				nCmdLen += 2;
 			
 			cmds = new String[nCmdLen];
 			cmds[cmdPos++] = IMEnvBase.getEnv("DCVIEWER_HOME")+"/merge";
 			
 			if (m_tmpHardTagFile != null
 					&& (new File(m_tmpHardTagFile)).exists())
 			{
 				cmds[cmdPos++] = "-h";
 				cmds[cmdPos++] = m_tmpHardTagFile;
 			}
 			if (m_tmpSoftTagFile != null
  					&&(new File(m_tmpSoftTagFile)).exists())
  			{
  				cmds[cmdPos++] = "-s";
  				cmds[cmdPos++] = m_tmpSoftTagFile;
  			}
 			if (logFileName != null)
			{
 				cmds[cmdPos++] = "-m";
 				cmds[cmdPos++] = logFileName;
 			}
 		    for (int i=0; i < files.length; i++)
 	      		cmds[cmdPos++] = files[i];
 		    
 		    p = Runtime.getRuntime().exec(cmds, m_env);
 		    // The program's standard output is loaded as the merged properties before its exit
 		    // status is checked.
 		    imprTmp.recLoad(p.getInputStream());
 		    
 		    // A nonzero exit returns null. Any exception instead returns the partial properties
 		    // with an EXCEPTION key, and mergeStudies treats both as failure.
 		    if (0 != p.waitFor())
 		    {
 		    	p.destroy();
 		    	return null;
 		    }
 		    p.destroy();
 		}
 		catch (Throwable t)
 		{
 		    Syslog.debugLog("Merge", "runMerge Exception: " + t.toString());
 		    imprTmp.setProperty("EXCEPTION", t.toString());
 		}
 			
 		return imprTmp;
 	}
	
	private IMProperties mergeReportFiles(String studyUID,
			String nonExistReportFile, String[] listOfFiles, 
			String logFileName)
	{
		IMProperties impr = runMerge(listOfFiles, logFileName);
		
		// When the destination report file does not exist yet, the destination UID is set under
		// s(0020,000d) and "0" under s(f215,1002) in the merged result.
		if (impr != null && !(new File(nonExistReportFile)).exists())
		{
			impr.setProperty("s(0020,000d)", studyUID);
			impr.setProperty("s(f215,1002)", "0");
		}
		return impr;
	}
	  
	private void removeOrder(String orderUID)
	{
		try 
		{
			 // Writes a three-line tag file and passes it to processorder.sh with user
			 // SYSTEM_MERGE. Every error is swallowed, so one failing order does not stop
			 // removeOrders from handling the rest.
			 String[] cmd = new String[5];
		     String tagFile = IMEnvBase.getEnv("TMP") + "/cancelorder." + System.currentTimeMillis() + 
		     			"." + Helper.getCounter();
		     
		     Helper.writeTextFile(tagFile, 
		    		 new StringBuilder()
		    		 .append("-t \"(f215,1044)\" -r SQ\n")
		    		 .append("-t \"(0020,000d)\" -s \"(f215,1044)\" -r UI -v \"").append(orderUID).append("\"\n")
		    		 .append("-t \"(f215,1002)\" -s \"(f215,1044)\" -r IS -v \"-5\"\n")
		    		 .toString());
		     cmd[0] = IMEnvBase.getEnv("IFACE_HOME") + "/processorder.sh";
		     cmd[1] = "-f";
		     cmd[2] = tagFile;
		     cmd[3] = "-u";
		     cmd[4] = "SYSTEM_MERGE";
		     Helper.runCommand(cmd, m_env);
		 		 	
		     Helper.writeTextFile(tagFile, null);
		}
		catch (Throwable t) {}
	}
	
	private void removeOrders(String[] listOfOrders)
	{
		if (listOfOrders == null) return;
		for (int i=0; i < listOfOrders.length; i++)
		{
			removeOrder(listOfOrders[i]);
		}
	}
	
	private void moveProp(IMProperties source, IMProperties target)
	{
		try
		{
			// Each source key removes both the "s" and "h" forms of its name from the target, then
			// is copied unless it starts with "d". For example, "h(x)" replaces any "s(x)" or
			// "h(x)" with "h(x)", while "d(x)" only deletes them. An empty key throws and ends the
			// loop silently.
			Enumeration<?> keys = source.propertyNames();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				target.remove("s"+key.substring(1));
				target.remove("h"+key.substring(1));
				if (!key.startsWith("d"))
					target.setProperty(key, source.getProperty(key));
			}
		}
		catch (Throwable t){}
	}
	
	public boolean mergeStudies(String destinationStudy, String[] listOfSources,
			IMFieldManager fm, Syslog s) throws SQLException
	{
		// Same as the full form with no updates and a generated system session.
		return mergeStudies(destinationStudy, listOfSources, fm, s, null, null);
	}
	
	public boolean mergeStudies(String destinationStudy, String[] listOfSources,
												IMFieldManager fm, Syslog s, IMProperties updates) throws SQLException
	{
		return mergeStudies(destinationStudy, listOfSources, fm, s, updates, null);
	}
	
	
	public boolean mergeStudies(String destinationStudy, String[] listOfSources,
			IMFieldManager fm, Syslog s, IMProperties updates, IMSession imSession) throws SQLException
	{
		// Returns false at the first source whose report file has no database row or no file in
		// the repository; nothing has been locked at that point.
		if (listOfSources == null || listOfSources.length == 0) return false;
		
		String[] listOfFiles = new String[listOfSources.length];
		String[] listOfPaths = new String[listOfSources.length];
		String sourceUids = "";
		for (int i=0; i < listOfSources.length; i++)
		{
			listOfFiles[i] = getReportFileName(listOfSources[i]);
			if (null == listOfFiles[i]) return false;
			
			listOfPaths[i] = RepositoryHandler.getLocation(RepositoryHandler.DATA, listOfSources[i]) 
										+ "/" + listOfFiles[i];
			
			if (!(new File(listOfPaths[i])).exists()) return false;
			
			// Builds ",uid1,uid2"; the leading comma is removed when the list is passed to
			// EditStudy.
			sourceUids = sourceUids + "," + listOfSources[i];
		}
		
		String destinationFile = getReportFileName(destinationStudy);
		// A destination without its own report file takes the first source's file name.
		if (null == destinationFile) destinationFile = listOfFiles[0];
		String destinationFileName = RepositoryHandler.getLocation(RepositoryHandler.DATA, destinationStudy)
										+ "/" + destinationFile;
		
		if (imSession == null)
		{
			// Without a caller session, a system session with a unique session id is built so
			// IMLock and EditStudy have a user.
			imSession = new IMSession();
			imSession.regID = "system";
			imSession.regGroup = "System";
			imSession.regRights = "ER";
			imSession.COOKIE = new Properties();
			imSession.COOKIE.setProperty("sessionid", "00"+System.currentTimeMillis()+Helper.getCounter());
		}
		
		 String lockid = IMLock.lockStudy(imSession,destinationStudy,
				 "Lock", new Properties());
		 if (lockid == null)
			 return false;
		 if (imSession.sessionVariables == null)
			 imSession.sessionVariables = new Properties();
		 // Stores the lock id in the session, where IMLock and EditStudy can find it.
		 imSession.sessionVariables.setProperty("IMLockID", lockid);

		String logFileName = IMEnvBase.getEnv("TMP") + "/merge."
												+ listOfSources[0] + "_" + destinationStudy;
		
		// Must run before mergeReportFiles, because runMerge reads the tag-file paths set here.
		checkTmpTagFiles(destinationStudy);
		
		IMProperties impr = mergeReportFiles(destinationStudy,
										destinationFileName,
										listOfPaths, logFileName);
		
		if (impr == null || null != impr.getProperty("EXCEPTION"))
		{
		    IMLock.lockStudy(imSession,destinationStudy,
		    		 "Unlock", new Properties());
		    return false;
		}
		
		// Caller updates override or delete merged values before EditStudy applies them.
		if (updates != null)
			moveProp(updates, impr);
		
		EditStudy es = new EditStudy(destinationStudy, s);
		Properties session = new Properties();
		
		session = es.edit(impr, sourceUids.substring(1), imSession, session, logFileName, null);
		
		if (null == session)
		{
		    IMLock.lockStudy(imSession,destinationStudy,
		    		 "Unlock", new Properties());
		    return false;   
		}
		
		// EditStudy reports failure through ERROR or EXCEPTION keys; only if both are absent are
		// the source orders removed and true returned.
		if (null == session.getProperty("ERROR") &&
							null == session.getProperty("EXCEPTION"))
		{
			removeOrders(listOfSources);
			return true;
		}
		else
		{
		    IMLock.lockStudy(imSession,destinationStudy,
		    		 "Unlock", new Properties());
			s.syslog(7, "MERGE::Editstudy returns Error [" +
								session.getProperty("ERROR") + "] or EXCEPTION [" +
								session.getProperty("EXCEPTION") + "]");
		}
				
		return false;
	}
	
	/**
	 * With the default configuration, returns the reader's current lists, which may be null.
	 */
	public String[] getHardFields()
	{
		if (!m_useDefaultConfig)
			return m_hardFields;
		else
			return ((MergeConfiguration)m_mergeConfigReader.
				getConfiguration()).getHardFields();
	}
	
	public String[] getSoftFields()
	{
		if (!m_useDefaultConfig)
			return m_softFields;
		else
			return ((MergeConfiguration)m_mergeConfigReader.
				getConfiguration()).getSoftFields();
	}
	
	public boolean isSoftField(String name)
	{
		// Linear search; a null list or name gives false.
		String[] fieldNames = getSoftFields();
		if ((fieldNames == null) || (name==null))
			return false;
		
		for (int i=0; i < fieldNames.length; i++)
			if (name.equals(fieldNames[i]))
				return true;
		
		return false;
	}
	
	public boolean isHardField(String name)
	{
		String[] fieldNames = getHardFields();
		if ((fieldNames == null) || (name==null))
			return false;
		
		for (int i=0; i < fieldNames.length; i++)
			if (name.equals(fieldNames[i]))
				return true;
		
		return false;
	}
	public boolean isMergeField(String name)
	{
		return (isSoftField(name) || isHardField(name));
	}
	
	public boolean hasHardFields()
	{
            String[] hFields = getHardFields();
            return (hFields!=null && hFields.length >0);
	}
}
