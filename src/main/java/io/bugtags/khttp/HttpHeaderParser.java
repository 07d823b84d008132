package io.bugtags.khttp;

import java.util.Map;

/**
 * Helpers for reading response headers.
 */
public class HttpHeaderParser {

    /**
     * Returns the charset named in the Content-Type header, or defaultCharset when there is no
     * such header or it names no charset. The headers are keyed without regard to case.
     */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (int i = 1; i < params.length; i++) {
                String[] pair = params[i].trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    String charset = pair[1].trim();
                    if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\"")) {
                        charset = charset.substring(1, charset.length() - 1);
                    }
                    if (charset.length() > 0) {
                        return charset;
                    }
                }
            }
        }
        return defaultCharset;
    }
}
