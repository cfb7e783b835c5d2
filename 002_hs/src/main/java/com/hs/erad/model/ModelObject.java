/*
 * Common type of the objects the builders return and the registry holds, each with a string ID.
 */
package com.hs.erad.model;

public interface ModelObject{

	public String getID();
}
