package com.hs.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for a URL query: the safe characters stay, every other
 * character becomes %XX of its UTF-8 bytes, a space becomes %20.
 */
public class UEncoder {

	public String encodeURL(String s) {
		if (s == null)
			return null;

		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
