package com.hs.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtilities {
	private static final String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String NULL_STRING = "___NULL___";
	public static final String NL = System.getProperty("line.separator");

	public static String replaceTabsAndNewLines(String s) {
		// Turns the two-character sequences backslash-t and backslash-n into a real tab and
		// newline.
		return s.replace("\\t", "\t").replace("\\n", "\n");
	}

	// each digit d of s sets bit (d - 1)
	public static BitSet extractBits(String s, int mx) {
		// mx is only a size hint. "13" sets bits 0 and 2; a '0' or a non-digit throws.
		BitSet bs = new BitSet(mx);

		for (int i = 0; i < s.length(); i++) {
			int b = Integer.valueOf(s.substring(i, i + 1));
			bs.set(b - 1);
		}
		return bs;
	}

	/**
	 * Explode string into list
	 *
	 * @param str the string
	 *
	 * @param on_empty the value to use if empty
	 *
	 * @param by a token to explode by
	 *
	 * @return the list
	 */
	public static List<String> explode(String str, String on_empty, String by) {
		return explode(str, on_empty, by, true, true);
	}

	/**
	 * Explode string into list
	 *
	 * @param str the string
	 *
	 * @param on_empty the value to use if empty
	 *
	 * @param by a token to explode by
	 *
	 * @param left_on_empty use on_empty for empty fields before a by
	 *
	 * @param right_on_empty store an extra on_empty at the end if str ends with by
	 *
	 * @return the list
	 */
	public static List<String> explode(String str, String on_empty, String by, boolean left_on_empty,
			boolean right_on_empty) {
		StringTokenizer t = new StringTokenizer(str, by, true);
		List<String> v = new ArrayList<String>();

		String tok;
		// Starting as by makes a leading delimiter yield on_empty. "a^^b^" gives [a, "", b, ""],
		// and "" gives [on_empty].
		String lasttok = by;

		while (t.hasMoreTokens()) {
			tok = t.nextToken();

			if (tok.equals(by)) {
				if (lasttok.equals(by) && left_on_empty)
					v.add(on_empty);
			} else
				v.add(tok);

			lasttok = tok;
		}

		if (lasttok.equals(by) && right_on_empty)
			v.add(on_empty);

		return v;
	}
	
	public static List<String> explode(String str, String by) {
		// Drops empty fields: "a^^b^" gives [a, b], and "" gives [].
		return(explode(str, "", by, false, false));
	}

	public static String join(List<String> info, String NL) {
		// no info -> empty
		if (info == null || info.size() == 0)
		{
			return "";
		}

		StringBuffer sb = new StringBuffer();

		for (Iterator<String> it = info.iterator(); it.hasNext();) {
			sb.append(it.next());

			if (it.hasNext())
				sb.append(NL);
		}

		return sb.toString();
	}
	
	public static String join(List<String> info) {
		return join(info, NL);
	}

	public static String cut(String s, int max_size) {
		if (s.length() > max_size)
			return s.substring(0, max_size);
		else
			return s;
	}

	public static boolean isNull(String s) {

		// The "___NULL___" marker is treated the same as null.
		return (s == null || (NULL_STRING.equals(s)));
	}

	private static int createInteger(int min, int max) {
		// Result lies in [min, max], both ends included.
		return min + (int) Math.round(((max - min) * Math.random()));
	}

	public static String formatNumber1_4(int n, int d)
	{
		String s=String.valueOf(n);
		
		// Longer numbers are returned unchanged; 42 with d=4 gives "0042".
		if (s.length()>=d) return s;
		
		StringBuffer sb=new StringBuffer(d);
		
		// add 0s from front
		for(int i = 0, l=d - s.length();i<l;i++) {
			sb.append("0");
		}
		// the main thing
		sb.append(s);
		
		return sb.toString();
	}

	public static String format1_4(String s, int d, String z) {

		if (s.length() >= d)
			return s;

		StringBuffer sb = new StringBuffer(d);

		// add z's from front
		for (int i = 0, l = d - s.length(); i < l; i++) {
			// z is repeated d minus length times, so a longer z overshoots d; ("7",3,"0") gives
			// "007".
			sb.append(z);
		}
		// the main thing
		sb.append(s);

		return sb.toString();
	}

	// creates nl random letters followed by a random number in [min, max] zero-padded to nd digits
	public static String createID(int nl, int min, int max, int nd)
	{
		StringBuffer id=new StringBuffer();
		
		int l=symbols.length();
		
		for(int i=0;i<nl;i++)
		{
			id.append(symbols.charAt((int)Math.round((l-1)* Math.random() )));
		}
		int n=createInteger(min,max);
		if(nd <= 0) return id.toString();
		
		if (nl <= 0) return format1_4(String.valueOf(n), nd,"0");
		
		// nl=2, min=max=5, nd=3 gives two letters then "005".
		return id.toString() + format1_4(String.valueOf(n), nd, "0");
	}
}
