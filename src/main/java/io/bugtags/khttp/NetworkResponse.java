package io.bugtags.khttp;

import java.util.Map;

/**
 * Raw result of one HTTP exchange: status, body and response headers.
 */
public class NetworkResponse {
    /** The HTTP status code. */
    public final int statusCode;

    /** The raw body; empty, not null, when the server sent none. */
    public final byte[] data;

    /** Response headers, the first value of each name. */
    public final Map<String, String> headers;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
