/*
 * Holds one modality: an ID, a display name, its owning facility, per-day operating windows in
 * minutes from midnight, a working-day bit set and a sort position. Identity, hashing and equality
 * rest on the ID alone. Two instances with the same ID are therefore interchangeable in sets and
 * maps, whatever their other fields hold.
 */
package com.hs.erad.model;

import java.util.BitSet;

public class Modality implements ModalityInterface{

	private final String m_smodalityID;
	private final String m_smodalityName;
	private final Facility m_facility;
	/**
	 * Seven entries, one per day, in minutes from midnight; the getters read index 0 for day 1.
	 */
	private final int[] m_ioperatingFrom;
	private final int[] m_ioperatingTo;
	private int m_iposition;
	private BitSet m_workingDays;
	private volatile int hashCode = 0;

	/**
	 * 
	 * @param modalityID
	 *            id
	 * @param modalityName
	 *            human readable name
	 * @param facility
	 *                Facility this modality belongs to
	 */
	public Modality(String modalityID, String modalityName, Facility facility ){
		// Every day defaults to the full window from 0 to 1440 minutes (24 * 60).
		this(modalityID, modalityName, facility, new int[]{0,0,0,0,0,0,0}, new int[]{24*60,24*60,24*60,24*60,24*60,24*60,24*60});
	}
	
	/**
	 * 
	 * @param modalityID
	 *            id
	 * @param modalityName
	 *            human readable name
	 * @param facility
	 *                Facility this modality belongs to
	 * @param operatingFrom
	 *            start of operation per day, in minutes
	 * @param operatingTo
	 *            end of operation per day, in minutes
	 */
	public Modality(String modalityID, String modalityName, Facility facility, int operatingFrom[],
			int operatingTo[]) {
		m_smodalityID = modalityID;
		m_smodalityName = modalityName;
		m_facility = facility;
		// The arrays are stored as passed, not copied, so later changes by the caller show up
		// here.
		m_ioperatingFrom = operatingFrom;
		m_ioperatingTo = operatingTo;
		m_workingDays = new BitSet(7);
		m_workingDays.set(0, 6);
	}

	public int getOperatingFrom(int day){
		// Day is one-based here: day 1 reads index 0, and day 0 or day 8 throws
		// ArrayIndexOutOfBoundsException.
		return m_ioperatingFrom[day -1];
	}
	
	public int getOperatingTo(int day){
		return m_ioperatingTo[day -1];
	}
	
	public String getModalityID() {
		return m_smodalityID;
	}

	public String getID(){
		return getModalityID();
	}
	
	public String getModalityName() {
		return m_smodalityName;
	}

	public boolean isWorkingDay(int day) {
		// Day is zero-based here. length() is one past the highest set bit, so a negative day or
		// one beyond that bit is reported as not working without calling get.
		if (day >= 0 && day < m_workingDays.length() ?
		m_workingDays.get(day) : false)
		return true;
		else
		return false;
		}
		
		public void setWorkingDays(BitSet days)
		{
		// Replaces the whole set and stores the caller's BitSet itself, not a copy.
		m_workingDays = days;
		}

	@Override
	public int hashCode() {
		// The ID's hash is cached on first use; an ID whose hash is zero is simply rehashed on
		// each call.
		if( hashCode == 0 )
			hashCode = m_smodalityID.hashCode();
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
		final Modality other = (Modality) obj;
		return m_smodalityID.equals( other.m_smodalityID );
	}

	@Override
	public String toString() {
		return m_smodalityName;
	}
	
	public Facility getFacility(){
		return m_facility;
	}

	public String getFacilityID() {
		// Returns an empty string rather than null when no facility is set.
		return m_facility == null ? "" : m_facility.getFacilityCode(); 
	}
	
	public int getPosition(){
		return m_iposition;
	}
	
	public void setPosition(int position){
		m_iposition = position;
	}
}
