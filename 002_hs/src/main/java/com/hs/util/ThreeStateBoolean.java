/*
 * Immutable three-way flag (true, partly or false) built from a value bit and a full bit. The
 * TRUE, PARTLY and FALSE constants are the states that nextState, nextBooleanState and and
 * recognise by identity.
 */
package com.hs.util;

/**
 * yes , no and in between
 * 
 */
public final class ThreeStateBoolean {
	private static final long serialVersionUID = -3665804199014368530L;

	public static final ThreeStateBoolean TRUE = new ThreeStateBoolean(true, true);
	public static final ThreeStateBoolean PARTLY = new ThreeStateBoolean(true, false);
	public static final ThreeStateBoolean FALSE = new ThreeStateBoolean(false, false);


	private final boolean m_bvalue;

	private final boolean m_bfull;

	public ThreeStateBoolean(boolean b, boolean bf) {
		m_bvalue = b;
		m_bfull = bf;
	}

	public static boolean parseBoolean(String bs) {
		return(toBoolean(bs));
	}

	private static boolean toBoolean(String name) {
		return ((name != null) && name.equalsIgnoreCase("true")) ? true : false;
	}

	public boolean booleanValue() {
		return m_bvalue;
	}

	/**
	 * Cycles TRUE to FALSE to PARTLY to TRUE; any instance built with the public constructor is
	 * not a constant and steps to TRUE.
	 */
	public ThreeStateBoolean nextState() {
		if(this == TRUE) return FALSE;
		if(this == FALSE) return PARTLY;
		
		return TRUE;
	}

	public ThreeStateBoolean nextBooleanState() {
		if(this == TRUE) return FALSE;
		return TRUE;
	}

	/**
	 * Only TRUE with TRUE or FALSE with FALSE keep their state; any mix, such as TRUE and FALSE,
	 * gives PARTLY.
	 */
	public ThreeStateBoolean and(ThreeStateBoolean b) {
		if(b == TRUE && this == TRUE) return TRUE;
		if(b == FALSE && this == FALSE) return FALSE;
		
		return PARTLY;
	}

	public static ThreeStateBoolean valueOf(boolean s) {
		return s ? TRUE : FALSE;
	}
	public String toString() {
		return m_bvalue ? (m_bfull?"true":"partly") : "false";
	}

	public int hashCode() { return m_bvalue ? 1231 : 1237; }

	/**
	 * Only the value bit is compared, so TRUE.equals(PARTLY) holds; hashCode uses the same bit.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ThreeStateBoolean)
			return m_bvalue == ((ThreeStateBoolean)obj).booleanValue();
		return false;
	}

}
