package com.hs.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream under a WriteConvertor: passes the bytes on to its target, and
 * swallows them while it is disabled.
 */
final class IntermediateOutputStream extends OutputStream {

	private final OutputStream m_target;

	private boolean m_benabled = true;

	IntermediateOutputStream(OutputStream target) {
		m_target = target;
	}

	public void write(int b) throws IOException {
		if (m_benabled)
			m_target.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (m_benabled)
			m_target.write(b, off, len);
	}

	void disable() {
		m_benabled = false;
	}

	void enable() {
		m_benabled = true;
	}
}
