/*
 * Read view of a modality used by orders and comparators, plus a setter for the working-day set;
 * operating hours are asked for by day number.
 */
package com.hs.erad.model;

import java.util.BitSet;

public interface ModalityInterface extends ModelObject {

	public String getModalityName();
	
	public String getModalityID();
	
	public Facility getFacility();

	public String	getFacilityID();
	
	public int getPosition();
	
	public int getOperatingFrom(int day);
	
	public int getOperatingTo(int day);
	
	public boolean isWorkingDay(int day);
	
	public void setWorkingDays(BitSet days);
}
