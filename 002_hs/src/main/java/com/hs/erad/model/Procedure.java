package com.hs.erad.model;

/**A procedure with its codes and typical duration.
 */
public class Procedure implements ModelObject {

	/**
	 * Identity rests on the procedure ID alone, and it must be non-null for hashCode and equals.
	 */
	private String m_sprocedureID;
	private String m_sprocedureName;
	private String m_sICD9;
	private String m_CPT4;
	/**
	 * Duration in minutes; ProcedureBuilder uses 30 when none is configured.
	 */
	private int m_iduration; // minutes

	private boolean m_bblock;

	/**
	 * Zero means "not yet computed", so an ID whose hash is zero is rehashed on every call.
	 */
	private volatile int hashCode = 0;

	/**
	 * @param procedureID String with the unique procedure ID
	 * @param procedureName String with procedure name
	 * @param ICD9 String with ICD9 code
	 * @param CPT4 String with CPT4 code
	 * @param minutes int with minutes to be typically scheduled for this procedure
	 */
	public Procedure(
		final String procedureID,
		final String procedureName,
		final String ICD9,
		final String CPT4,
		final int minutes) {

		m_sprocedureID = procedureID;
		m_sprocedureName = procedureName;
		m_sICD9 = ICD9;
		m_CPT4 = CPT4;
		m_iduration = minutes;
		// New procedures are never blockable until setMayBeBlocked(true) is called.
		m_bblock = false;
	}

	/**Indicate if the procedure may be scheduled via block scheduling.
	 * @param setMayBeBlocked a boolean
	 */
	public void setMayBeBlocked(boolean setMayBeBlocked) {

		m_bblock = setMayBeBlocked;
	}

	/**Return true if this procedure may be blocked, otherwise false.
	 *
	 * @return boolean
	 */
	public boolean mayBeBlocked() {

		return m_bblock;
	}

	/* (non-Javadoc)
	 * @see com.hs.erad.model.ModelObject#getID()
	 */
	@Override
	public String getID() {

		return getProcedureID();
	}

	/**
	 * @return String with CPT4 code for this procedure
	 */
	public String getCodeCPT4() {

		return m_CPT4;
	}

	/**
	 * @return String with ICD9 code for this procedure
	 */
	public String getCodeICD9() {

		return m_sICD9;
	}

	/**
	 * @return String with unique procedure ID of this procedure
	 */
	public String getProcedureID() {

		return m_sprocedureID;
	}

	/**
	 * @return String with procedure name of this procedure
	 */
	public String getProcedurerName() {

		return m_sprocedureName;
	}

	public int getProcedureDuration() {

		return m_iduration;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		// Caching is only valid because the ID is never reassigned after construction.
		if (hashCode == 0)
		hashCode = m_sprocedureID.hashCode();
		return hashCode;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Procedure other = (Procedure) obj;
		// Name, codes, duration and blocking flag are ignored, so two procedures with the same ID
		// are equal.
		return m_sprocedureID.equals(other.m_sprocedureID);
	}

	/**
	 * @return String with procedure name of this procedure
	 */
	@Override
	public String toString() {

		return m_sprocedureName;
	}

}
