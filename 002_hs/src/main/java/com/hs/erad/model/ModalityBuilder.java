/*
 * Turns one header/row pair of string columns into a Modality, resolving its facility through the
 * registry and filling seven daily operating windows. A row-wide default window comes from the
 * from/to columns; when those fail to parse, it falls back to the facility's hours. Days flagged
 * in the operating-days column may then override that default from per-day columns whose codes end
 * in the day number 1 to 7. Each built modality takes the next value of a static counter as its
 * position, so positions follow build order.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

public class ModalityBuilder extends Builder{

	private static final String ID = "0DID";
	private static final String NAME = "0DNA";
	private static final String FACILITYID = "0DFA";
	private static final String OPERATINGFROM = "0DOF"; 
	private static final String OPERATINGFROMPREFIX = "0DF";
	private static final String OPERATINGTO = "0DOT";
	private static final String OPERATINGTOPREFIX = "0DT";
	private static final String OPERATINGDAYS = "0DOD";
	
	/**
	 * Shared by all builder instances and never reset, so positions keep increasing across loads.
	 */
	private static int POSITION = 0;
	
	@Override
	public ModelObject buildFromHash(List<String> header, List<String> row) {
		int iName = header.indexOf( NAME );
		int iID = header.indexOf( ID );
		int iFacility = header.indexOf(FACILITYID);
		int iOperatingDays = header.indexOf(OPERATINGDAYS);
		
		if (iName < 0) Registry.registerException( "Column " + NAME + " not found" );
		if (iID < 0) Registry.registerException( "Column " + ID + " not found" );
		if (iFacility < 0) Registry.registerException( "Column " + FACILITYID + " not found" );
		
		String modalityId = validateString( row, iID, "" );
		String name = validateString( row, iName, "" );
		String operatingDays = validateString( row, iOperatingDays, "" );
		String facilityCode = StringUtilities.cut(validateString( row, iFacility, "" ), 64);
		
		Facility facility = (Facility)Registry.getInstance().get(Facility.class, facilityCode);
		if (facility == null) {
			Registry.registerException("Unknown facility with code "+facilityCode);
		}
		
		int iOperationFrom = header.indexOf(OPERATINGFROM);
		int iOperationTo = header.indexOf(OPERATINGTO);
		
		int defaultOperatingFrom = 0;
		// With the column absent the default stays 0. With the column present but unparsable (-1),
		// the facility's start is used, or 0 if no facility was found.
		if (iOperationFrom >= 0) {
			defaultOperatingFrom = DateTimeUtilities.parsePeriod(validateString(row, iOperationFrom, "___NULL___"));
			if (defaultOperatingFrom == -1) {
				defaultOperatingFrom = (facility == null ? 0 : facility.getOperatingFrom());
			}
		}
		int[] operatingFrom = new int[7];
		Arrays.fill(operatingFrom, defaultOperatingFrom);
		
		int defaultOperatingTo = 24 * 60;
		// Same fallback as the start time, with 1440 minutes (24 * 60) as the end of the day.
		if (iOperationTo >= 0) {
			defaultOperatingTo = DateTimeUtilities.parsePeriod(validateString(row, iOperationTo, "___NULL___"));
			if (defaultOperatingTo == -1) {
				defaultOperatingTo = (facility == null ? 24 * 60 : facility.getOperatingTo());
			}
		}
		int[] operatingTo = new int[7];
		Arrays.fill(operatingTo, defaultOperatingTo);
		// Bits 0 to 6 mark days, and bit n pairs with column suffix n + 1; for example, bit 2 set
		// reads the columns ending in 3.
		BitSet days = StringUtilities.extractBits(operatingDays, 7);
		for (int day = 0; day < 7; day++) {
			if (days.get(day) == true) {
				
				int iOpFrom = header.indexOf(OPERATINGFROMPREFIX + (day + 1));
				if (iOpFrom >= 0) {
					int from = DateTimeUtilities.parsePeriod(validateString(row, iOpFrom, "___NULL___"));
					// A per-day value that parses to -1 leaves the row default in place for that
					// day.
					if (from != -1) {
						operatingFrom[day] = from;
					}
				}
				
				int iOpTo = header.indexOf(OPERATINGTOPREFIX + (day + 1));
				if (iOpTo >= 0) {
					int to = DateTimeUtilities.parsePeriod(validateString(row, iOpTo, "___NULL___"));
					if (to != -1) {
						operatingTo[day] = to;
					}
				}

			}
		}
		
		// ID and name are each passed through StringUtilities.cut with a limit of 64.
		Modality modality = 
			new Modality(StringUtilities.cut( modalityId, 64),
					StringUtilities.cut( name, 64 ), facility, operatingFrom, operatingTo);
		modality.setPosition(POSITION++);
		System.out.println(name + " " + days);
		modality.setWorkingDays(days);
		return modality;
	}

}
