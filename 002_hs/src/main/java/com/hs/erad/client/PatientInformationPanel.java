/*
 * Shows one patient's identifying fields as labelled text fields laid out by a PropertiesLayout.
 * setPatient fills every field from the patient, and a null patient clears them all and drops the
 * stored reference. setBackground recolours the children as well as the panel.
 */
package com.hs.erad.client;

import com.hs.erad.model.Patient;
import com.hs.swingx.JLabeledTextField;
import com.hs.swingx.PropertiesLayout;
import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

import java.awt.Color;

import javax.swing.JPanel;

public class PatientInformationPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	JLabeledTextField name = new JLabeledTextField("Name:");
	JLabeledTextField dob = new JLabeledTextField("DoB:");
	JLabeledTextField gender = new JLabeledTextField("Sex:");
	JLabeledTextField ssn = new JLabeledTextField("SSN:");
	JLabeledTextField patientID = new JLabeledTextField("Patient ID:");
	Patient patient;

	public PatientInformationPanel() {
		initGUI();
	}

	protected void initGUI() {
		setLayout(new PropertiesLayout(2));

		add(patientID);
		add(name);
		add(gender);
		add(dob);
		add(ssn);
	}

	protected void clear() {
		patient = null;
		patientID.setValue(null);
		name.setValue(null);
		gender.setValue(null);
		dob.setValue(null);
		ssn.setValue(null);
	}

	public void setPatient(Patient p) {
		if (p == null) {
			clear();
			return;
		}
		patient = p;
		// The Patient ID field is filled from the accession number.
		patientID.setValue(patient.getAccessionNumber());
		name.setValue(PatientNameFormatter.formatLong(patient.getPatientName()));
		gender.setValue(patient.getPatientGender());
		ssn.setValue(patient.getPatientSSN());
		// A stored time of 0 is shown as an empty field instead of being formatted as a date.
		dob.setValue(patient.getPatientDateOfBirth().getTime() == 0 ? "" : 
			DateTimeUtilities.formatHumanReadableDate(patient
				.getPatientDateOfBirth().getTime()));
	}

	public Patient getPatient() {
		return patient;
	}

	@Override
	public void setBackground(Color bg) {
		int count = getComponentCount();
		for (int i = 0; i < count; i++) {
			// Children are recoloured before the panel itself, so the text fields match the
			// panel's background.
			getComponent(i).setBackground(bg);
		}
		super.setBackground(bg);
	}
}
