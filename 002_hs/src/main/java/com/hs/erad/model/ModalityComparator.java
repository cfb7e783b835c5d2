/*
 * A smaller position sorts first; the result is the difference of the two positions.
 */
package com.hs.erad.model;

import java.util.Comparator;

/**
 * Orders modalities by their position.
 */
public class ModalityComparator implements Comparator<ModalityInterface> {

	public int compare(ModalityInterface m1, ModalityInterface m2) {
	    return m1.getPosition() - m2.getPosition();
	}
	
}
