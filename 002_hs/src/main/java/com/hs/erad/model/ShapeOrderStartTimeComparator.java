package com.hs.erad.model;

import com.hs.erad.client.OrderShape;

import java.util.Comparator;

/**This is a simple comparator to order the shapes by their starttimes
 */
public class ShapeOrderStartTimeComparator implements Comparator<OrderShape> {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(OrderShape object1, OrderShape object2) {

		// Start times are compared, not subtracted, so large values cannot overflow the result.
		if(object1.getOrder().getScheduledStartTime() > object2.getOrder().getScheduledStartTime()) return 1;
		
		if(object1.getOrder().getScheduledStartTime() < object2.getOrder().getScheduledStartTime()) return -1;
		//if start time the same, check end time
		if(object1.getOrder().getScheduledEndTime() < object2.getOrder().getScheduledEndTime()) return 1;
		if(object1.getOrder().getScheduledEndTime() > object2.getOrder().getScheduledEndTime()) return -1;

		//starttime and endtime the same
		return 0;

	}
}
