/*
 * Models an order's workflow state as a numeric code, from -80 (ordered) up to 100 (final), with
 * one shared instance and a display name for each known code. Looking up a known code returns its
 * shared instance. An unknown code gets a new, uncached instance that still equals any other with
 * the same code. Ordering follows the numeric code, which the order logic uses to tell which
 * states come before check-in.
 */
package com.hs.erad.model;

import java.util.HashMap;
import java.util.Map;

public class OrderStatus {

	/**
	 * Public, mutable maps; names and instances are keyed by the same codes.
	 */
	public static final Map<Integer, String> stateNames = new HashMap<Integer, String>();
	public static final Map<Integer, OrderStatus> states = new HashMap<Integer, OrderStatus>();

	static {
		stateNames.put(new Integer(-80), 	"Ordered");
		stateNames.put(new Integer(-40), 	"Scheduled");
		stateNames.put(new Integer(-35), 	"Cancelled");
		stateNames.put(new Integer(-30), 	"Checked in");
		stateNames.put(new Integer(-20), 	"In Process");
		stateNames.put(new Integer(-5), 	"Completed");
		stateNames.put(new Integer(0), 		"Unviewed");
		stateNames.put(new Integer(5), 		"Checked out");
		stateNames.put(new Integer(20), 	"Viewed");
		stateNames.put(new Integer(50), 	"Read");
		stateNames.put(new Integer(60), 	"Dictated");
		stateNames.put(new Integer(80), 	"Preliminary");
		stateNames.put(new Integer(100), 	"Final");
		
		states.put(new Integer(-80), 	new OrderStatus(-80));
		states.put(new Integer(-40), 	new OrderStatus(-40));
		states.put(new Integer(-35), 	new OrderStatus(-35));		
		states.put(new Integer(-30), 	new OrderStatus(-30));
		states.put(new Integer(-20),	new OrderStatus(-20));
		states.put(new Integer(-5), 	new OrderStatus(-5));
		states.put(new Integer(0), 		new OrderStatus(0));
		states.put(new Integer(5), 		new OrderStatus(5));
		states.put(new Integer(20),		new OrderStatus(20));
		states.put(new Integer(50), 	new OrderStatus(50));
		states.put(new Integer(60), 	new OrderStatus(60));		
		states.put(new Integer(80), 	new OrderStatus(80));
		states.put(new Integer(100), 	new OrderStatus(100));
	}
	
	/**
	 * These constants are declared after the static block, and Java runs static initializers in
	 * source order, so the map is filled before they read it; moving them above the block would
	 * leave them null.
	 */
	public static final OrderStatus ORDERED = OrderStatus.states.get(new Integer( -80 ) );
	public static final OrderStatus SCHEDULED = OrderStatus.states.get( new Integer( -40 ) );
	public static final OrderStatus CANCELLED = OrderStatus.states.get( new Integer( -35 ) );
	public static final OrderStatus CHECKEDIN = OrderStatus.states.get( new Integer( -30 ) );
	public static final OrderStatus INPROGRESS = OrderStatus.states.get(new Integer( -20 ) );
	public static final OrderStatus COMPLETED = OrderStatus.states.get(new Integer( -5 ) );
	public static final OrderStatus UNVIEWED = OrderStatus.states.get(new Integer( 0 ) );
	public static final OrderStatus CHECKEDOUT = OrderStatus.states.get(new Integer( 5 ) );
	public static final OrderStatus VIEWED = OrderStatus.states.get(new Integer( 20 ) );
	public static final OrderStatus READ = OrderStatus.states.get(new Integer( 50 ) );
	public static final OrderStatus DICTATED = OrderStatus.states.get(new Integer( 60 ) );
	public static final OrderStatus PRELIMINARY = OrderStatus.states.get(new Integer( 80 ) );
	public static final OrderStatus FINAL = OrderStatus.states.get(new Integer( 100 ) );

	
	private Integer m_state;

	private OrderStatus( int state ){
		this( new Integer( state ) );
	}
	
	private OrderStatus( Integer state ){
		m_state = state;
	}
	
	/**
	 * Unknown codes are not added to the map, so each call with one creates a new object; compare
	 * statuses with equals, not ==.
	 */
	public static OrderStatus getStatus( Integer code ){
		if (!states.containsKey(code)){
			return new OrderStatus(code);
		} else {
			return states.get(code);
		}
		
	}
	
	
	public Integer getStatusCode(){
		return m_state;
	}
	
	public boolean isScheduled(){
		// True for every status except ORDERED, including CANCELLED and unknown codes.
		return !ORDERED.equals(this);
	}
	
	public static OrderStatus getStatus( int code ){
		return getStatus( new Integer( code ) );
	}
	

	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((m_state == null) ? 0 : m_state.hashCode());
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
		final OrderStatus other = (OrderStatus) obj;
		if (m_state == null) {
			if (other.m_state != null)
				return false;
		} else if (!m_state.equals(other.m_state))
			return false;
		return true;
	}


	@Override
	public String toString(){
		// Unknown codes print with their number, e.g. code 7 gives the undefined text followed by
		// 7.
		if( stateNames.containsKey( m_state ) ){
			return stateNames.get(m_state).toString();
		} else {
			return "Undefined status with code: " + m_state.toString();
		}
	}

	/**
	 * Plain numeric order, e.g. -40 before -30; the class itself does not implement Comparable.
	 */
	public int compareTo(OrderStatus o) {
		
		return m_state.compareTo( o.getStatusCode() );
	}

}
