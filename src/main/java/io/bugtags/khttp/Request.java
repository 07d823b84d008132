package io.bugtags.khttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * Base of all requests. Subclasses parse the raw response on a worker thread
 * ({@link #parseNetworkResponse}) and receive the parsed result on the main thread
 * ({@link #deliverResponse}); {@link #onFinish()} follows every delivery.
 *
 * @param <T> The type of the parsed response.
 */
public abstract class Request<T> {
    /**
     * Supported method codes.
     */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    /** Charset of the form-encoded params body. */
    private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";

    private final int mMethod;
    private final String mUrl;
    private final Response.ErrorListener mErrorListener;
    private RequestQueue mRequestQueue;
    private RetryPolicy mRetryPolicy;
    private volatile boolean mCanceled = false;

    /**
     * @param method   one of {@link Method}
     * @param url      the full URL
     * @param listener error listener, called on the main thread; may be null
     */
    public Request(int method, String url, Response.ErrorListener listener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = listener;
        setRetryPolicy(new DefaultRetryPolicy());
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The key the response is cached under: method code, ":", URL (e.g. "1:https://host/stat/init").
     */
    public String getCacheKey() {
        return getMethod() + ":" + getUrl();
    }

    /**
     * Called by {@link RequestQueue#add} before the request is queued.
     */
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        mRequestQueue = requestQueue;
        return this;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /**
     * The connect and read timeout of the current attempt.
     */
    public int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }

    /**
     * Marks the request cancelled. Nothing is delivered after this; onFinish() still runs.
     */
    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Extra request headers. None by default.
     */
    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    /**
     * Form params sent as the POST body by {@link #getBody()}. None (null) by default.
     */
    protected Map<String, String> getParams() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + DEFAULT_PARAMS_ENCODING;
    }

    /**
     * The POST body: {@link #getParams()} form-url-encoded in UTF-8, or null when there are no
     * params.
     */
    public byte[] getBody() {
        Map<String, String> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(entry.getKey(), DEFAULT_PARAMS_ENCODING));
                encoded.append('=');
                encoded.append(URLEncoder.encode(entry.getValue(), DEFAULT_PARAMS_ENCODING));
            }
            return encoded.toString().getBytes(DEFAULT_PARAMS_ENCODING);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available.
            throw new RuntimeException("Encoding not supported: " + DEFAULT_PARAMS_ENCODING, e);
        }
    }

    /**
     * Parses the raw response on a worker thread.
     */
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Hands the parsed result to the listener, on the main thread.
     */
    protected abstract void deliverResponse(T response);

    /**
     * Hands the error to the error listener, on the main thread.
     */
    public void deliverError(KHttpError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /**
     * Called on the main thread after the result or error was delivered (or was not, because
     * the request was cancelled). Subclasses release their listeners here.
     */
    protected void onFinish() {
    }
}
