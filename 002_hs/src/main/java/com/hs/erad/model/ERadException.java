/*
 * Checked exception that carries a timestamp with its message or cause; the one-argument
 * constructors stamp the current time.
 */
package com.hs.erad.model;

import java.util.Date;

public class ERadException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private Date m_date;
	
	public ERadException(Date date, String message) {
		super(message);
		// The date is copied, so later changes to the caller's Date do not alter it; a null date
		// throws NullPointerException.
		m_date = new Date(date.getTime());
	}
	
	public ERadException(Date date, Throwable cause) {
		super(cause);
		m_date = new Date(date.getTime());
	}
	
	public ERadException(String message) {
		this(new Date(), message);
	}
	
	public ERadException(Throwable cause) {
		this(new Date(), cause);
	}
	
	public Date getDate() {
		return m_date;
	}
	
}
