/*
 * Builds an Order from one header/row pair of string columns, finding each column by its code in
 * the header. The injected PatientBuilder builds the patient from the same row. The exam is looked
 * up by ID when one is given and otherwise matched on modality and procedure. If that fails, a
 * procedure-only exam is used, or a modality-only exam for blocks. Times are parsed into
 * milliseconds, the status code into an OrderStatus, and the exam-time modifier into minutes.
 */
package com.hs.erad.model;

import com.hs.erad.client.Registry;
import com.hs.util.DateTimeUtilities;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderBuilder extends Builder{

	private static final String ORDERID = "0ZID";
	private static final String STARTDATETIME = "0ZSS";
	private static final String ENDDATETIME = "0ZSE";	
	private static final String STATUS = "0ZST";	
	private static final String NOTE = "0ZNO";
	private static final String VERSION = "0ZVE";
	private static final String MODALITY = "0EDI";
	private static final String PROCEDURE = "0EPI";
	private static final String BLOCK = "0ZBL";
	
	
	private static final String EXAMID = "0ZDP";
	
	private static final String ACCESSNO = "0ZAN"; //access number
	private static final String EXAMTIMEMODIFIER = "0ZTI";

	private final PatientBuilder m_patientBuilder;
	
	public OrderBuilder(PatientBuilder patientBuilder){
		m_patientBuilder = patientBuilder;
	}
	
	/**
	 * A modality equal to the marker string skips the scan. Otherwise all registered exams are
	 * scanned in the map's iteration order and the first equalsFor match wins; if none matches, a
	 * procedure-only exam is used.
	 */
	private Exam findExam(Map<Object, ModelObject> examsMap, String modality, String procedure ){

		if( "___NULL___".equals( modality ) ){
			return undefinedModalityExam( procedure );
		}
		
		for(Iterator<ModelObject> i = examsMap.values().iterator(); i.hasNext();){
			Exam exam = (Exam) i.next();
			if (exam.equalsFor(modality, procedure)){
				return exam;
			}
		}
		return undefinedModalityExam( procedure ); 	
	}
	
	/**
	 * Returns null when the procedure is not registered; otherwise returns an Exam with an empty
	 * ID, no modality and the procedure's own duration.
	 */
	private Exam undefinedModalityExam( String procedure ){
		Procedure proc = (Procedure)Registry.getInstance().get(Procedure.class, procedure);
		if( proc == null ){
			return null;
		}
		
		return new Exam("", null, proc, proc.getProcedureDuration());

	}
	
	/**
	 * Builds an Exam with the looked-up modality, no procedure and zero duration.
	 */
	private Exam blockingModalityExam( String modality ){
		
		ModalityInterface mod = (ModalityInterface)Registry.getInstance().get(Modality.class, modality );
		
		return new Exam( "", mod, null, 0);
		
	}
	
	private long parseTime( List<String> row, int index ){
		// Stays 0 when parsing fails, after the error message is passed to the registry.
		long time = 0;
		try {
			time = DateTimeUtilities.parseDateTime(validateString( row, index, "_" )).getTime();
		} catch (ParseException e) {
			Registry.registerException( e.getMessage() );
		}
		
		return time;
	}
	
	@Override
	public ModelObject buildFromHash(List<String> header, List<String> row) {
		int iOrderId = header.indexOf( ORDERID );
		int iBlock = header.indexOf( BLOCK );
		int iExam = header.indexOf( EXAMID );
		int iStarttime = header.indexOf( STARTDATETIME );
		int iEndtime = header.indexOf( ENDDATETIME );
		int iETM = header.indexOf( EXAMTIMEMODIFIER ); // modify time
		int iStatus = header.indexOf( STATUS );
		int iNote = header.indexOf( NOTE );
		int iversion = header.indexOf( VERSION );
		int iModalityId = header.indexOf(MODALITY);
		int iProcedureId = header.indexOf(PROCEDURE);
		int iAccessNumber = header.indexOf(ACCESSNO);

		if (iStatus < 0) Registry.registerException( "Column " + STATUS + " not found" );
		if ( iOrderId < 0) Registry.registerException( "Column " + ORDERID + " not found" );
		
		String orderId = validateString( row, iOrderId, "" );
		String exam = validateString( row, iExam, "" );
		String modality = validateString( row, iModalityId, "" );
		String procedure = validateString( row, iProcedureId, "" );
		String accessNumber = validateString( row, iAccessNumber, "" );
		// Any value starting with a lowercase y marks a block; the empty-string default gives
		// false.
		boolean block = validateString( row, iBlock, "").startsWith( "y" );
		Patient patient = (Patient)m_patientBuilder.buildFromHash(header, row);

		String sstatus;
		// The default -80 is the ORDERED code.
		sstatus = validateString( row, iStatus, "-80" );
		String note = validateString( row, iNote, "" );
		Exam ordExam = null;
		
		// An explicit exam ID takes precedence over matching by modality and procedure.
		if( "".equals( exam ) ){
			ordExam = findExam( Registry.getInstance().getAll(Exam.class), modality, procedure );
		} else {
			ordExam = (Exam)Registry.getInstance().get(Exam.class, exam);
		}
		
		// A block with no matching exam gets a modality-only exam; a non-block order without one
		// is reported to the registry.
		if( ordExam == null && block ){
			ordExam = blockingModalityExam( modality );
		} else if( ordExam == null && !block ){
			Registry.registerException( "Exam : ID[" + exam + "], modality[" + modality + "]  procedure[" + procedure + "] not found" );
		}

		
		long lscheduledStartTime = parseTime( row, iStarttime);
		long lscheduledEndTime = parseTime( row, iEndtime );
		long llastModified = parseTime( row, iversion );

		
		
		String modifier = validateString( row, iETM, "___NULL___");
		
		int iModifier = 0;
		
		iModifier = DateTimeUtilities.parsePeriod(modifier);

		// A failed parse (-1), or any other negative value, becomes 0 extra minutes.
		if (iModifier < 0) iModifier = 0;
		
		// Integer.valueOf throws NumberFormatException for a non-numeric status; an unknown
		// numeric code still yields a status object.
		OrderStatus status = OrderStatus.getStatus( Integer.valueOf( sstatus ) );
		
		Order order = new Order( orderId, status, ordExam, patient, lscheduledStartTime, lscheduledEndTime, llastModified, iModifier );
		order.setNote( note );
		order.setAccessionNumber( accessNumber );
		order.setBlock( block );
		return order;

	}
}
