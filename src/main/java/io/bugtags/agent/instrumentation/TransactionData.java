package io.bugtags.agent.instrumentation;

import java.util.HashMap;

/**
 * The finished record of one HTTP call, in the fields the network log's Transaction takes. Times
 * are epoch milliseconds as text; the maps are never null.
 */
public class TransactionData {
    private final String url;
    private final String method;
    private final int statusCode;
    private final long contentLength;
    private final int cachePolicy;
    private final String requestBody;
    private final String responseData;
    private final String responseMime;
    private final long duration;
    private final String startTime;
    private final String endTime;
    private final HashMap<String, String> requestHeader;
    private final HashMap<String, String> responseHeader;
    private final HashMap<String, String> requestStatus;

    public TransactionData(String url, String method, int statusCode, long contentLength,
      int cachePolicy, String requestBody, String responseData, String responseMime, long duration,
      String startTime, String endTime, HashMap<String, String> requestHeader,
      HashMap<String, String> responseHeader, HashMap<String, String> requestStatus) {
        this.url = url;
        this.method = method;
        this.statusCode = statusCode;
        this.contentLength = contentLength;
        this.cachePolicy = cachePolicy;
        this.requestBody = requestBody;
        this.responseData = responseData;
        this.responseMime = responseMime;
        this.duration = duration;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestHeader = requestHeader;
        this.responseHeader = responseHeader;
        this.requestStatus = requestStatus;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public long getContentLength() {
        return contentLength;
    }

    public int getCachePolicy() {
        return cachePolicy;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getResponseData() {
        return responseData;
    }

    public String getResponseMime() {
        return responseMime;
    }

    public long getDuration() {
        return duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public HashMap<String, String> getRequestHeader() {
        return requestHeader;
    }

    public HashMap<String, String> getResponseHeader() {
        return responseHeader;
    }

    public HashMap<String, String> getRequestStatus() {
        return requestStatus;
    }
}
