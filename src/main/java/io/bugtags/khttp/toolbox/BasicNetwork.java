/*
 * Performs one HTTP exchange of a Request over HttpURLConnection: it opens the connection with the
 * timeout the request's retry policy currently gives, copies the extra headers, writes the form
 * body for POST, then reads status, body and headers into a NetworkResponse. A status outside
 * 200..299 throws a KHttpError carrying that response. IO failures become NetworkError, which
 * RequestQueue retries, while a bad URL becomes a plain KHttpError that is not retried. The
 * connection is disconnected whenever it was opened.
 */
package io.bugtags.khttp.toolbox;

import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Network;
import io.bugtags.khttp.NetworkError;
import io.bugtags.khttp.NetworkResponse;
import io.bugtags.khttp.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Network over HttpURLConnection. One call is one attempt; retries are the queue's business.
 */
public class BasicNetwork implements Network {

    public BasicNetwork() {
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws KHttpError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // This value grows between attempts because RequestQueue calls retry() on the policy.
            // With the defaults (10000 ms, multiplier 1), the second attempt uses 10000 + 10000 =
            // 20000 ms.
            int timeoutMs = request.getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // Other method codes set no method, so the connection keeps its default.
            switch (request.getMethod()) {
                case Request.Method.GET:
                    connection.setRequestMethod("GET");
                    break;
                case Request.Method.POST:
                    connection.setRequestMethod("POST");
                    writeBody(connection, request);
                    break;
            }

            // This call sends the request, so it must come after writeBody.
            int statusCode = connection.getResponseCode();
            // Body and headers are read before the status check, so an error status still carries
            // the server's reply.
            NetworkResponse response = new NetworkResponse(readBody(connection, statusCode),
                    readHeaders(connection));
            if (statusCode < 200 || statusCode > 299) {
                throw new KHttpError(response);
            }
            return response;
        } catch (MalformedURLException e) {
            throw new KHttpError("Bad URL " + request.getUrl(), e);
        } catch (IOException e) {
            throw new NetworkError(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the request body with its Content-Type, if the request has one.
     */
    private static void writeBody(HttpURLConnection connection, Request<?> request) throws IOException {
        byte[] body = request.getBody();
        if (body == null) {
            return;
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", request.getBodyContentType());
        // The body length is known, so the connection sends it with a fixed Content-Length.
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /**
     * Response headers keyed without regard to case, first value of each name.
     */
    private static Map<String, String> readHeaders(HttpURLConnection connection) {
        // Case-insensitive keys let parseCharset find "Content-Type" in any spelling, and the
        // containsKey check keeps the first value when two spellings differ.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes under a null name.
            if (field.getKey() != null && !field.getValue().isEmpty()
                    && !headers.containsKey(field.getKey())) {
                headers.put(field.getKey(), field.getValue().get(0));
            }
        }
        return headers;
    }

    /**
     * The body of a success or of an error reply; an empty array when there is none.
     */
    private static byte[] readBody(HttpURLConnection connection, int statusCode) throws IOException {
        // For statuses of 400 and up, getInputStream throws, so the error stream is read instead.
        // That stream may be null when there is no body.
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
