/*
 * Wraps one URLConnection and sends a request whose name/value pairs are added as request
 * properties, which are headers rather than query parameters, then returns the response body
 * stream. The String and URL constructors open the connection themselves. Each fixed-arity get
 * overload sets its first pair and delegates to the next shorter one, ending at get(), which
 * connects through getInputStream. All properties must therefore be added before get(), since
 * URLConnection rejects new request properties once it is connected.
 */
package com.hs.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class ClientHttpRequest {

    /**
     * Shared by every instance method, so one instance serves one request and the headers of its
     * response.
     */
    URLConnection m_connection;

    public ClientHttpRequest(URLConnection connection) {
        m_connection = connection;
    }

    public ClientHttpRequest(URL url) throws IOException {
        this(url.openConnection());
    }

    public ClientHttpRequest(String url) throws IOException {
        this(new URL(url));
    }

    public void setParameter(String name, String value) {
        m_connection.addRequestProperty(name, value);
    }

    /**
     * A null value throws NullPointerException from toString.
     */
    public void setParameter(String name, Object value) {
        setParameter(name, value.toString());
    }

    public void setParameters(Object[] nameValuePairs) {
        // Null means no extra properties are added; the request can still be sent.
        if (nameValuePairs == null) {
            return;
        }
        // Walks the array two entries at a time; with an odd length the last name is skipped, e.g.
        // {"a", 1, "b"} sets only a=1.
        for (int i = 0; i < nameValuePairs.length - 1; i += 2)
            setParameter(nameValuePairs[i].toString(), nameValuePairs[i + 1]);
    }

    public InputStream get() throws IOException {
        return m_connection.getInputStream();
    }

    public InputStream get(Object[] nameValuePairs) throws IOException {
        setParameters(nameValuePairs);
        return get();
    }

    public InputStream get(String name1, Object value1) throws IOException {
        setParameter(name1, value1);
        return get();
    }

    public InputStream get(String name1, Object value1, String name2, Object value2) throws IOException {
        setParameter(name1, value1);
        return get(name2, value2);
    }

    public InputStream get(String name1, Object value1, String name2, Object value2,
            String name3, Object value3) throws IOException {
        setParameter(name1, value1);
        return get(name2, value2, name3, value3);
    }

    public InputStream get(String name1, Object value1, String name2, Object value2,
            String name3, Object value3, String name4, Object value4) throws IOException {
        setParameter(name1, value1);
        return get(name2, value2, name3, value3, name4, value4);
    }

    public Map<String, List<String>> getResponseHeaders() {
        return m_connection.getHeaderFields();
    }

    /**
     * Reads one header from the same connection, so call it after get() to see that response's
     * value.
     */
    public String getResponseHeader(String field) {
        return m_connection.getHeaderField(field);
    }

    /**
     * Each static overload opens a fresh connection for a single call, and the caller must close
     * the returned stream.
     */
    public static InputStream get(URL url, Object[] nameValuePairs)
                   throws IOException {

        return new ClientHttpRequest(url).get(nameValuePairs);
    }

    public static InputStream get(URL url, String name1, Object value1)
                   throws IOException {

        return new ClientHttpRequest(url).get(name1, value1);
    }

    public static InputStream get(URL url, String name1, Object value1,
                                  String name2, Object value2)
                   throws IOException {

        return new ClientHttpRequest(url).get(name1, value1, name2, value2);
    }

    public static InputStream get(URL url, String name1, Object value1,
                                  String name2, Object value2,
                                  String name3, Object value3)
                   throws IOException {

        return new ClientHttpRequest(url).get(name1, value1, name2, value2, name3, value3);
    }

    public static InputStream get(URL url, String name1, Object value1,
                                  String name2, Object value2,
                                  String name3, Object value3,
                                  String name4, Object value4)
                   throws IOException {

        return new ClientHttpRequest(url).get(name1, value1, name2, value2, 
                                              name3, value3, name4, value4);
    }

}
