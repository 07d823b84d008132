/*
 * Cached request that sends string parameters collected by addString and parses the response text
 * into JsonData. Adding the same key again replaces the earlier value.
 */
package io.bugtags.cachedhttp;

import io.bugtags.boost.JsonData;
import io.bugtags.khttp.Response;

import java.util.HashMap;

public class JsonDataRequest extends CachedStringRequest<JsonData> {
    private HashMap<String, String> mParams = new HashMap<>();

    public JsonDataRequest(int method, String url, Response.Listener<JsonData> respListener,
                           Response.ErrorListener listener) {
        super(method, url, respListener, listener);
    }

    public void addString(String key, String value) {
        mParams.put(key, value);
    }

    @Override
    public HashMap<String, String> getParams() {
        return mParams;
    }

    @Override
    Response<JsonData> onStringParsed(String jsonString) {
        return Response.success(JsonData.create(jsonString));
    }
}
