package com.hs.erad.model;

import java.util.BitSet;

/**
 * Represents a Facility. A facility has a unique code, the description
 * and the operating days and hours. It also has a position in a list of facilities.
 * 
 *
 */
public class Facility implements ModelObject {
	
	private String m_sfacilityCode;
	private String m_sfacilityName;
	/**
	 * Operating hours are minutes from midnight; 0 to 1440 covers the whole day.
	 */
	private int m_ioperatingFrom;
	private int m_ioperatingTo;
	private BitSet m_workingDays;
	private int m_iposition;
	
	/**
	 * Constructs a new Facility object with the given code and name, operating from 0 to 1440 minutes
	 * 
	 * @param code unique code for the facility
	 * @param name description of the facility
	 */
	public Facility(String code, String name) {
		this(code, name, 0, 1440);
	}

	/**
	 * Constructs a new Facility object using the given parameters
	 * @param facilityCode unique code for the facility
	 * @param facilityName description of the facility
	 * @param operatingFrom start of facility operation in minutes
	 * @param operatingTo end of facility operation in minutes
	 */
	public Facility(String facilityCode, String facilityName, int operatingFrom, int operatingTo) {
		super();
		m_sfacilityCode = facilityCode;
		m_sfacilityName = facilityName;
		m_ioperatingFrom = operatingFrom;
		m_ioperatingTo = operatingTo;
		m_workingDays = new BitSet(7);
		// Sets bits 0 through 5. The end index is exclusive, so day 6 starts unset.
		m_workingDays.set(0, 6);
	}

	public String getID() {
		return getFacilityCode();
	}
	
	/**
	 * Gets the facility code for this Facility
	 * 
	 * @return the unique facility code
	 */
	public String getFacilityCode() {
		return m_sfacilityCode;
	}
	
	/**
	 * Gets a description this Facility
	 * 
	 * @return the full description of the facility
	 */
	public String getFacilityName() {
		return m_sfacilityName;
	}
	
	/**
	 * Returns whether this facility operates during that day
	 * 
	 * @param idayIndex ordinal of day in the week
	 * @return whether this facility operates on this day
	 */
	public boolean isWorkingDay(int idayIndex) {
		// length() is one past the highest set bit, so indexes above it return false, just as get
		// would.
		if (idayIndex >= 0 && idayIndex < m_workingDays.length()) {
			return m_workingDays.get(idayIndex);
		}
		return false;
	}
	
	/**
	 * Sets the days when this facility operates
	 * 
	 * @param workingDays some set bits of total bits corresponding to the working days of the week
	 */
	public void setWorkingDays(BitSet workingDays) {
		// Keeps the given BitSet itself, so later changes to it apply to this facility.
		m_workingDays = workingDays;
	}
	
	/**
	 * Gets the start of operation in minutes.
	 * 
	 * @return operating from in minutes
	 */
	public int getOperatingFrom() {
		return m_ioperatingFrom;
	}
	
	/**
	 * Gets the end of operation in minutes.
	 * 
	 * @return operating to in minutes
	 */
	public int getOperatingTo() {
		return m_ioperatingTo;
	}
	
	
	@Override
	public int hashCode() {
		// Identity is the facility code alone, and the code must be non-null. A hash of 0 is
		// recomputed on each call.
		if (hashCode == 0) {
			hashCode = m_sfacilityCode.hashCode();
		}
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Facility other = (Facility) obj;
		// Name, hours, days and position take no part in equality.
		return m_sfacilityCode.equals(other.m_sfacilityCode);
	}

	private volatile int hashCode = 0;

	@Override
	public String toString() {
		return m_sfacilityName;
	}
	
	/**
	 * Returns the relative number of this facility in a facilities list.
	 * 
	 * @return consequtive sequence starting from 0
	 */
	public int getPosition() {
		return m_iposition;
	}
	
	/**
	 * Sets the position of this facility in a list of facilities.
	 * 
	 * @param idx initital index value
	 */
	public void setPosition(int idx) {
		m_iposition = idx;
	}
	
}
