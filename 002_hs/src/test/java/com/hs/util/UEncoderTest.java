package com.hs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UEncoderTest {

	@Test
	public void encodesForAQuery() {
		UEncoder encoder = new UEncoder();
		// A space becomes %20, not +, and é is encoded as its two UTF-8 bytes.
		assertEquals("Wrong%20device%3A%20CT%2Fa%26b%C3%A9", encoder.encodeURL("Wrong device: CT/a&b\u00e9"));
		// The characters - _ . * pass through unchanged.
		assertEquals("a-b_c.d*e", encoder.encodeURL("a-b_c.d*e"));
		// a cancelled reason stays null, the callers test for it
		assertNull(encoder.encodeURL(null));
	}
}
