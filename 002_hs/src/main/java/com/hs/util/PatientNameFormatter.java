/*
 * Converts between caret-delimited patient name strings and display text: parseName splits a
 * string into the components of a PatientName, and formatLong and formatShort render the array
 * from PatientName.toArray() through one of two static format tables. displayNameByFormat reads
 * each table as five (index, suffix) pairs, and the setters replace a table for every later call.
 */
package com.hs.util;

import com.hs.erad.model.PatientName;

import java.util.List;

public class PatientNameFormatter {
	private static final String DELIMITER = "^";

	private static final String EMPTY = "";

	private static String[] SHORTFORMAT = { "$0", ",", "$1", EMPTY, "$2", EMPTY, EMPTY, EMPTY, "$4", "." };

	private static String[] LONGFORMAT = { "$3", ".", "$1", EMPTY, "$2", ".", "$0", EMPTY, "$4", "." };

	public static PatientName parseName(String name) {
		if (StringUtilities.isNull(name)) return new PatientName();

		// Empty fields are kept as empty strings, so "^^^^" yields five empty components.
		List<String> lp = StringUtilities.explode(name, EMPTY, DELIMITER);
		return new PatientName(lp);
	}

	public static String format(String pattern, List<String> v) {
		return String.format(pattern, v.toArray());
	}

	// nameFormat holds 5 pairs of ("$<index into name>", suffix)
	public static String displayNameByFormat(String[] name, String[] nameFormat)
	{
		String res = EMPTY;
		// Empty components are skipped, so {"Adams","John","","",""} with SHORTFORMAT yields
		// "Adams, John".
		for (int j = 0; j < 5; j++) {
			String pat = nameFormat[j * 2];
			String ch = nameFormat[j * 2 + 1];

			if (pat.length() > 0 && pat.startsWith("$")) {
				// A non-numeric index, or one past the end of the array, throws, and that pair is
				// skipped.
				try {
					int i = Integer.parseInt(pat.substring(1));
					if (name[i].length() > 0) {
						res += name[i];
						if (ch.length() > 0 && !res.endsWith(ch)) res += ch;
						res += " ";
					}
				} catch (Throwable t) {}
			}
		}
		return res.trim();

	}

	public static PatientName testParse(String s) {
		PatientName p = parseName(s);
		System.out.println(s);
		System.out.println(p);
		return p;
	}

	public static String formatLong(PatientName name) {
		return displayNameByFormat(name.toArray(), LONGFORMAT);
	}

	public static String formatShort(PatientName name) {
		return displayNameByFormat(name.toArray(), SHORTFORMAT);
	}

	public static String testFormat(PatientName name) {
		String s = formatLong(name);
		System.out.println(s);
		s = formatShort(name);
		System.out.println(s);
		System.out.println();
		return s;
	}

	public static void main(String[] args) {
		testFormat(testParse("Adams^John Robert Quincy^^^Ph.D"));
		testFormat(testParse("Petrenko^Ivan^K^Mr^M.Sc"));
		testFormat(testParse("^^^^"));		
		testFormat(testParse("Anonimous^^^^"));		
	}

	/**
	 * A table needs at least ten entries, because indices 0 to 9 are read outside the try.
	 */
	public static void setLongFormat(String[] format) {
		LONGFORMAT = format;
	}

	public static void setShortFormat(String[] format) {
		SHORTFORMAT = format;
	}

}
