/*
 * Base class for HTTP requests whose response body is decoded as text and stored in a cache before
 * being turned into a result. parseNetworkResponse decodes the body with the charset named in the
 * response headers, falling back to UTF-8. It hands the raw string to the cache listener, then
 * asks the subclass to build the result. Headers are kept in a mutable map that subclasses can
 * also merge into.
 */
package io.bugtags.cachedhttp;

import io.bugtags.khttp.HttpHeaderParser;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.NetworkResponse;
import io.bugtags.khttp.Request;
import io.bugtags.khttp.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class CachedStringRequest<T> extends Request<T> {
    /**
     * Default charset for parsing the response.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Listener for parsed responses.
     */
    protected Response.Listener<T> mListener;
    /**
     * Package-visible so MultipartRequest can add its own headers to the same map.
     */
    HashMap<String, String> mHeaders = new HashMap<>();
    private CacheStringListener cacheStringListener;

    public CachedStringRequest(int method, String url, Response.Listener<T> respListener,
                               Response.ErrorListener listener) {
        super(method, url, listener);
        mListener = respListener;
    }

    public void setCacheStringListener(CacheStringListener cacheStringListener) {
        this.cacheStringListener = cacheStringListener;
    }

    public void setHeader(String key, String value) {
        // A null value removes the header rather than storing a null entry.
        if(value == null) {
            mHeaders.remove(key);
        } else {
            mHeaders.put(key, value);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returns the live map, not a copy, so later setHeader calls change what this returns.
        return mHeaders;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try {
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // The raw string is cached before subclass parsing, so what is stored does not depend
            // on the parsed result. An unsupported charset skips both steps and yields an error
            // response.
            if (cacheStringListener != null) {
                cacheStringListener.onStringResponse(getCacheKey(), jsonString);
            }
            return onStringParsed(jsonString);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new KHttpError("parse", e));
        }
    }

    @Override
    protected void onFinish() {
        super.onFinish();
        // Drops the listener once the request finishes, so the request no longer holds on to the
        // caller's callback.
        mListener = null;
    }

    abstract Response<T> onStringParsed(String jsonString);

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    interface CacheStringListener {
        void onStringResponse(String cacheKey, String cacheValue);
    }
}
