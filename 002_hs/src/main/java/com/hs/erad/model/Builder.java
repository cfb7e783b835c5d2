package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.StringUtilities;

import java.util.List;

/**
 * Facilitates the building of objects corresponding to a string of tab separated values.
 * 
 *
 */
public abstract class Builder {
	
	/**
	 * Builds a model object corresponding to the given header and line of tab separated values
	 * and puts it into the registry under its class and ID.
	 * 
	 * @param headers list of strings containing the headers
	 * @param line the string of tab separated values
	 * @return a <code>ModelObject</code> corresponding to the line of values
	 */
	public ModelObject buildFromString(List<String> headers, String line) {
		// Columns are split on tabs, and the built object is registered under its concrete class
		// and its ID.
		ModelObject o = buildFromHash(headers, StringUtilities.explode(line, "\t"));
		Class<? extends ModelObject> cls = o.getClass();
		Registry.getInstance().put(cls, o.getID(), o);
		return o;
	}

	/**
	 * Builds a model object corresponding to a list of values.
	 * 
	 * @param header list of strings containing the headers
	 * @param columns list of column values
	 * @return the built <code>ModelObject</code>
	 */
	public abstract ModelObject buildFromHash(List<String> header, List<String> columns);

	/**
	 * Picks the value of the given column specified by the index or the default if the value is empty or
	 * if no values corresponds to such index in the given list of values.
	 * If the string value has tabs or newlines, replace with white spaces.
	 * Returns validated string.
	 * 
	 * @param columns list of strings of column values
	 * @param i the column index
	 * @param defaltVal default if value is empty
	 * @return validated string value
	 */
	protected static String validateString(List<String> columns, int i, String defaltVal) {
		// A negative index, as indexOf returns for a missing header, or one past the row's end
		// yields the default, so absent or short columns are tolerated.
		if (i >=0 && i < columns.size()) {
			String s = columns.get(i).toString();
			return StringUtilities.isNull(s) ? defaltVal : StringUtilities.replaceTabsAndNewLines(s);
		} else {
			return defaltVal;
		}
	}
	
	/**
	 * Validates a boolean value and returns the corresponding boolean value.
	 * 
	 * @param val a positive or negative indication ("y", "yes", "n" or "no")
	 * @param defaultVal default if value is invalid
	 * @return <code>true</code> or <code>false</code>
	 */
	protected static boolean yesno(String val, boolean defaultVal) {
		// Matching ignores case. Null or any other text yields the default.
		if ("y".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val)) {
			return true;
		} else if ("n".equalsIgnoreCase(val) || "no".equalsIgnoreCase(val)) {
			return false;
		}
		return defaultVal;
	}

}
