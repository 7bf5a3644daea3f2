/*
 * Plain holder that SGURLConnection fills only after a successful read: URL, content type,
 * Content-Encoding value and declared length. Until then the strings stay null and the length 0.
 */
package com.zaldelio.spyglass.SGURLConnection;

public class SGURLResponse {
    private String url = null;
    private String mimeType = null;
    private String textEncodingName = null;
    /**
     * Stays 0 until set; after a successful request it can be -1 when the server sent no length.
     */
    private long expectedContentLength = 0;
    public SGURLResponse() {

    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getTextEncodingName() {
        return textEncodingName;
    }

    public void setTextEncodingName(String textEncodingName) {
        this.textEncodingName = textEncodingName;
    }

    public long getExpectedContentLength() {
        return expectedContentLength;
    }

    public void setExpectedContentLength(long expectedContentLength) {
        this.expectedContentLength = expectedContentLength;
    }
}
