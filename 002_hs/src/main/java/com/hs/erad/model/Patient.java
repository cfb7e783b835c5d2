/*
 * Holds one patient's ID, name, gender, SSN, date of birth and accession number, all read through
 * getters. Only the accession number can change after construction. Equality and hashing use just
 * the ID, SSN and name, so two patients that differ only in gender, birth date or accession number
 * are equal.
 */
package com.hs.erad.model;

import java.util.Date;

/**The patient object.
 */
public class Patient implements ModelObject {

	private Date m_dateOfBirth;
	private String m_sID;
	private String m_saccessionNumber;
	private PatientName m_patientName;
	private String m_sgender;
	private String m_sSSN;

	public Patient(
		final String sID,
		final PatientName patientName,
		final String sgender,
		final String sSSN,
		final Date dateOfBirth) {

		m_sID = sID;
		m_patientName = patientName;
		m_sgender = sgender;
		m_sSSN = sSSN;
		m_dateOfBirth = dateOfBirth;

	}

	public Date getPatientDateOfBirth() {

		return m_dateOfBirth;

	}

	public String getPatientGender() {

		return m_sgender;

	}

	public String getPatientID() {

		return m_sID;

	}

	/**Get the name of the patient<br>
	 * The name of the patient is split into its parts.
	 *
	 * @return patient
	 */
	public PatientName getPatientName() {

		return m_patientName;

	}

	public String getPatientSSN() {

		return m_sSSN;

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The same three fields as equals, in the same order, are folded in with the multiplier
		// 31. A null field adds 0, which keeps hashCode consistent with equals.
		result = prime * result + ((m_sID == null) ? 0 : m_sID.hashCode());
		result = prime * result + ((m_sSSN == null) ? 0 : m_sSSN.hashCode());
		result = prime * result + ((m_patientName == null) ? 0 : m_patientName.hashCode());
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
		final Patient other = (Patient) obj;
		// Two null IDs match, but a null ID never matches a non-null one. SSN and name are
		// compared the same null-safe way.
		if (m_sID == null) {
			if (other.m_sID != null)
				return false;
		} else if (!m_sID.equals(other.m_sID))
			return false;
		if (m_sSSN == null) {
			if (other.m_sSSN != null)
				return false;
		} else if (!m_sSSN.equals(other.m_sSSN))
			return false;
		if (m_patientName == null) {
			if (other.m_patientName != null)
				return false;
		} else if (!m_patientName.equals(other.m_patientName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The text is the formatted name alone, so the ID does not appear in it.
		return m_patientName.toString();
	}
	/**
	 * @see com.hs.erad.model.ModelObject#getID()
	 */
	@Override
	public String getID() {
		// Returns the patient ID, which is also the key PatientBuilder uses when it stores the
		// patient in the Registry.
		return this.getPatientID();
	}
	/**
	 * @return the m_saccessionNumber
	 */
	public String getAccessionNumber() {
		return m_saccessionNumber;
	}
	/**
	 * @param number the m_saccessionNumber to set
	 */
	public void setAccessionNumber(String number) {
		m_saccessionNumber = number;
	}
}
