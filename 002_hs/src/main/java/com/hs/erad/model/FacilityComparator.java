/*
 * Orders facilities by ascending position, as FacilityBuilder assigns it.
 */
package com.hs.erad.model;

import java.util.Comparator;

public class FacilityComparator implements Comparator<Facility> {

	public int compare(Facility o1, Facility o2) {
		return o1.getPosition() - o2.getPosition();
	}

}
