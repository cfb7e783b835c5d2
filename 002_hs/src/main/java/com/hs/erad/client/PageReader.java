/*
 * Fetches a URL through ClientHttpRequest and turns the response body into a Message with one
 * entry per line, then attaches the response headers.
 */
package com.hs.erad.client;

import com.hs.util.ClientHttpRequest;

import java.io.IOException;
import java.io.InputStream;

public class PageReader {

	private static Message read(InputStream is) throws IOException {
		int i;
		char last = 0;
		StringBuffer sb = new StringBuffer();
		Message message = new Message();
		while ((i = is.read()) != -1) {
			// A backslash is held back until the next character is known. Before a newline it
			// joins the two lines and keeps the newline inside one entry, so a, backslash,
			// newline, b, newline gives one entry of a, newline, b. Before any other character it
			// is kept along with that character. Carriage returns are dropped.
			if ((i == '\n') && (last != '\\')) {
				System.out.println(message.add(sb.toString()));
				sb.delete(0, sb.length());
				last = 0;
			} else if ((i == '\n') && (last == '\\')) {
				last = (char) i;
				sb.append((char) i);
				continue;
			} else if ((i != '\n') && (last == '\\')) {
				sb.append(last);
				last = (char) i;
				sb.append((char) i);
				continue;
			} else if (i == '\\') {
				last = (char) i;
				continue;
			} else if (i == '\r') {
				continue;
			} else {
				sb.append((char) i);
				last = (char) i;
			}
		}
		// a last line without its newline
		if (sb.length() > 0)
			System.out.println(message.add(sb.toString()));
		return message;
	}

	private static Message read(ClientHttpRequest req) throws IOException {
		Message message = read(req.get());
		message.setHeaders(req.getResponseHeaders());
		return message;
	}

	public static Message read(String url) throws IOException {
		return read(new ClientHttpRequest(url));
	}
}
