package com.hs.erad.model;

/**
 * Represent the relationship between the modality and the procedure.
 * 
 *
 */
public class Exam implements ModelObject {
	
	private String m_examCode;
	private ModalityInterface m_modality;
	private Procedure m_procedure;
	private int m_iduration;
	
	/**
	 * Constructs a new Exam object.
	 * 
	 * @param examCode unique code representing the exam
	 * @param modality the modality of the exam
	 * @param procedure the procedure of the exam
	 * @param duration length of examination in minutes
	 */
	public Exam(String examCode, ModalityInterface modality,
			Procedure procedure, int duration) {
		super();
		m_examCode = examCode;
		m_modality = modality;
		m_procedure = procedure;
		m_iduration = duration;
	}
	
	/**
	 * Returns the duration of this examination in minutes
	 * 
	 * @return period in minutes
	 */
	public int getDuration() {
		return m_iduration;
	}

	/**
	 * Gets the facility that this exam is conducted in
	 * @return Facility where exam is conducted
	 */
	public Facility getFacility() {
		// Without a modality there is no facility.
		if (m_modality != null) {
			return m_modality.getFacility();
		}
		return null;
	}


	/**
	 * Returns the modality that this exam applies on
	 * 
	 * @return the modality
	 */
	public ModalityInterface getModality() {
		return m_modality;
	}

	/**
	 * Gets the procedure for this exam
	 * 
	 * @return the medical procedure
	 */
	public Procedure getProcedure() {
		return m_procedure;
	}

	/**
	 * Gets the unique code representing this exam
	 * 
	 * @return a unique string representation of this exam
	 */
	public String getExamCode() {
		return m_examCode;
	}

	public String getID() {
		return getExamCode();
	}

	/**
	 * Cached on first call; a computed hash of 0 is simply recomputed each time.
	 */
	private volatile int hashCode = 0;

	/**
	 * Uses the same three fields as equals, so equal exams hash alike.
	 */
	public int hashCode() {
		if (hashCode == 0) {
			int result = 1;
			result = 3
					* result
					+ (m_examCode == null ? 0 : m_examCode.hashCode());
			result = 3 * result
					+ (m_modality == null ? 0 : m_modality.hashCode());
			result = 3 * result
					+ (m_procedure == null ? 0 : m_procedure.hashCode());
			hashCode = result;
		}
		return hashCode;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Exam other = (Exam) obj;
		if (m_examCode == null) {
			if (other.m_examCode != null)
				return false;
		} else if (!m_examCode.equals(other.m_examCode))
			return false;
		if (m_modality == null) {
			if (other.m_modality != null)
				return false;
		} else if (!m_modality.equals(other.m_modality))
			return false;
		if (m_procedure == null) {
			if (other.m_procedure != null)
				return false;
		} else if (!m_procedure.equals(other.m_procedure))
			return false;
		return true;
	}

	/**
	 * Determines if this exam is for a specific ModalityInterface and procedure
	 * 
	 * @param modality modality for equality check
	 * @param procedure procedure for equality check
	 * @return whether this <code>Exam</code> has corresponding modality and procedure fields as the given parameters
	 */
	public boolean equalsFor(ModalityInterface modality, Procedure procedure) {
		// Unlike equals, the exam code is ignored. A null field matches only a null argument.
		if (m_modality == null) {
			if (modality != null)
				return false;
		} else if (!m_modality.equals(modality))
			return false;
		if (m_procedure == null) {
			if (procedure != null)
				return false;
		} else if (!m_procedure.equals(procedure))
			return false;
		return true;
	}

	/**
	 * Determines if this exam is for a specific ModalityInterface and procedure
	 * 
	 * @param modality unique identification for equality check
	 * @param procedure unique identification for equality check
	 * @return whether codes of procedures and modalities of this exam are equal to the given parameters
	 */
	public boolean equalsFor(String modality, String procedure) {
		// Compares by ID. A null modality or procedure matches only a null string.
		if (m_modality == null) {
			if (modality != null)
				return false;
		} else if (!m_modality.getID().equals(modality))
			return false;
		if (m_procedure == null) {
			if (procedure != null)
				return false;
		} else if (!m_procedure.getID().equals(procedure))
			return false;
		return true;
	}

	public String toString() {
		return m_modality == null ? "NULL" : m_modality.toString();
	}

	/**
	 * Sets the modality associated with this exam
	 * 
	 * @param modality
	 */
	public void setModality(ModalityInterface modality) {
		m_modality = modality;
	}
}
