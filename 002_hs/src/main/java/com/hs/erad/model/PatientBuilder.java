/*
 * Turns one row of tabular input into a Patient. Each column code is looked up in the header list
 * to find its position, and the matching cell of the row is read. Gender and date of birth are
 * normalised on the way. The finished patient is stored in the Registry under its ID before being
 * returned.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;
import com.hs.util.StringUtilities;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**Patient Builder, builds a Patient Object from a Hashmap or a string.
 */
public class PatientBuilder extends Builder {

	private final static String ID		= "0ZPI";
	private final static String ACCESSNO      = "0UPI";
	private final static String NAME	= "0NAM";
	private final static String DOB		= "0BDT";
	private final static String SEX		= "0SEX";
	private final static String SSN		= "0SSN";

	public PatientBuilder() {

		super();

	}

	/**
	 * Returns the gender if it is F, M or O, otherwise an empty string.
	 */
	private String validateGender(final String sgender) {

		// Only the exact upper-case codes F, M and O pass. Anything else, for example "f" or "X",
		// becomes an empty string.
		if (sgender.equals("F") || sgender.equals("M") || sgender.equals("O"))
			return sgender;
		return "";

	}

	@Override
	public ModelObject buildFromHash(final List<String> columnsToRead, final List<String> lineInList) {

		//indexes
		final int iPI = columnsToRead.indexOf(ID);
		final int iACCNO = columnsToRead.indexOf(ACCESSNO);
		final int iName = columnsToRead.indexOf(NAME);
		final int iSex = columnsToRead.indexOf(SEX);
		final int iSSN = columnsToRead.indexOf(SSN);
		final int iBorn = columnsToRead.indexOf(DOB);

		//strings
		final String spatientID = validateString(lineInList, iPI, "");
		final String saccessionNumber = validateString(lineInList, iACCNO, "");
		final PatientName patientName = PatientNameFormatter.parseName(validateString(lineInList, iName, "___NULL___"));

		// This epoch placeholder stays if parsing throws ParseException. The exception is handed
		// to the Registry instead of stopping the build.
		Date dateOfBirth = new Date(0);

		//################## parse date
		try {
			dateOfBirth = DateTimeUtilities.parseDate(validateString(lineInList, iBorn, "___NULL___"));
		} catch (ParseException e) {
			Registry.registerException(e);
		}
		//############### parse date

		final String sgender = validateGender(validateString(lineInList, iSex, ""));
		final String sSSN = validateString(lineInList, iSSN, "");
		final Patient patient = new Patient(StringUtilities.cut(spatientID, 64),patientName, sgender, sSSN, dateOfBirth);
		// The constructor takes no accession number, so it is set here afterwards.
		patient.setAccessionNumber(saccessionNumber);

		Registry.getInstance().put(Patient.class, patient.getID(), patient);

		return patient;

	}

}
