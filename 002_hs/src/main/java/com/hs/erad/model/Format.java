/*
 * Holds a name format string and a date format string, each replaceable through a setter; nothing
 * here interprets them, and Format is not a ModelObject.
 */
package com.hs.erad.model;

public class Format {
	
	private String m_nameFormat;
	private String m_dateFormat;
	
	public String getDateFormat() {
		return m_dateFormat;
	}
	
	public void setDateFormat(String dateFormat) {
		m_dateFormat = dateFormat;
	}
	
	public String getNameFormat() {
		return m_nameFormat;
	}
	
	public void setNameFormat(String nameFormat) {
		m_nameFormat = nameFormat;
	}

	public Format(String nameFormat, String dateFormat){
		m_nameFormat = nameFormat; 
		m_dateFormat = dateFormat;
	}
}
