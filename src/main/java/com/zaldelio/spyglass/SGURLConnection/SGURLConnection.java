/*
 * Sends one blocking HTTP request described by an SGURLRequest, reads the whole body into a byte
 * array and fills the caller's SGURLResponse with the URL, content type, Content-Encoding value
 * and declared length. A non-null body makes the request a POST. When an IOException occurs, the
 * error is logged, null is returned and the response object is left as it was. The elapsed time is
 * logged once the call completes.
 */
package com.zaldelio.spyglass.SGURLConnection;

import com.zaldelio.spyglass.SGLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class SGURLConnection {
    /**
     * Sends no body, so the connection keeps its default request method.
     */
    public static byte[] sendSynchronousRequest(SGURLRequest request, SGURLResponse response) {
        return sendSynchronousRequest(request, response, null);
    }

    public static byte [] sendSynchronousRequest(SGURLRequest request, SGURLResponse response, String httpBody) {
        long timestamp = System.currentTimeMillis();
        byte [] result = null;
        HttpURLConnection urlConnection = null;
        try {
            final URL url = new URL(request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();

            // POST is set only when a body exists; the body is later encoded with the platform
            // default charset.
            if (httpBody != null) {
                urlConnection.setRequestMethod("POST");
            }

            int timeoutInterval = request.getTimeoutInterval();
            // Only the connect timeout is set, in milliseconds; 0 or below leaves the connection's
            // default.
            if (timeoutInterval > 0) {
                urlConnection.setConnectTimeout(timeoutInterval);
            }

            Map<String, String> headerValues = request.getHeaderValues();
            if (headerValues.size() > 0) {
                for (Map.Entry<String, String> entry : headerValues.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (httpBody != null) {
                BufferedOutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                try {
                    os.write(httpBody.getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
            }

            // getInputStream throws an IOException for HTTP error statuses, so those also end in a
            // null result; the body is then copied one byte at a time until -1 marks its end.
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            try {
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
            } finally {
                in.close();
            }
            result = out.toByteArray();

            // Response metadata is filled only after the body was fully read.
            response.setUrl(request.getUrl());
            response.setMimeType(urlConnection.getContentType());
            response.setTextEncodingName(urlConnection.getContentEncoding());
            // getContentLengthLong gives -1 when the server sent no length.
            response.setExpectedContentLength(urlConnection.getContentLengthLong());

        } catch (SocketTimeoutException e) {
            // SocketTimeoutException extends IOException, so this catch must stay before the
            // general one to log timeouts separately.
            SGLog.d("SGURLConnection Connection Timeout: " + e);
        } catch (IOException e) {
            SGLog.d("SGURLConnection Error: " + e);
        } finally {
            // Only a failed call disconnects; a successful call returns without calling
            // disconnect.
            if (result == null && urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        SGLog.d("SGURLConnection sendSynchronousRequest Finished ms: " + (System.currentTimeMillis() - timestamp));
        return result;
    }
}
