/*
 * Parses a server response fed to it one line at a time through add, and exposes the parsed parts
 * through getters. Lines starting with '#' are directives. Single-value directives store the text
 * after '=' in m_properties. Block directives switch into a mode where the following plain lines
 * are appended to a list in m_map under the block's key, until an end directive closes the block.
 * Unknown directives, and non-blank lines found outside a block, are reported to
 * Registry.registerException and skipped, so parsing goes on.
 */
package com.hs.erad.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Message
{
	/**
	 * Prefixes of the directive lines that add recognises; each one is also the key under which
	 * that directive's value is stored in m_properties or m_map.
	 */
	private static final String SERVERTIME = "#Servertime";
	private static final String RESULT = "#Result";
	private static final String COLUMNS = "#Columns";
	private static final String REASONS = "#Reasons";
	private static final String TABLESTART = "#Table";
	private static final String TABLEEND = "#Tableend";
	private static final String WARNINGSSTART = "#ValidateWarnings";
	private static final String WARNINGSEND = "#ValidateWarningsEnd";
	private static final String ERRORSSTART = "#ValidateErrors";
	private static final String ERRORSEND = "#ValidateErrorsEnd";
	private static final String ERROR = "#Error";
	private static final String NAMELISTFORMAT = "#NameListFormat";
	private static final String LISTS = "#Lists";
	private static final String SELECTEDLIST = "#ListSelected";
	private static final String NAMECOMMONFORMAT = "#NameCommonFormat";
	private static final String DATEFORMAT = "#DateFormat";
	private static final String TIMEFORMAT = "#TimeFormat";
	private static final String ADMINVERSIONNEEDED = "#AdminVersionNeeded";

	// Maps headers for a message
	Map<String, List<String>> m_headers = new HashMap<String, List<String>>();
	// Maps current message
	Map<String, List<String>> m_map = new HashMap<String, List<String>>();
	/**
	 * Holds the single-value directives keyed by prefix; a repeated directive overwrites the
	 * earlier value, so the last one wins.
	 */
	Properties m_properties = new Properties();
	/**
	 * True while plain lines belong to a block; set by a block-start directive and cleared by any
	 * of the three end directives, whichever block is open.
	 */
	boolean m_bopenTable;
	/**
	 * Key of the block that receives plain lines; it is not reset when a block closes, but it is
	 * only read while m_bopenTable is true.
	 */
	String m_scurrentTable;

	public void setHeaders(Map<String, List<String>> headers)
	{
		// Keeps the caller's map itself in place of the empty default, so later changes made by
		// either side are shared.
		m_headers = headers;
	}

	public Map<String, List<String>> getHeadersMap()
	{
		return m_headers;
	}

	public Object getHeader(String sheader)
	{
		// Returns the list stored under that header name as a plain Object, or null when the name
		// is absent.
		return m_headers.get(sheader);
	}

	/**
	 * Returns the same line, or null for null input. A line starting with '#' is always treated as
	 * a directive, even inside an open block, and blank lines outside a block are ignored.
	 */
	public String add(String sline)
	{
		if (sline == null)
		{ return null; }

		if (sline.length() > 0 && sline.charAt(0) == '#')
		{
			if (sline.startsWith(RESULT))
			{
				// Worked example: in "#Result = OK" the '=' is at index 8, so substring(9) is "
				// OK" and trim stores "OK"; a line with no '=' makes indexOf return -1, so the
				// whole line is stored.
				addString(sline.substring(sline.indexOf("=") + 1).trim(), RESULT, false);
			}
			else if (sline.startsWith(ADMINVERSIONNEEDED))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), ADMINVERSIONNEEDED, false);
			}
			else if (sline.startsWith(COLUMNS))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), COLUMNS, false);
			}
			else if (sline.startsWith(REASONS))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), REASONS, false);
			}
			else if (sline.startsWith(ERROR))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), ERROR, false);
			}
			else if (sline.startsWith(SERVERTIME))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), SERVERTIME, false);
			}
			else if (sline.startsWith(DATEFORMAT))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), DATEFORMAT, false);
			}
			else if (sline.startsWith(TIMEFORMAT))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), TIMEFORMAT, false);
			}
			else if (sline.startsWith(NAMELISTFORMAT))
			{
				// Opens a block without reading any value from the directive line; its rows come
				// only on the lines that follow.
				m_bopenTable = true;
				m_scurrentTable = NAMELISTFORMAT;
			}
			else if (sline.startsWith(NAMECOMMONFORMAT))
			{
				m_bopenTable = true;
				m_scurrentTable = NAMECOMMONFORMAT;
			}
			else if (sline.startsWith(TABLEEND))
			{
				m_bopenTable = false;
			}
			else if (sline.startsWith(TABLESTART))
			{
				m_bopenTable = true;
				m_scurrentTable = TABLESTART;
				// A non-empty value after '=' on the start line becomes the block's first row.
				String sstr = sline.substring(sline.indexOf("=") + 1).trim();
				if (sstr.length() > 0)
				{
					addString(sstr, TABLESTART, true);
				}
			}
			else if (sline.startsWith(WARNINGSEND))
			{
				m_bopenTable = false;
			}
			else if (sline.startsWith(WARNINGSSTART))
			{
				m_bopenTable = true;
				m_scurrentTable = WARNINGSSTART;
				String sstr = sline.substring(sline.indexOf("=") + 1).trim();
				if (sstr.length() > 0)
				{
					addString(sstr, WARNINGSSTART, true);
				}
			}
			else if (sline.startsWith(LISTS))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), LISTS, false);
			}
			else if (sline.startsWith(SELECTEDLIST))
			{
				addString(sline.substring(sline.indexOf("=") + 1).trim(), SELECTEDLIST, false);
			}
			else if (sline.startsWith(ERRORSEND))
			{
				m_bopenTable = false;
			}
			else if (sline.startsWith(ERRORSSTART))
			{
				m_bopenTable = true;
				m_scurrentTable = ERRORSSTART;
				String sstr = sline.substring(sline.indexOf("=") + 1).trim();
				if (sstr.length() > 0)
				{
					addString(sstr, ERRORSSTART, true);
				}
			}
			else
			{
				// Reported rather than thrown, so later lines are still parsed.
				Registry.registerException(new IOException("Unknown directive: " + sline));
			}
		}
		else if (m_bopenTable)
		{
			// Rows are stored as received, without trimming.
			addString(sline, m_scurrentTable, true);
		}
		else if (sline.trim().length() != 0)
		{
			Registry.registerException(new IOException("Undefined string found: " + sline));
		}
		return sline;
	}

	/**
	 * Creates and registers an empty list on first access, so the table, warning and error getters
	 * never return null; they return the stored list itself, which later add calls keep appending
	 * to.
	 */
	private List<String> getList(String sname)
	{
		List<String> list = m_map.get(sname);
		if (list == null)
		{
			list = new ArrayList<String>();
			m_map.put(sname, list);
		}
		return list;
	}

	/**
	 * bisList chooses between overwriting one property and appending to the named list, where
	 * duplicate rows are kept.
	 */
	private void addString(String sstr, String sname, boolean bisList)
	{

		if (!bisList)
		{
			m_properties.setProperty(sname, sstr);
		}
		else
		{
			List<String> list = getList(sname);
			list.add(sstr);
		}
	}

	public String getResultArea()
	{
		return getArea(RESULT);
	}

	public String getAdminVersionNeededArea()
	{
		return getArea(ADMINVERSIONNEEDED);
	}

	public String getReasonsArea()
	{
		return getArea(REASONS);
	}

	public String getErrorArea()
	{
		return getArea(ERROR);
	}

	public String getColumnsArea()
	{
		return getArea(COLUMNS);
	}

	public String getServerTimeArea()
	{
		return getArea(SERVERTIME);
	}

	public String getTimeFormatArea()
	{
		return getArea(TIMEFORMAT);
	}

	public String getListsArea()
	{
		return getArea(LISTS);
	}

	public String getSelectedListArea()
	{
		return getArea(SELECTEDLIST);
	}

	public String getDateFormatArea()
	{
		return getArea(DATEFORMAT);
	}

	private String getArea(String sproperty)
	{
		String sstr = m_properties.getProperty(sproperty);
		// A directive that never arrived reads as the empty string rather than null.
		return sstr == null ? "" : sstr;
	}

	public List<String> getTableArea()
	{
		return getList(TABLESTART);
	}

	public List<String> getSchedulingWarnings()
	{
		return getList(WARNINGSSTART);
	}

	public List<String> getSchedulingErrors()
	{
		return getList(ERRORSSTART);
	}

	public String[] getNameListFormat()
	{
		// Reads m_map directly instead of through getList, so an absent or empty block gives null
		// rather than an empty array.
		List<String> list = m_map.get(NAMELISTFORMAT);
		if (list == null || list.size() == 0) { return null; }
		return list.toArray(new String[0]);
	}

	public String[] getNameCommonFormat()
	{
		List<String> list = m_map.get(NAMECOMMONFORMAT);
		if (list == null || list.size() == 0) { return null; }
		return list.toArray(new String[0]);
	}
}
