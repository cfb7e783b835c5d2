/*
 * Static helpers that the rest of the program calls directly, with no instance state. They cover
 * logging through java.util.logging, URL, HTML, SQL-literal and backslash escapes, reading,
 * writing, copying and moving files, running external commands, rendering nested objects as debug
 * text, and a line difference of sorted lists. The shared state is small: the HTML tables filled
 * once by the static initializer, and the synchronized counter. Moving a file goes through
 * renameTo, which falls back to copy and then filesAreIdentical. The toString, array2String,
 * map2String and props2String methods call each other so that nested arrays, maps and collections
 * render with growing indentation.
 */
package com.hs.erad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.hs.util.UEncoder;

import mellevex.util.RunCommandResult;

public class Helper {
	// DEBUG goes to level FINE (hidden unless java.util.logging is set to show it), INFOLOG to INFO, ERRORLOG to SEVERE
	static final Logger logger = Logger.getLogger("com.hs.erad");

	public static void DEBUG(String msg) {
		logger.log(Level.FINE, msg);
	}

	public static void DEBUG(String where, String msg) {
		logger.log(Level.FINE, where + ": " + msg);
	}

	public static void INFOLOG(String msg) {
		logger.log(Level.INFO, msg);
	}

	public static void ERRORLOG(String msg) {
		logger.log(Level.SEVERE, msg);
	}

	public static void ERRORLOG(String where, String msg) {
		logger.log(Level.SEVERE, where + ": " + msg);
	}

	public static String URLEncode(String s) {
		return new UEncoder().encodeURL(s);
	}

