/*
 * Builds and dispatches backend requests through CachedHttp for the init report, the member query
 * and the passport login. Each method creates a JsonDataRequest from its ApiDef entry, adds form
 * strings, sets a retry policy based on the API timeout, dispatches the request and returns it.
 * Results reach the caller only through the listeners passed in.
 */
package io.bugtags.platform.api;

import android.content.Context;
import android.text.TextUtils;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.cachedhttp.JsonDataRequest;
import io.bugtags.khttp.DefaultRetryPolicy;
import io.bugtags.khttp.Response;
import io.bugtags.platform.harvest.Environment;
import io.bugtags.platform.biz.Consts;

import java.io.IOException;
import java.io.StringWriter;

public class ApiLoader {
    public static JsonDataRequest loadInitRemote(Environment env,
                                                 Context context,
                                                 final Response.Listener<JsonData> listener,
                                                 final Response.ErrorListener errListener,
                                                 CommonListener streamListener) {
        JsonDataRequest request = new JsonDataRequest(ApiDef.INIT.method(),
                ApiDef.INIT.url(), listener, errListener);

        StringWriter sw = new StringWriter();
        JsonStream stream = new JsonStream(sw);
        // State is captured before serializing so the JSON reflects the environment at call time,
        // and the stream listener is attached only while serializing.
        env.captureState(context);
        try {
            if (streamListener != null) {
                env.setStreamListener(streamListener);
            }
            stream.value(env);
            env.setStreamListener(null);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes again quietly so the stream is released even when writing threw.
            IoUtils.closeQuietly(stream);
        }

        // The whole environment JSON travels as a single form field named data.
        request.addString("data", sw.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(Consts.REQUEST_TIMEOUT_API_MILLIS, 0, 1));
        CachedHttp.dispatch(request);
        return request;
    }
    
    public static JsonDataRequest loadMemberRemote(Response.Listener<JsonData> listener,
            Response.ErrorListener errListener) {
        JsonDataRequest request = new JsonDataRequest(ApiDef.MEMBERS.method(),
                ApiDef.MEMBERS.url(), listener, errListener);
        request.setRetryPolicy(new DefaultRetryPolicy(Consts.REQUEST_TIMEOUT_API_MILLIS, 0, 1));
        CachedHttp.dispatch(request);
        return request;
    }

    public static JsonDataRequest loadPassportRemote(String email, String password, String captcha,
            String captchaStamp,
            Response.Listener<JsonData> listener, Response.ErrorListener errListener) {
        JsonDataRequest request = new JsonDataRequest(ApiDef.PASSPORT.method(),
                ApiDef.PASSPORT.url(), listener, errListener);
        request.addString("email", email);
        request.addString("password", password);
        // The captcha and its _t stamp are sent together and only when a captcha is given;
        // otherwise only email and password go out.
        if (!TextUtils.isEmpty(captcha)) {
            request.addString("captcha", captcha);
            request.addString("_t", captchaStamp);
        }
        request.setRetryPolicy(new DefaultRetryPolicy(Consts.REQUEST_TIMEOUT_API_MILLIS, 0, 1));
        CachedHttp.dispatch(request);
        return request;
    }
}
