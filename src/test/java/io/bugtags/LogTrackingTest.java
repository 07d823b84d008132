/*
 * Starts the SDK with a network URL filter that matches "logs-kept". The tests produce console
 * lines, lifecycle and touch steps, and okhttp transactions, then send feedback through logOf and
 * read the matching part of the stored issue's log. Tracking is switched with the Bugtags setters
 * to show what is recorded while it is on and while it is off. Each test uses its own markers.
 */
package io.bugtags;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.bugtags.agent.instrumentation.TransactionState;
import io.bugtags.agent.instrumentation.okhttp2.OkHttp2TransactionStateUtil;
import io.bugtags.agent.instrumentation.okhttp3.OkHttp3TransactionStateUtil;
import io.bugtags.boost.JsonData;
import io.bugtags.example.ExampleActivity;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The console log, user steps and network log, seen in the issue's log. */
public class LogTrackingTest extends BugtagsTestCase {

    @Override
    protected BugtagsOptions options() {
        // Only transactions whose url matches this regex should reach network_log; the example.com
        // request is there to be dropped.
        return new BugtagsOptions.Builder().trackingNetworkURLFilter(".*logs-kept.*").build();
    }

    private JsonData logOf(String marker) throws Exception {
        // Sends feedback with the marker and returns the stored issue's log object once the
        // backend has it.
        Bugtags.sendFeedback(marker);
        return issueContaining(marker).optJson("log");
    }

    @Test
    public void consoleLogIsSentOnlyWhileTracked() throws Exception {
        Bugtags.setTrackingConsoleLog(false);
        android.util.Log.i("LogTrackingTest", "logs-console-hidden");
        // While console tracking is off, console_log is the empty string, not just missing the
        // hidden line.
        assertEquals("", logOf("logs-console-off").optString("console_log"));

        Bugtags.setTrackingConsoleLog(true);
        android.util.Log.i("LogTrackingTest", "logs-console-shown");
        assertTrue(logOf("logs-console-on").optString("console_log").contains("logs-console-shown"));
    }

    public static class StepFragment extends Fragment {
    }

    private static void tap(ExampleActivity activity) {
        // The first child of the content view is the tapped view; the expected step names its type
        // android.widget.Button.
        View button = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Aims at the button's centre in window coordinates, because the events are dispatched to
        // the activity.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // An ACTION_UP 50 ms after the ACTION_DOWN at the same point completes a click.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void userStepsAreRecordedUntilTrackingStops() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        StepFragment fragment = new StepFragment();
        // The fragment is never attached, so its steps come only from these explicit calls.
        Bugtags.onResume(fragment);
        tap(controller.get());
        Bugtags.onPause(fragment);
        controller.pause();
        String activity = ExampleActivity.class.getName();
        String fragmentName = StepFragment.class.getName();
        // Steps are separated by newlines and each carries a prefix before its text, hence the
        // endsWith(" " + expected) check in order.
        String[] steps = logOf("logs-steps-on").optString("user_step").split("\n");
        String[] expected = {activity + ": onResumed", fragmentName + ": onResumed",
                activity + ": Event:(click) ViewId:(resource ID=-1) Type:(android.widget.Button)",
                fragmentName + ": onPaused", activity + ": onPaused"};
        assertEquals(expected.length, steps.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(steps[i], steps[i].endsWith(" " + expected[i]));
        }

        // Once tracking is off, the resume, the tap and the pause below add no steps.
        Bugtags.setTrackingUserSteps(false);
        controller.resume();
        Bugtags.onResume(fragment);
        tap(controller.get());
        controller.pause();
        assertEquals("", logOf("logs-steps-off").optString("user_step"));
    }

    /** The transaction in network_log (a JSON array of JSON texts) whose url contains the part. */
    private static JsonData transaction(JsonData log, String urlPart) {
        // network_log is an array of JSON texts, so each entry is parsed again; the first url
        // containing the part wins, and null means none.
        JsonData all = JsonData.create(log.optString("network_log"));
        for (int i = 0; i < all.length(); i++) {
            JsonData t = JsonData.create(all.optString(i));
            if (t.optString("url").contains(urlPart)) {
                return t;
            }
        }
        return null;
    }

    private static String decode(String base64) {
        // Decodes with the platform's default charset.
        return new String(Base64.decode(base64, Base64.DEFAULT));
    }

    @Test
    public void okHttpTransactionsReachTheNetworkLog() throws Exception {
        // Live calls to the backend stand-in; the app reads each body after handing the response on.
        okhttp3.Request request3 = new okhttp3.Request.Builder().url(Backend.url() + "/api/stat/init?logs-kept3")
                .header("X-Req", "r3").post(new okhttp3.FormBody.Builder().add("data", "{}").build()).build();
        // The request is inspected before the call and the response after it; the body is read
        // from the response the instrumentation hands back.
        TransactionState state3 = new TransactionState();
        OkHttp3TransactionStateUtil.inspectAndInstrument(state3, request3);
        String body3 = OkHttp3TransactionStateUtil.inspectAndInstrumentResponse(state3,
                new okhttp3.OkHttpClient().newCall(request3).execute()).body().string();
        assertTrue(body3, body3.contains("100301"));

        com.squareup.okhttp.Request request2 = new com.squareup.okhttp.Request.Builder().url(Backend.url() + "/logs-kept2").build();
        TransactionState state2 = new TransactionState();
        OkHttp2TransactionStateUtil.inspectAndInstrument(state2, request2);
        String body2 = OkHttp2TransactionStateUtil.inspectAndInstrumentResponse(state2,
                new com.squareup.okhttp.OkHttpClient().newCall(request2).execute()).body().string();
        assertEquals("not found\n", body2);

        okhttp3.Request dropped = new okhttp3.Request.Builder().url("http://example.com/logs-dropped").build();
        TransactionState state = new TransactionState();
        OkHttp3TransactionStateUtil.inspectAndInstrument(state, dropped);
        // A response built by hand, with no network call and no body.
        OkHttp3TransactionStateUtil.inspectAndInstrumentResponse(state, new okhttp3.Response.Builder().request(dropped)
                .protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK").build());

        JsonData log = logOf("logs-network");
        JsonData t3 = transaction(log, "logs-kept3");
        assertNotNull(t3);
        assertEquals(Backend.url() + "/api/stat/init?logs-kept3", t3.optString("url"));
        assertEquals("POST", t3.optString("method"));
        assertEquals(200, t3.optInt("response_statuscode"));
        // The header is stored under its lower-case name.
        assertEquals("r3", t3.optJson("request_header").optString("x-req"));
        assertTrue(t3.optString("response_mime").startsWith("application/json"));
        // FormBody URL-encodes "{}" as "%7B%7D"; bodies are stored as Base64.
        assertEquals("data=%7B%7D", decode(t3.optString("request_body")));
        assertEquals(body3, decode(t3.optString("response_data")));

        JsonData t2 = transaction(log, "/logs-kept2");
        assertNotNull(t2);
        assertEquals("GET", t2.optString("method"));
        assertEquals(404, t2.optInt("response_statuscode"));
        assertEquals(body2, decode(t2.optString("response_data")));
        // example.com does not match the filter regex, so that transaction is absent.
        assertNull("the URL filter drops the rest", transaction(log, "/logs-dropped"));
    }
}
