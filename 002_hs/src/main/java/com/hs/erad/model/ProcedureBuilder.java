/*
 * Builds a Procedure from one table row by finding each column code in the header list and reading
 * the matching cell. Name and ID are treated as required, and their absence is reported to the
 * Registry, but the procedure is still built. The duration falls back to a default, and the result
 * is returned without being stored in the Registry.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.util.List;

/**Procedure Builder. Builds Procedures from simple Tables.
 */
public class ProcedureBuilder extends Builder {

	private static final String ID = "0HID";
	private static final String NAME = "0HNA";
	private static final String CPT4 = "0HCP";
	private static final String ICD9 = "0HIC";
	private static final String DURATION = "0HTI";
	private static final String BLOCKING = "0HBL";
	/**
	 * Constructor
	 */
	public ProcedureBuilder() {

		super();

	}

	@Override
	public ModelObject buildFromHash(final List<String> columnsToRead, final List<String> lineInList) {

		final int iName = columnsToRead.indexOf(NAME);
		final int iID = columnsToRead.indexOf(ID);
		final int iCPT4 = columnsToRead.indexOf(CPT4);
		final int iICD9 = columnsToRead.indexOf(ICD9);
		final int iDuration = columnsToRead.indexOf(DURATION);
		final int iBlocking = columnsToRead.indexOf(BLOCKING);

		if (iName<0) Registry.registerException("Column " +NAME+ " not found");
		if (iID<0) Registry.registerException("Column " +ID+ " not found");

		//strings
		final String sProcedureID = validateString(lineInList, iID, "");
		final String sProcedureName = validateString(lineInList, iName, "");
		final String sICD9 = validateString(lineInList, iICD9, "");
		final String sCPT4 = validateString(lineInList, iCPT4, "");
		// The blocking cell is read with "no" as its fallback text and then converted by yesno,
		// whose own fallback is false.
		final boolean bBlocking = yesno(validateString(lineInList, iBlocking, "no"), false);
		final String sPeriod = validateString(lineInList, iDuration, "___NULL___");
		//int
		int iPeriod = DateTimeUtilities.parsePeriod(sPeriod);

		// When parsePeriod gives -1, the duration becomes 30. Procedure stores the duration in
		// minutes.
		if(iPeriod == -1) iPeriod=30; // 30 minutes if not configured

		final Procedure theProcedure = new Procedure(StringUtilities.cut(sProcedureID,64), StringUtilities.cut(sProcedureName,64), sICD9, sCPT4, iPeriod);

		theProcedure.setMayBeBlocked(bBlocking);

		return theProcedure;
	}

}
