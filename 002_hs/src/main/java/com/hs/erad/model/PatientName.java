/*
 * Stores a name as five parts: family, given, middle, prefix and suffix. The parts are filled one
 * by one or by position from a list, and can be read back as a five-element array or list in that
 * same order. There are no setters, so the parts are fixed after construction, which lets toString
 * build its text once and cache it. Equality and hashing cover all five parts.
 */
package com.hs.erad.model;

import java.util.ArrayList;
import java.util.List;

/**The name of the patient. There might be several names, like given and family name.
 */
public class PatientName {

	private String m_sfamily, m_sgiven, m_smiddle, m_sprefix, m_ssuffix;

	private String m_stostring;

	public PatientName() {

		// Every part starts as an empty string rather than null, so parts the list constructor
		// does not fill stay empty.
		this("", "", "", "", "");

	}

	public PatientName(
		final String sfamily,
		final String sgiven,
		final String smiddle,
		final String sprefix,
		final String ssuffix) {

		m_sfamily = sfamily;
		m_sgiven = sgiven;
		m_smiddle = smiddle;
		m_sprefix = sprefix;
		m_ssuffix = ssuffix;

	}

	public PatientName(final List<String> components) {

		this();

		// A null or empty list leaves every part as the empty string.
		if (components != null) {

			// The cases fall through on purpose: a list of size n fills parts n-1 down to 0. For
			// example, three elements set middle, given and family and leave prefix and suffix
			// empty. More than five elements go to default, which falls into case 5, so only the
			// first five are used.
			switch (components.size()) {

				case 0 :
					return;
				default :
				case 5 :
					m_ssuffix = components.get(4);
				case 4 :
					m_sprefix = components.get(3);
				case 3 :
					m_smiddle = components.get(2);
				case 2 :
					m_sgiven = components.get(1);

				case 1 :
					m_sfamily = components.get(0);

			}

		}

	}

	public String getFamilyName() {

		return m_sfamily;

	}

	public String getGivenName() {

		return m_sgiven;

	}
	public String getMiddleName() {

		return m_smiddle;

	}
	public String getPrefix() {

		return m_sprefix;

	}

	public String getSuffix() {

		return m_ssuffix;

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_sfamily == null) ? 0 : m_sfamily.hashCode());
		result = prime * result + ((m_sgiven == null) ? 0 : m_sgiven.hashCode());
		result = prime * result + ((m_smiddle == null) ? 0 : m_smiddle.hashCode());
		result = prime * result + ((m_sprefix == null) ? 0 : m_sprefix.hashCode());
		result = prime * result + ((m_ssuffix == null) ? 0 : m_ssuffix.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PatientName other = (PatientName) obj;
		if (m_sfamily == null) {
			if (other.m_sfamily != null)
				return false;
		} else if (!m_sfamily.equals(other.m_sfamily))
			return false;
		if (m_sgiven == null) {
			if (other.m_sgiven != null)
				return false;
		} else if (!m_sgiven.equals(other.m_sgiven))
			return false;
		if (m_smiddle == null) {
			if (other.m_smiddle != null)
				return false;
		} else if (!m_smiddle.equals(other.m_smiddle))
			return false;
		if (m_sprefix == null) {
			if (other.m_sprefix != null)
				return false;
		} else if (!m_sprefix.equals(other.m_sprefix))
			return false;
		if (m_ssuffix == null) {
			if (other.m_ssuffix != null)
				return false;
		} else if (!m_ssuffix.equals(other.m_ssuffix))
			return false;
		return true;
	}
	public String[] toArray() {

		final String[] returnElement = new String [5];

		returnElement[0] = m_sfamily;
		returnElement[1] = m_sgiven;
		returnElement[2] = m_smiddle;
		returnElement[3] = m_sprefix;
		returnElement[4] = m_ssuffix;

		return returnElement;

	}

	/**
	 * The element order matches the list constructor, so new PatientName(name.toList()) gives a
	 * name equal to the original.
	 */
	public List<String> toList() {

		final List<String> returnElement = new ArrayList<String>();

		returnElement.add(m_sfamily);
		returnElement.add(m_sgiven);
		returnElement.add(m_smiddle);
		returnElement.add(m_sprefix);
		returnElement.add(m_ssuffix);

		return returnElement;

	}

	private boolean isDisplayable(final String sdisplayable) {

		// Parts that are null or empty are both left out of the display text.
		return (sdisplayable != null && sdisplayable.length() > 0);

	}

	@Override
	public String toString() {

		// The text is built on the first call and reused after that; the prefix is never part of
		// it. For example, family Smith, given Anna and middle B give "Smith, Anna B".
		if (m_stostring == null) {

			final StringBuffer returnBuffer = new StringBuffer();

			if (isDisplayable(m_sfamily))
				returnBuffer.append(m_sfamily + ", ");
			if (isDisplayable(m_sgiven))
				returnBuffer.append(m_sgiven);
			if (isDisplayable(m_smiddle))
				returnBuffer.append(" " + m_smiddle);
			if (isDisplayable(m_ssuffix))
				returnBuffer.append(" " + m_ssuffix);

			m_stostring = returnBuffer.toString();

		}

		return m_stostring;

	}

}
