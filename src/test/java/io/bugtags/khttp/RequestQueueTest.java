/*
 * Checks the request queue against a JDK HttpServer on loopback. The server echoes each request's
 * body and Content-Type as JSON, except for /fail, which answers 500 with a plain body. Listeners
 * record results, errors and finishes, and each record asserts that it runs on the main looper
 * thread. The test pumps that looper until the expected events arrive.
 */
package io.bugtags.khttp;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.cachedhttp.JsonDataRequest;
import io.bugtags.khttp.toolbox.KHttp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The request queue under every API call: form bodies, errors, cancel, main-thread delivery. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {
    private HttpServer server;
    private String url;
    private final RequestQueue queue = KHttp.newRequestQueue();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port; url is built from the bound port once the server
        // is up.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = IoUtils.convertStreamToString(exchange.getRequestBody());
                // The reply is encoded as UTF-8 and its byte length is passed to
                // sendResponseHeaders, so the response carries a fixed length.
                byte[] reply = (path.equals("/fail") ? "boom" : JsonData.newMap().put("body", body)
                        .put("type", exchange.getRequestHeaders().getFirst("Content-Type")).toString()).getBytes("UTF-8");
                exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void formPostErrorAndCancelAreDeliveredOnTheMainThread() throws Exception {
        JsonDataRequest form = request(Request.Method.POST, "/form");
        form.addString("a b", "1&2");
        // A non-ASCII key checks that form encoding uses UTF-8: the key ü becomes %C3%BC.
        form.addString("\u00fc", "x");
        queue.add(form);
        queue.add(request(Request.Method.GET, "/fail"));
        // The request is cancelled right after add, so only its finish may appear, with no result
        // or error.
        queue.add(request(Request.Method.GET, "/cancelled")).cancel();
        // Five events are expected: the result and finish of /form, the error and finish of /fail,
        // and the finish of /cancelled.
        awaitEvents(5);
        assertTrue(events.toString(), events.containsAll(Arrays.asList("finish /form", "error boom", "finish /fail", "finish /cancelled")));
        assertEquals("nothing but its finish for the cancelled one", 5, events.size());
        // The entry just before finish /form is then read as the server's echo of the form.
        assertTrue("a result comes before its finish", events.indexOf("finish /form") > 0);
        JsonData echo = JsonData.create(events.get(events.indexOf("finish /form") - 1));
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", echo.optString("type"));
        // The pairs are compared as sets because their order in the body is not fixed; "a b"="1&2"
        // encodes to a+b=1%262.
        assertEquals(new HashSet<String>(Arrays.asList("a+b=1%262", "%C3%BC=x")),
                new HashSet<String>(Arrays.asList(echo.optString("body").split("&"))));
    }

    /** A request whose result, error and finish are noted, each with a check that it runs on the main thread. */
    private JsonDataRequest request(int method, final String path) {
        return new JsonDataRequest(method, url + path, new Response.Listener<JsonData>() {
            @Override
            public void onResponse(JsonData response) {
                note(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(KHttpError error) {
                // For /fail the server sends 500 with the body boom, so this records "error boom".
                // Without a network response, only the error's class name is recorded.
                note(error.networkResponse == null ? "error " + error.getClass().getSimpleName()
                        : "error " + new String(error.networkResponse.data));
            }
        }) {
            @Override
            protected void onFinish() {
                super.onFinish();
                note("finish " + path);
            }
        };
    }

    private void note(String event) {
        assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
        events.add(event);
    }

    private void awaitEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Pumps the main looper every 10 ms until enough events arrive or 5 s pass. A timeout
        // fails nothing here; the asserts that follow report it.
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last pause and idle let any late surplus event land, so the size check can catch one.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
