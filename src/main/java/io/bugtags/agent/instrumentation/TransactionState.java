package io.bugtags.agent.instrumentation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what is known about one HTTP call while it runs. It is created when the call starts
 * and end() turns it into a TransactionData once.
 */
public class TransactionState {
    private final long startTime;
    private long endTime;
    private boolean ended;

    private String url;
    private String httpMethod;
    private int statusCode;
    private long bytesSent;
    private long bytesReceived;
    private String requestBody;
    private String responseData;
    private String contentType;

    private Map<String, List<String>> rawRequestHeaders;
    private Map<String, List<String>> rawResponseHeaders;
    private HashMap<String, String> requestHeaders = new HashMap<String, String>();
    private HashMap<String, String> responseHeaders = new HashMap<String, String>();

    public TransactionState() {
        startTime = System.currentTimeMillis();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    /**
     * The request body, Base64-encoded.
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * The kept part of the response body, Base64-encoded.
     */
    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setRawRequestHeaders(Map<String, List<String>> rawRequestHeaders) {
        this.rawRequestHeaders = rawRequestHeaders;
    }

    public void setRawResponseHeaders(Map<String, List<String>> rawResponseHeaders) {
        this.rawResponseHeaders = rawResponseHeaders;
    }

    /**
     * Turns the raw request headers into one value per name, repeated values joined with ", ".
     */
    public void joinRequestHeaders() {
        requestHeaders = join(rawRequestHeaders);
    }

    /**
     * Turns the raw response headers into one value per name, repeated values joined with ", ".
     */
    public void joinResponseHeaders() {
        responseHeaders = join(rawResponseHeaders);
    }

    private static HashMap<String, String> join(Map<String, List<String>> raw) {
        HashMap<String, String> joined = new HashMap<String, String>();
        if (raw == null) {
            return joined;
        }
        for (Map.Entry<String, List<String>> entry : raw.entrySet()) {
            StringBuilder value = new StringBuilder();
            for (String v : entry.getValue()) {
                if (value.length() > 0) {
                    value.append(", ");
                }
                value.append(v);
            }
            joined.put(entry.getKey(), value.toString());
        }
        return joined;
    }

    /**
     * Records the end time and returns the data of the call. Only the first call does so; later
     * calls return null, so a call is sent once. request_status holds the number of request-body
     * bytes sent, under "bytes_sent".
     */
    public synchronized TransactionData end() {
        if (ended) {
            return null;
        }
        ended = true;
        endTime = System.currentTimeMillis();

        HashMap<String, String> requestStatus = new HashMap<String, String>();
        requestStatus.put("bytes_sent", String.valueOf(bytesSent));
        return new TransactionData(url, httpMethod, statusCode, bytesReceived, 0, requestBody,
          responseData, contentType, endTime - startTime, String.valueOf(startTime),
          String.valueOf(endTime), requestHeaders, responseHeaders, requestStatus);
    }
}
