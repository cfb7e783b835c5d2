/*
 * Builds an Exam from header codes and column values. Columns are found by fixed header codes, and
 * the modality and procedure are looked up in the Registry by the codes in their columns. The id
 * and the duration are read through validateString, and the duration falls back when it does not
 * parse to a positive period. A missing column or an unknown code is passed to
 * Registry.registerException.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;
import com.hs.util.StringUtilities;

import java.util.List;

/**
 * Builds the <code>Exam</code> object from a <code>List</code> of columns.
 * 
 *
 */
public class ExamBuilder extends Builder {
	
	private static final String ID = "0EID";
	private static final String MODALITY = "0EDI";
	private static final String PROCEDURE = "0EPI";
	private static final String DURATION = "0ETI";
	
	public ModelObject buildFromHash(List<String> header, List<String> columns) {
		int idCol = header.indexOf(ID);
		int mdlCol = header.indexOf(MODALITY);
		int prcCol = header.indexOf(PROCEDURE);
		int duCol = header.indexOf(DURATION);
		
		if (idCol < 0) Registry.registerException("Column " + ID + " not found");
		if (mdlCol < 0) Registry.registerException("Column " + MODALITY + " not found");
		if (prcCol < 0) Registry.registerException("Column " + PROCEDURE + " not found");
		if (duCol < 0) Registry.registerException("Column " + DURATION + " not found");

		String mdlId = columns.get(mdlCol).toString();
		ModalityInterface md = (ModalityInterface) Registry.getInstance().get(Modality.class, mdlId);
		if (md == null) Registry.registerException("Unknown modality with code " + mdlId);
		
		String prcId = columns.get(prcCol).toString();
		Procedure pr = (Procedure) Registry.getInstance().get(Procedure.class, prcId);
		if (pr == null) Registry.registerException("Unknown procedure with code " + prcId);
		
		String id = validateString(columns, idCol, "");
		
		// "___NULL___" is the fallback text passed when the duration cell is missing or empty.
		int du = DateTimeUtilities.parsePeriod(validateString(columns, duCol, "___NULL___"));
		// A zero or negative period falls back to the procedure's duration, or to 30 when no
		// procedure was found; e.g. a blank cell with a 45-minute procedure gives 45.
		if (du <= 0) {
			du = (pr == null) ? 30 : pr.getProcedureDuration();
		}
		
		return new Exam(StringUtilities.cut(id, 64), md, pr, du);
	}

}
