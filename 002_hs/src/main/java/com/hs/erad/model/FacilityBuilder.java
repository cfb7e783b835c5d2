/*
 * Builds a Facility from header codes and column values: code, name, operating start and end in
 * minutes, and working days. Start and end default to 0 and 1440, covering the whole day, when
 * their columns are absent or parse to -1. Each built facility gets the next value of a class-wide
 * counter as its position.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.util.List;

/**
 * Builds the Facility object from a line of tab separated values.
 * 
 *
 */
public class FacilityBuilder extends Builder {
	
	private static final String ID = "0FID";
	private static final String NAME = "0FNA";
	private static final String OPERATINGFROM = "0FOF";
	private static final String OPERATINGTO = "0FOT";
	private static final String OPERATINGDAYS = "0FOD";
	
	/**
	 * This counter is shared by all instances and is only ever incremented, so positions follow
	 * build order across the whole run.
	 */
	private static int position = 0;
	
	public ModelObject buildFromHash(List<String> header, List<String> columns) {
		int nameCol = header.indexOf(NAME);
		int idCol = header.indexOf(ID);
		int fromCol = header.indexOf(OPERATINGFROM);
		int toCol = header.indexOf(OPERATINGTO);
		int opDaysCol = header.indexOf(OPERATINGDAYS);
		int from = 0;
		int to = 1440;
		
		if (nameCol < 0) Registry.registerException("Column " + NAME + " not found");
		if (idCol < 0) Registry.registerException("Column " + ID + " not found");
		
		String id = validateString(columns, idCol, "");
		
		String name = validateString(columns, nameCol, "");
				
		String opDays = validateString(columns, opDaysCol, "");

		if (fromCol >= 0) {
			String val = validateString(columns, fromCol, "___NULL___");
			int prs = DateTimeUtilities.parsePeriod(val);
			// Only -1 is replaced by the default; any other parsed value, including other
			// negatives, is kept.
			from = prs == -1 ? 0 : prs;
		}
		
		if (toCol >= 0) {
			String val = validateString(columns, toCol, "___NULL___");
			int prs = DateTimeUtilities.parsePeriod(val);
			to = prs == -1 ? 1440 : prs;
		}
		
		Facility f = new Facility(StringUtilities.cut(id, 64), 
				StringUtilities.cut(name, 64),
				from,
				to);
		
		f.setPosition(position++);
		// Working days are taken as 7 bits extracted from the days cell, which is an empty string
		// when that cell is missing.
		f.setWorkingDays(StringUtilities.extractBits(opDays, 7));
		
		return f;
	}

}
