package io.bugtags.khttp;

import java.util.Map;

/**
 * Raw result of one HTTP exchange: body and response headers.
 */
public class NetworkResponse {
    /** The raw body; empty, not null, when the server sent none. */
    public final byte[] data;

    /** Response headers, the first value of each name. */
    public final Map<String, String> headers;

    public NetworkResponse(byte[] data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }
}
