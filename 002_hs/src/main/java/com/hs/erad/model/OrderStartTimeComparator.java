/*
 * Sorts orders ascending by scheduled start time, comparing the longs directly so that large
 * differences cannot overflow an int result.
 */
package com.hs.erad.model;

import java.util.Comparator;

public class OrderStartTimeComparator implements Comparator<Order> {

	public int compare(Order order1, Order order2) {
		if( order1.getScheduledStartTime() > order2.getScheduledStartTime() ){
			return 1;
		} else if( order1.getScheduledStartTime() < order2.getScheduledStartTime() ){
			return -1;
		} else {
			return 0;
		}
	}

}
