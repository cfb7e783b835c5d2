/*
 * Pairs a day index with a display name; toString returns the name.
 */
package com.hs.erad.client;

class WeekDay {

	private final int m_index;
	private final String m_name;

	public WeekDay(int i, String name) {
		this.m_index = i;
		this.m_name  =  name;
	}

	@Override
	public String toString() {
		return m_name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + m_index;
		return result;
	}

	/**
	 * Equality and hashCode use only the index, so two days with the same index and different
	 * names are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WeekDay other = (WeekDay) obj;
		if (m_index != other.m_index) {
			return false;
		}
		return true;
	}
	
	public int getIndex() {
		return m_index;
	}
}
