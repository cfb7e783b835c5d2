/*
 * Represents one order linking a patient to an exam, with scheduled and actual start/end times in
 * milliseconds, a status, a note, an accession number and a block flag. Duration depends on state:
 * a block always uses its scheduled span, an ORDERED order uses the exam's duration plus a minute
 * modifier, and any other order uses scheduled end minus start. Modality, procedure and facility
 * are read through the exam and come back null when there is none. Equality and hashing use only
 * the order ID.
 */
package com.hs.erad.model;

import com.hs.util.DateTimeUtilities;
import com.hs.util.PatientNameFormatter;

public class Order implements ModelObject{

	private Exam m_exam;
	private final Patient m_patient;
	private String m_accessionNumber;
	private long m_lscheduledStartTime;
	private long m_lscheduledEndTime;
	private long m_lfactStartTime;
	private long m_lfactEndTime;
	private OrderStatus m_status;
	private final long m_llastModified;
	private final String m_sID;
	private String m_snote;
	private boolean m_bblock;
	/**
	 * Extra minutes added to the exam's own duration, fixed at construction.
	 */
	private final int m_iexamTimeModifier;
	
	 public boolean isBlock() {
		return m_bblock;
	}

	public void	setBlock( boolean block ) {
		m_bblock = block;
	}

	public Order( String orderID, OrderStatus status, Exam exam, 
			 Patient patient, long startTime, 
			 long endTime, long lastModified, int examTimeModifier ){
		 m_sID = orderID;
		 m_exam = exam;
		 m_patient = patient;
		 m_lscheduledStartTime = startTime;
		 m_lscheduledEndTime = endTime;
		 m_llastModified = lastModified;
		 m_status = status;
		 m_iexamTimeModifier = examTimeModifier;
	 }
	  
	 public long getDefaultDuration() {
		 // Blocks take their scheduled span. Others convert minutes to milliseconds: exam 20 plus
		 // modifier 5 gives 25 * 60000 = 1500000. With no exam the result is 0.
		 if(isBlock())
			 return getScheduledDuration();
			 if (m_exam != null)
		 return (m_exam.getDuration() + m_iexamTimeModifier) * 60000;
		 else
		 return 0;
	 }

	public int getDurationMinutes(){
		// Truncates toward zero: 90000 ms gives 1 minute.
		return (int)(getDuration()/60000);
	}
	
	public long getDuration(){
		// Only status ORDERED counts as unscheduled, so only that status falls back to the default
		// duration.
		if( isUnscheduled() ){
			return getDefaultDuration();
		}
		return getScheduledDuration();
	}
	
	public long getScheduledDuration() {
		return m_lscheduledEndTime - m_lscheduledStartTime;
	}

	public long getFactDuration() {
		return m_lfactEndTime - m_lfactStartTime;
	}
	
	public String getExamID(){
		if (m_exam != null) return m_exam.getID();
		return "";
	}
	
	public Procedure getProcedure(){
		if (m_exam != null) return m_exam.getProcedure();
		return null;
	}
	
	public ModalityInterface getModality(){
		if (m_exam != null) return m_exam.getModality();
		return null;
	}
	
	public void setModality( ModalityInterface modality ){
		// Changes the Exam object itself, so every order holding the same Exam instance sees the
		// new modality; with no exam the call does nothing.
		if (m_exam != null) m_exam.setModality(modality);
	}
	
	public Facility getFacility(){
		ModalityInterface modality = getModality();
		if( modality != null ){
			return modality.getFacility();
		}
		return null;
	}
	
	public Patient getPatient(){
		return m_patient;
	}

	public String toString(){
		return m_status + ":" + DateTimeUtilities.formatHumanReadableDateTime(m_lscheduledStartTime)  + " " + m_patient + " " + m_exam;
	}
	
	public String toFormattedString(){
		
		// Blocks show their note as the title when it is non-empty, otherwise "Block", plus start
		// and end times; other orders show patient and procedure details. Both branches return
		// HTML text.
		if( m_bblock ){
			String name = "Block";

			String note = getNote();
			if( note != null && note.length() > 0 ){
				name = note;
			}
			return "<html><b>" + name + "</b><br> "
				+ "Start time: " + " " + DateTimeUtilities.formatHumanReadableDateTime(m_lscheduledStartTime) + "<br>" + 
				  "End time: " + " " + DateTimeUtilities.formatHumanReadableDateTime(m_lscheduledEndTime) +
			"</html>";
		}
		
		return  "<html>" +
			"AccessNo: <b>" + getAccessionNumber() + "</b><br>" +
			"Order state: " + getStatus() + "<br>" + 
			"Patient ID: " + m_patient.getAccessionNumber() + "<br>" +
			"Patient: <b>" + PatientNameFormatter.formatLong( m_patient.getPatientName() ) + "</b><br>" + 
			"Patient SSN: " + " " + m_patient.getPatientSSN() + "<br>" + 
			"Procedure: " + " " + getProcedure() + "<br>" + 
			"Start time: " + " " + DateTimeUtilities.formatHumanReadableDateTime(m_lscheduledStartTime) + 
			"</html>";
	}
	
	public String getShortDescription (){
		return "" + m_lscheduledStartTime + " " + getModality();
	}
	
	public String getID(){
		return m_sID;
	}
	
	public void setScheduledStartTime(long time){
		m_lscheduledStartTime = time;
		// A start of -1 is stored but leaves the end alone. Otherwise, for a non-block order, the
		// end is recomputed from the default duration: start 1000 with a 1500000 ms default gives
		// end 1501000.
		if( time != -1 && m_exam != null ){
			m_lscheduledEndTime = m_lscheduledStartTime + getDefaultDuration();
		}
	}

	public void setScheduledEndTime(long time){
		m_lscheduledEndTime = time;
	}
	
	public OrderStatus getStatus(){
		return m_status;
	}
	
	public void setStatus(OrderStatus status){
		m_status = status;
	}
	
	public void changeExam( Exam exam ){
		m_exam = exam;
	}
	
	public long getFactEndTime() {
		return m_lfactEndTime;
	}

	public long getFactStartTime() {
		return m_lfactStartTime;
	}

	public long getLastModified() {
		return m_llastModified;
	}

	public long getScheduledEndTime() {
		return m_lscheduledEndTime;
	}

	public long getScheduledStartTime() {
		return m_lscheduledStartTime;
	}

	public boolean isUnscheduled() {
		// Compared by status code, so a separately built OrderStatus for -80 also matches.
		return m_status.equals( OrderStatus.ORDERED );
	}

	public boolean isUnschedulable(){
		// Codes compare numerically. Anything before CHECKEDIN (-30) is unschedulable, which among
		// the named codes means -80, -40 and -35.
		return m_status.getStatusCode().compareTo(OrderStatus.CHECKEDIN.getStatusCode()) < 0;
	}
	
	public String getNote() {
		return m_snote;
	}

	public void setNote(String note) {
		m_snote = note;
	}

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((m_sID == null)? 0 : m_sID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Order other = (Order) obj;
		if (m_sID == null) {
			if (other.m_sID != null)
				return false;
		} else if (!m_sID.equals(other.m_sID))
			return false;
		return true;
	}

	public String getAccessionNumber() {
		return m_accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		m_accessionNumber = accessionNumber;
	}

	public int getETMMinutes() {
		return m_iexamTimeModifier;
	}
}
