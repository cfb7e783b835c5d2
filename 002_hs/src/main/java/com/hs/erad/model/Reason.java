package com.hs.erad.model;

/**This class holds the information on the reason for an order.
 */
public class Reason {

	/**
	 * May be null; equals and hashCode treat null as a value of its own.
	 */
	private String m_sreason;

	/**
	 * @param sreason
	 */
	public Reason(String sreason) {
		this.m_sreason = sreason;
	}

	/**
	 * @return Returns the reason.
	 */
	public String getReason() {
		return m_sreason;
	}

	/**
	 * @param sreason The reason to set.
	 */
	public void setReason(String sreason) {
		// The reason feeds hashCode, so changing it while the object sits in a hash-based
		// collection makes it unfindable there.
		this.m_sreason = sreason;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((m_sreason == null) ? 0 : m_sreason.hashCode());
		return result;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Reason other = (Reason) obj;
		if (m_sreason == null) {
			if (other.m_sreason != null)
				return false;
		} else if (!m_sreason.equals(other.m_sreason))
			return false;
		return true;
	}

}