	/**
	 * Any decoding failure, such as a truncated % escape, returns the input unchanged rather than
	 * throwing.
	 */
	public static String URLDecode(String s) {
		if (s == null)
			return null;
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Throwable t) {
			return s;
		}
	}

	/** "YYYYMMDD" of the day the calendar is set to */
	public static String calcDayStr(GregorianCalendar cal) {
		// MONTH is zero-based, so a month index of 2 becomes "03". Each field keeps only its last
		// digits, so a year of 12345 would give "2345".
		return getIntWithZeros(cal.get(GregorianCalendar.YEAR), 4)
			+ getIntWithZeros(cal.get(GregorianCalendar.MONTH) + 1, 2)
			+ getIntWithZeros(cal.get(GregorianCalendar.DAY_OF_MONTH), 2);
	}

	/** now as "yyyy-MM-dd HH:mm:ss" */
	public static String getTimeDate() {
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe. The time is in the JVM's default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** the package of the Java task classes kept in a component folder: its last path element
	  * ($CASES_HOME = .../component/cases gives "cases", so "cases.ObjectForward") */
	public static String convertPathForJavaTask(String path) {
		// Trailing slashes are stripped first, so ".../component/cases/" also gives "cases". A
		// path with no slash comes back whole, because lastIndexOf returns -1 and the substring
		// starts at 0.
		String p = path;
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	/** the person name of a user, from the server's user table (Access); null for an unknown user.
	  * The table is reached through the server's shared connection, mellevex.imsession.IMEnv.getDB(),
	  * looked up at run time as this class is also part of the applet, which has no database. */
	public static String getUserName(String userID) throws Exception {
		// invoke(null) calls the static getDB. If the class is absent, as in the applet, the
		// reflection exception reaches the caller.
		Connection db = (Connection) Class.forName("mellevex.imsession.IMEnv").getMethod("getDB").invoke(null);
		PreparedStatement ps = db.prepareStatement("select NAME from Access where ID=?");
		try {
			ps.setString(1, userID);
			ResultSet rs = ps.executeQuery();
			// Only the first matching row is read.
			return rs.next() ? rs.getString("NAME") : null;
		} finally {
			ps.close();
		}
	}

	/** the names of the plain files in a directory, sorted; null if it can't be listed */
	public static String[] getFileNamesNotDirectories(String dir) {
		// listFiles returns null when dir is not a directory or can't be read.
		File entries[] = new File(dir).listFiles();
		if (entries == null)
			return null;

		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isFile())
				names.add(entries[i].getName());
		}
		String rc[] = names.toArray(new String[names.size()]);
		Arrays.sort(rc);
		return rc;
	}

	/** moves every plain file of fromDir into toDir (a missing fromDir has none) */
	public static void renameAllFiles(String fromDir, String toDir) throws IOException {
		String names[] = getFileNamesNotDirectories(fromDir);
		if (names == null)
			return;
		for (int i = 0; i < names.length; i++) {
			// Stops at the first file that can't be moved, and files moved before it stay in
			// toDir.
			if (!renameTo(new File(fromDir, names[i]), new File(toDir, names[i])))
				throw new IOException("can't move " + fromDir + "/" + names[i] + " to " + toDir);
		}
	}

	/**
	 * chars lists the allowed characters, and "x..y" stands for the range x to y inclusive. A null
	 * string passes, and a null chars fails any non-null string. Example: for "a..c", 'a' is set,
	 * the ".." marks 'a' and 'b', and 'c' is then read as a normal character.
	 */
	public static boolean containsOnly(String string, String chars) {
		if (string == null)
			return true;

		if (chars == null)
			return false;

		boolean ch[] = new boolean[256];
		boolean rc = true;

		for (int i = 0; i < 256; i++) {
			ch[i] = false;
		}

		try {
			int lastchar = -1;

			for (int i = 0, j = chars.length(); i < j; i++) {
				char currentChar = chars.charAt(i);

				if (currentChar == '.') {
					// A ".." with no earlier character is taken as a literal dot. A ".." at the
					// end of chars makes charAt(i+2) throw, which stops parsing, but the
					// characters already set stay set.
					if ((i + 1 < j) && (chars.charAt(i + 1) == '.') && lastchar != -1) {
						char to = chars.charAt(i+2);

						if (lastchar < to) {
							for (int l = lastchar; l < to; l++)
								 ch[l] = true;
						}
						// Skips the second dot. The loop's own i++ then lands on the range's end
						// character, which is set like any other character.
						i++;
					}
					else {
						// A character above 255 in chars throws ArrayIndexOutOfBoundsException
						// here. The catch below then ends parsing.
						ch[currentChar] = true;
						lastchar = currentChar;
					}
				}
				else {
					ch[currentChar] = true;
					lastchar = currentChar;
				}
			}
		}
		catch (Exception e) {
		}

		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) > 255 || !ch[string.charAt(i)]) {
				rc = false;
				// Pushes i past the end to leave the loop at the first character that isn't
				// allowed. Characters above 255 never pass.
				i = string.length() + 1;
			}
		}
		return rc;
	}

	public static boolean containsAny(String s1, String s2) {
		if (s1 == null || s1.length() == 0 || s2 == null || s2.length() == 0)
			return false;

		boolean rc = false;
		// Latin-1 characters of s2 are looked up in this table. Characters above 255 fall back to
		// s2.indexOf.
		boolean ch[] = new boolean[256];

		for (int i = 0; i < 256; i++) {
			ch[i] = false;
		}
		for (int i = 0; i < s2.length(); i++) {
			if (s2.charAt(i) < 256)
				ch[s2.charAt(i)] = true;
		}

		for (int i = 0; i < s1.length() && !rc; i++)
			rc |= (s1.charAt(i) < 256) ? ch[s1.charAt(i)] : s2.indexOf(s1.charAt(i)) != -1;

		return rc;
	}

	/**
	 * Matches are replaced left to right without overlap, so replace("aaa","aa","b") gives "ba". A
	 * null src gives "", and a null by removes the matches.
	 */
	public static String replace(String src, String pat, String by) {
		if (src == null)
			return "";
		if (pat == null || pat.equals(""))
			return src;
		if (by == null) by = "";

		StringBuffer sb		= new StringBuffer();
		int patlen			= pat.length();
		int lastindex		= 0;
		int index 			= src.indexOf(pat);

		while (index != (-1) ) {
			sb.append(src.substring(lastindex, index)).append(by);
			lastindex = index + patlen;
			index = src.indexOf(pat,lastindex);
		}

		if (lastindex < src.length())
			sb.append(src.substring(lastindex));

		return sb.toString();
	}


	static final Comparator<String> compareCaseInSensitive =
	new Comparator<String>()  {
	   public int compare(String a, String b) {
		 return a.compareToIgnoreCase(b);
	   }
	};
	
	public static String[] sortCaseInSensitive(String a[]) {
		// Arrays.asList is a view backed by the array, so the sort reorders a in place and the
		// same array is returned.
		List<String> li = Arrays.asList(a);
		Collections.sort(li, compareCaseInSensitive);
		return a;
	}


	public static String decodeProcessable(String s) {
		String out;

		// The "___NULL___" marker from encodeProcessable decodes to "", and so does a null or
		// empty input.
		if ((null == s) || ("".equals(s)) || ("___NULL___".equals(s))) {
			return "";
		}
		else {
			// The escaped tab and newline are undone before the doubled backslashes are collapsed.
			out = replace(s,"\\\t","\t");
			out = replace(out,"\\\n","\n");
			out = replace(out,"\\\\","\\");
			return out;
		}
	}

	/**
	 * A backslash is put before each newline, tab and backslash. The characters stay real control
	 * characters, not "\n" letters. Null or "" become the marker "___NULL___", so the result is
	 * never empty.
	 */
	public static String encodeProcessable(String s) {
		if ((s == null) || ("".equals(s))) {
			return "___NULL___";
		}
		else {
			StringBuffer s2 = new StringBuffer();
			// Encode problematic characters
			for (int i = 0; i < s.length(); i++) {
				switch (s.charAt(i)) {
					case '\n': s2.append('\\').append('\n'); break;
					case '\t': s2.append('\\').append('\t'); break;
					case '\\': s2.append('\\').append('\\'); break;
					default: s2.append(s.charAt(i));
				}
			}
			return s2.toString();
		}
	}

	/**
	 * Backslash-escapes the characters that would end or corrupt a quoted SQL string literal, so
	 * "it's" becomes "it\'s". When encodeWildcards is true, % and _ are escaped too, for use in
	 * LIKE patterns.
	 */
	public static String sqlEncode(String s, boolean encodeWildcards) {
		if (s==null) {
			return "";
		}

		StringBuffer sb=new StringBuffer();
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='\'')
				sb.append("\\'");
			else if (c=='\\')
				sb.append("\\\\");
			else if (c=='\n')
				sb.append("\\n");
			else if (c=='\r')
				sb.append("\\r");
			else if (c=='\t')
				sb.append("\\t");
			else if (c=='\b')
				sb.append("\\b");
			else if (c=='\0')
				sb.append("\\0");
			else if (encodeWildcards && c=='%')
				sb.append("\\%");
			else if (encodeWildcards && c=='_')
				sb.append("\\_");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String sqlEncode(String s) {
		return sqlEncode(s,false);
	}

	/**
	 * htmlDecoder maps named entities to their character, and &nbsp; maps to a plain space. Each
	 * encoder table gives the output text for each Latin-1 code.
	 */
	static Map<String,Character>htmlDecoder=new HashMap<String,Character>();
	static String htmlEncoder[] = new String[256];
	static String htmlEncoderNbsp[] = new String[256];
	static String htmlEncoderBr[] = new String[256];
	static String htmlEncoderNbspAndBr[] = new String[256];
	static {
		// initialize the encoding maps
		int i;

		// By default every code becomes a numeric reference such as "&#7;". Printable ASCII 32 to
		// 126 is then restored as itself, except for the five markup characters set below.
		for (i = 0;i < 256;i++)
			htmlEncoder[i]="&#"+i+";";

		for (i = 32;i < 127;i++)
			htmlEncoder[i] = String.valueOf((char)i);

		htmlEncoder[34] = "&quot;";
		htmlEncoder[39] = "&#39;";
		htmlEncoder[38] = "&amp;";
		htmlEncoder[60] = "&lt;";
		htmlEncoder[62] = "&gt;";

		htmlDecoder.put("&quot;",new Character((char)34));
		htmlDecoder.put("&amp;",new Character((char)38));
		htmlDecoder.put("&lt;",new Character((char)60));
		htmlDecoder.put("&gt;",new Character((char)62));
		htmlDecoder.put("&nbsp;",new Character((char)32));

		// the derived encoders are built from htmlEncoder as modified above
		for (i = 0;i < 256;i++)
			if (i == 10) {
				htmlEncoderNbsp[10] = htmlEncoder[10];
				htmlEncoderBr[10] = htmlEncoderNbspAndBr[10] = "<BR>";
			}
			else if (i == 32) {
				htmlEncoderBr[32] = htmlEncoder[32];
				htmlEncoderNbsp[32] = htmlEncoderNbspAndBr[32] = "&nbsp;";
			}
			else
				htmlEncoderNbsp[i] = htmlEncoderBr[i] = htmlEncoderNbspAndBr[i] = htmlEncoder[i];
	}

	/**
	 * For each '&', the text up to the next ';' is looked up as a named entity or as a decimal
	 * "&#n;". Unknown names, hex or non-numeric references and a '&' with no later ';' are left as
	 * they are, through the caught exceptions.
	 */
	private static String htmlDecode(String s,Map<String,Character> chars) {
		if (s == null)
			return "";

		int pos = s.indexOf('&');
		int semicolon = s.indexOf(';',pos);

		while (pos > -1) {
			try {
				String checkCode = s.substring(pos+1,semicolon);
				Character decode = chars.get("&"+checkCode+";");

				if (decode == null && checkCode.startsWith("#"))
					decode = new Character((char)Integer.parseInt(checkCode.substring(1)));

				if (decode != null)
					s = ((pos == 0)?"":s.substring(0,pos))+decode.charValue()+((semicolon==s.length()-1)?"":s.substring(semicolon+1));
			} catch (NumberFormatException e) {
			} catch (IndexOutOfBoundsException e) {
			}
			// The search resumes one past the replaced character, so a decoded '&' isn't decoded
			// again, and "&amp;lt;" gives "&lt;".
			pos = s.indexOf('&',pos+1);
			semicolon = s.indexOf(';',pos);
		}
		return s;
	}

	private static String htmlEncode(String s,String chars[]) {
		if (s == null)
			return "";

		StringBuffer encoder=new StringBuffer();

		for (int i = 0; i < s.length();i++) {
			char c = s.charAt(i);
			// Characters beyond the tables become a decimal reference, so every char is covered.
			if (c>255)
				encoder.append("&#"+(int)c+";");
			else
				encoder.append(chars[c]);
		}

		return encoder.toString();
	}


	// these are simple functions to assist the user. encoding is implemented using our rty-format.
	public static String encodeByRty(String s) {
		if (s==null) return null;
		if (s.equals("")) return s;
		String rc="";
		for(int i=0; i<s.length(); i++) {
			rc+="_"+((int)s.charAt(i));
		}
		return rc.substring(1);
	}


	/**
	 * StringTokenizer skips empty tokens, so "" decodes to "". A non-numeric token throws
	 * NumberFormatException.
	 */
	public static String decodeByRty(String s) {
		if (s==null) return null;
		StringTokenizer st=new StringTokenizer(s,"_");
		String rc="";
		int i;
		while (st.hasMoreTokens()) {
			i=Integer.parseInt(st.nextToken());
			rc+=(char)i;
		}
		return rc;
	}

	public static String htmlDecode(String s) {
		return htmlDecode(s,htmlDecoder);
	}

	public static String htmlEncode(String s) {
		return htmlEncode(s,htmlEncoder);
	}

	public static String htmlEncode(String s,boolean encodeSpaces) {
		return htmlEncode(s,(encodeSpaces)?htmlEncoderNbsp:htmlEncoder);
	}

	public static String htmlEncode(String s,boolean encodeSpaces,boolean breakLines) {
		String useEncoder[];

		if (encodeSpaces) {
			if (breakLines)
				useEncoder=htmlEncoderNbspAndBr;
			else
				useEncoder=htmlEncoderNbsp;
		}
		else if (breakLines)
			useEncoder=htmlEncoderBr;
		else
			useEncoder=htmlEncoder;

		return htmlEncode(s,useEncoder);
	}

	/**
	 * Returns null on any failure. The bytes are decoded with the platform default charset.
	 */
	public static String readTextFile(String filename) {
		String rc=null;

		try {
			FileInputStream fis=null;
			fis = new FileInputStream(filename);
			byte [] buffer=new byte[1024];
			int x=0;

			ByteArrayOutputStream sb=new ByteArrayOutputStream();

			while (-1 != (x=fis.read(buffer))) {
				sb.write(buffer,0,x);
			};
			rc=sb.toString();
			fis.close();
		} catch (Throwable t) {
		}
		return rc;
	}

	/**
	 * A null content deletes the file. Characters outside ISO-8859-1 can't be stored as
	 * themselves, and errors are silently ignored.
	 */
	public static void writeTextFileISO(String filename, String content) {
		try {
			if (content==null)
				(new File(filename)).delete();
			else {
				Writer out = new OutputStreamWriter(new FileOutputStream(filename),
					"ISO-8859-1");
				out.write(content);
				out.close();
			}
		} catch (Throwable t) {}
	}

	/**
	 * Uses the platform default charset. A null content deletes the file, and errors are only
	 * printed.
	 */
	public static void writeTextFile(String filename, String content) {
		try {
			if (content==null)
				(new File(filename)).delete();
			else {
				FileOutputStream fos = new FileOutputStream(filename);
				fos.write(content.getBytes());
				fos.close();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void appendTextFile(String filename, String content) {
		try {
			if (content==null) return;
			// Each appended entry ends with exactly one newline that it supplies. The file is
			// created if it is missing.
			if (!content.endsWith("\n")) content+="\n";
			FileOutputStream fos = new FileOutputStream(filename,true);
			fos.write(content.getBytes());
			fos.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static String runCommand(String command) {
		// Each whitespace-separated word becomes one argument, and quotes are not interpreted.
		StringTokenizer st = new StringTokenizer(command);
		String cmd[] = new String[st.countTokens()];
		for (int i = 0; i < cmd.length; i++)
			cmd[i] = st.nextToken();
		return runCommand(cmd, null);
	}

	public static String runCommand(String command[]) {
		return runCommand(command, null);
	}

	public static RunCommandResult runCommandEx(String command[]) {
		return runCommandEx(command, null);
	}

	/** runs the command to its end: its exit code and what it wrote to stderr (-1 and the exception if it can't run) */
	public static RunCommandResult runCommandEx(String command[], String environment[]) {
		try {
			Process p = Runtime.getRuntime().exec(command, environment);
			// Closing stdin lets a command that reads input see end of input instead of waiting.
			p.getOutputStream().close();
			final InputStream out = p.getInputStream();
			// Standard output is read away on its own thread and thrown away, so the child can't
			// block on a full pipe while stderr is collected here.
			Thread drain = new Thread() {
				public void run() {
					try {
						byte buffer[] = new byte[1024];
						while (-1 != out.read(buffer))
							;
					} catch (IOException e) {
					}
				}
			};
			drain.start();

			InputStream err = p.getErrorStream();
			StringBuffer sb = new StringBuffer();
			byte buffer[] = new byte[1024];
			int x;
			while (-1 != (x = err.read(buffer)))
				sb.append(new String(buffer, 0, x));
			err.close();
			// waitFor comes after stderr reaches end of stream, and join ensures the drain thread
			// is done before out is closed.
			int exitCode = p.waitFor();
			drain.join();
			out.close();
			return new RunCommandResult(exitCode, sb.toString());
		} catch (Throwable t) {
			return new RunCommandResult(-1, throwable2String(t));
		}
	}

	/**
	 * Returns the command's standard output decoded with the platform charset, and ignores the
	 * exit code. It stays null if the command can't be started, and errors during reading are only
	 * printed.
	 */
	public static String runCommand(String command[], String environment[]) {
		String rc=null;

		try {
			Process p=Runtime.getRuntime().exec(command,environment);
			// what the command writes to stderr is read away, else it blocks once the pipe is full
			final InputStream err=p.getErrorStream();
			Thread drain=new Thread() {
				public void run() {
					try {
						byte [] buffer=new byte[1024];
						while (-1 != err.read(buffer))
							;
					} catch (IOException e) {
					}
				}
			};
			drain.start();

			InputStream is=p.getInputStream();
			byte [] buffer=new byte[1024];
			int x=0;
			rc="";
			ByteArrayOutputStream out=new ByteArrayOutputStream();
	
			while (-1 != (x=is.read(buffer))) {
				out.write(buffer,0,x);
			}
			rc=out.toString();
			is.close();
			p.waitFor();
			drain.join();
			p.destroy();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return rc;
	}


	static int counter=0;

	/**
	 * Synchronized so that concurrent callers get distinct values. The first call returns 1, and
	 * after Integer.MAX_VALUE the count restarts at 1, so it never returns 0 or a negative.
	 */
	public synchronized static int getCounter() {
		if (counter==Integer.MAX_VALUE)
			counter=0;
		return ++counter;
	}

	/**
	 * Prefixes len zeros and keeps the last len characters, so (7,3) gives "007" and (1234,2)
	 * gives "34". A negative gives (-5,3) "0-5".
	 */
	public static String getIntWithZeros(int x,int len) {
		char []zeros=new char[len];
		for (int i=0; i<zeros.length; i++)
			zeros[i]='0';
		String s=new String(zeros)+String.valueOf(x);
		return s.substring(s.length()-len);
	}

	public static final void showProperties(Properties prp) {
		// Always throws. The properties rendered as text become the exception message.
		throw new RuntimeException(toString(prp));
	}

	public static final String props2String(String prefix, Properties prp) {
		if (prp==null) return "NULL";
		// propertyNames also includes keys from the defaults, each printed on its own tab-indented
		// "key -> value" line.
		Enumeration it=prp.propertyNames();
		StringBuffer rc=new StringBuffer(1000);
		String key;

		rc.append(prefix+"prp:\n");
		while (it.hasMoreElements()) {
			key=(String)it.nextElement();
			rc.append(prefix+"\t");
			rc.append(key+" -> "+prp.getProperty(key)+"\n");
		}
		return rc.toString();
	}

	public static String protect(String s) {
		// Backslashes are doubled first so that the escapes added after them aren't doubled again.
		// A newline becomes a backslash followed by the real newline.
		return replace(replace(replace(replace(s,"\\","\\\\"),"\"","\\\""),"'","\\'"),
			"\n","\\\n");
	}

	public static String unprotect(String s) {
		return replace(replace(replace(replace(s,"\\\\","\\"),"\\\"","\""),"\\'","'"),
			"\\\n","\n");
	}

	/**
	 * Subdirectories are always removed whole. removeOnlyFirstLevel keeps only the top directory
	 * itself. A plain file or missing path has no entries, so only the final delete applies, and
	 * failed deletes are ignored.
	 */
	public static void removeDirectoryRecursively(String filename, boolean removeOnlyFirstLevel) {
		File f=new File(filename);
		File entries[]=f.listFiles();
		if (entries==null) entries=new File[0];

		for(int i=0;i<entries.length; i++) {
			if (entries[i].isDirectory())
				removeDirectoryRecursively(entries[i].getAbsolutePath());
			else
				entries[i].delete();
		}
		if (!removeOnlyFirstLevel)
			f.delete();
	}

	public static void removeDirectoryRecursively(String filename) {
		removeDirectoryRecursively(filename,false);
	}
		
	public static String throwable2String(Throwable t) {
		StringWriter sw=new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void debugTrace() {
		debugTrace("");
	}

	/**
	 * Prints the current call stack with the message to stderr without interrupting the caller.
	 */
	public static void debugTrace(String trace) {
		try {
			throw new Exception(trace);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String array2String(String prefix, Object[] o) {
		if (o==null)
			return prefix+"null";
		else if (o.length==0)
			return prefix+"empty";
		else {
			StringBuffer rc=new StringBuffer(1000);
			// The first element is appended through string concatenation, and the later ones
			// through toString. For prefix "" and {a,b} the result is "[ a,\n  b ]".
			rc.append(prefix+"[ "+o[0]);
			for(int i=1; i<o.length; i++)
				rc.append(",\n"+prefix+"  "+toString(o[i]));
			rc.append(" ]");
			return rc.toString();
		}
	}

	public static String toString(Object o) {
		return toString("",o);
	}

	public static String toString(String t,Object o) {
		// The concatenation is the fallback for a null or unrecognised object. A Throwable renders
		// as its stack trace and drops the prefix t.
		String rc=t+o;

		if (o==null) return rc;
		
		if (o instanceof Object[])
			rc=array2String(t,(Object[]) o);
		else if (o instanceof Properties)
			rc=props2String(t,(Properties)o);
		else if (o instanceof Throwable)
			rc=throwable2String((Throwable)o);
		else if (o instanceof Map)
			rc=map2String(t,(Map<?,?>)o);
		else if (o instanceof Collection)
			rc=array2String(t,((Collection<?>)o).toArray());
		return rc;
	}

	public static String map2String(String t, Map<?,?> m) {
		StringBuffer rc=new StringBuffer(2000);
		Object key;
		Iterator<?> it=m.keySet().iterator();
		rc.append(t+"map:\n");
		while (it.hasNext()) {
			key=it.next();
			rc.append(t+"\t");
			rc.append(toString(key)+" ->\n"+toString(t+"\t\t",m.get(key))+"\n");
		}
		// Drops the last newline. For an empty map that is the header's own newline, so the result
		// is t+"map:".
		return rc.substring(0,rc.length()-1);
	}
	
	public static boolean filesAreIdentical(File f1, File f2) throws IOException {
		// Two missing files count as identical, and one missing file does not. Equal lengths are
		// checked before any byte is read.
		if (f1.exists()!=f2.exists())
			return false;
		if ((!f1.exists()) && (!f2.exists()))
			return true;

		if(f1.length() != f2.length())
			return false;
	
		FileInputStream fin1=new FileInputStream(f1);
		FileInputStream fin2=new FileInputStream(f2);

		try {
			byte [] b1=new byte[4096];
			byte [] b2=new byte[b1.length];
			int n1,n2;
			while ((n1=fin1.read(b1))>0) {
				n2=0;
				// fill b2 with as many bytes as were read into b1
				int off=0;
				// Reads from f2 until it holds as many bytes as were just read from f1, since one
				// read may return fewer.
				while ((n2=fin2.read(b2,off,n1-off))>0)
					off+=n2;
				for(int i=0; i<n1; i++)
					if (b1[i]!=b2[i])
						return false;
			}
			return true;
		} finally {
			fin1.close();
			fin2.close();
		}
	}

	/**
	 * Overwrites dest.
	 */
	public static void copy(File src, File dest) throws IOException {
		InputStream in=new FileInputStream(src);
		OutputStream out=new FileOutputStream(dest);
		byte buf[] = new byte[1024];
		int len;
		while((len = in.read(buf))>0){
			out.write(buf,0,len);
		}
		in.close();
		out.close();
	}

	public static boolean renameTo(File from, File to) throws IOException {
		return renameTo(from,to,true);
	}

	public static boolean renameTo(File from, File to, boolean safe) throws IOException {
		// File.renameTo can fail, for example across file systems. Copying is then the fallback.
		if (from.renameTo(to))
			return true;
		else {
			copy(from,to);
			// With safe false the source is left in place and the copy is not checked.
			if (!safe)
				return true;
			// A copy that differs is deleted and reported as false. Only a verified copy leads to
			// deleting the source.
			if (!filesAreIdentical(from,to)) {
				to.delete();
				return false;
			}
			else {
				from.delete();
				return true;
			}
		}
	}



	/** s1 and s2 should be already sorted.
	  * returns all what is not in s2, which is in s1. It also means: all lines which are left after executing:
	  * for each line in s2:
             delete (ALL) lines in s1 which "equal" the line in s2
    */
	public static String diffStrings(String s1, String s2, String delim) {
		// Both lists are walked once in String.compareTo order. token2 starts as "", which no
		// token equals. Example: s1 "a\nb\nc" and s2 "b" give "a\nc\n", whatever delim is, since
		// output lines always end in newline.
		StringTokenizer st1=new StringTokenizer(s1,delim);
		StringTokenizer st2=new StringTokenizer(s2,delim);

		StringBuffer resultDiff=new StringBuffer("");

		String token1="";
		String token2="";
		int order=0;
		
		while (st1.hasMoreTokens()) {
			token1=st1.nextToken();

			// Advances through s2 until token2 is not less than token1. Equal tokens are dropped,
			// and a token1 smaller than token2 is kept.
			for(order=token1.compareTo(token2);
				order>0; // token2<token1
				order=token1.compareTo(token2)) {
				if(st2.hasMoreTokens())
					token2=st2.nextToken();
				else {
					// s2 is used up: token1 and the rest of s1 aren't in it
					order=-1;
					break;
				}
			}
			if (order<0) {
				resultDiff.append(token1);
				resultDiff.append("\n");
			}
		}
		return resultDiff.toString();
	}

	public static String diffStrings(String s1, String s2) {
		return diffStrings(s1,s2,"\n");
	}
}
