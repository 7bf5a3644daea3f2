/*
 * Holds the URL, request headers and connect timeout that SGURLConnection reads when it opens a
 * connection.
 */
package com.zaldelio.spyglass.SGURLConnection;

import java.util.HashMap;
import java.util.Map;

public class SGURLRequest {
    private String _url;
    private Map<String, String> headerValues;
    private int timeout;

    public SGURLRequest(String url) {
        _url = url;
        headerValues = new HashMap<>();
        timeout = 0;
    }

    /**
     * A repeated key replaces the earlier value, since headers live in a HashMap.
     */
    public void addHeaderValue(String key, String value) {
        headerValues.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it affect this request.
     */
    public Map<String, String> getHeaderValues() {
        return headerValues;
    }

    public String getUrl() {
        return _url;
    }
    public int getTimeoutInterval() {
        return timeout;
    }
    public void setTimeoutInterval(int timeout) {this.timeout = timeout;}

    @Override
    public String toString() {
        // Header order follows HashMap iteration and is not fixed.
        String result = "\nurl: " + _url + "\nheader parameters:";
        for (Map.Entry<String, String> entry : headerValues.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            result += ("\n" + key + ": " + value);
        }

        return result;
    }

}
