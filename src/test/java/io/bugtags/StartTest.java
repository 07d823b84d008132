/*
 * Sets up what an earlier run of the app would leave: an issue file with upload status 2, and a
 * token from logging in at the test backend over HTTP. The SDK then starts asynchronously with a
 * start callback. The first test checks that start posts one init, loads members, user, config and
 * avatar, re-uploads the kept issue and runs the callback. The second checks that a repeat start
 * keeps the same agent and that an invalid invocation event throws.
 */
package io.bugtags;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsCallback;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.IAgent;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.nat.NativeAppKeySign;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The SDK starts (here with startAsync and a start callback) as a signed-in user, with an
 * issue kept on disk by an earlier run.
 */
public class StartTest extends BugtagsTestCase {
    /**
     * nanoTime keeps the marker unique, so issueContaining finds this run's issue and no other.
     */
    private final String keptMarker = "kept-at-start-" + System.nanoTime();
    /**
     * volatile because the start callback may run on another thread than the one polling it.
     */
    private volatile boolean callbackRan;
    /**
     * Count of init lines before this start; devices.log may already hold lines from earlier
     * starts.
     */
    private int initsBefore;

    /** Runs before Bugtags.start: what an earlier run of the app left behind. */
    @Override
    protected BugtagsOptions options() {
        try {
            // File "1" in bugtags/issue under the app cache directory; its JSON points back to its
            // own path.
            File kept = new File(app.getCacheDir(), "bugtags/issue/1");
            kept.getParentFile().mkdirs();
            IoUtils.writeFile("{\"env\":{\"app\":{},\"device\":{}},\"uuid\":\"android_" + keptMarker + "\",\"type\":4,"
                    + "\"des\":\"" + keptMarker + "\",\"log\":{},\"x-client-issue-store-file\":\"" + kept.getPath()
                    + "\",\"x-client-issue-upload-status\":2}", kept.getPath());
            // The token is saved before start, so the SDK starts as a signed-in user.
            SdkConfig.setAccessToken(login("alice@example.com", "alice-pass"), app);
            initsBefore = inits().length;
        } catch (Exception e) {
            // options() cannot throw checked exceptions, so any failure is wrapped.
            throw new IllegalStateException(e);
        }
        return new BugtagsOptions.Builder().startAsync(true).startCallback(new BugtagsCallback() {
            @Override
            public void run() {
                callbackRan = true;
            }
        }).build();
    }

    @Test
    public void startAppliesInitResendsKeptIssuesAndCallsBack() throws Exception {
        assertNotNull("UI service started", host.service);
        String[] inits = inits();
        assertEquals("one init posted", initsBefore + 1, inits.length);
        // Index initsBefore is the first line added by this start.
        JsonData init = JsonData.create(inits[initsBefore]);
        assertEquals(SdkConfig.getUuid(), init.optString("uuid"));
        assertEquals(app.getPackageName(), init.optJson("app_info").optString("package_name"));
        assertTrue(init.optJson("device").length() > 0);

        assertEquals(3, GlobalVar.getsInstance().getMember().length());
        assertEquals("Alice", GlobalVar.getsInstance().getUser().optString("nickname"));
        assertEquals("hello", Bugtags.remoteConfig().getString("welcome"));
        assertTrue("avatar fetched for the bubble", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return Backend.log().toString().contains("avatar alice");
            }
        }, 20000));

        // The kept issue reaches the backend as type 4, the same type the wifi-only test sees
        // after upload.
        assertEquals(4, issueContaining(keptMarker).optInt("type"));
        assertTrue("start callback ran", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return callbackRan;
            }
        }, 20000));
    }

    @Test
    public void secondStartIsIgnoredAndBadEventThrows() throws Exception {
        // A repeat start with a different event must keep the same agent and the bubble event.
        IAgent agent = AgentImpl.getImpl();
        Bugtags.start(APP_KEY, app, Bugtags.BTGInvocationEventNone);
        assertSame(agent, AgentImpl.getImpl());
        assertEquals(Bugtags.BTGInvocationEventBubble, Bugtags.currentInvocationEvent());

        // Resets the private static `started` flag, so the next start gets past the repeat check
        // to event validation, where 3 is refused.
        Field started = Bugtags.class.getDeclaredField("started");
        started.setAccessible(true);
        started.set(null, false);
        try {
            Bugtags.start(APP_KEY, app, 3);
            fail("event 3 accepted");
        } catch (RuntimeException expected) {
            // The refused start left the agent unchanged.
            assertSame(agent, AgentImpl.getImpl());
        }
    }

    /** The inits the backend recorded, one JSON line each. */
    private static String[] inits() throws Exception {
        // A missing file gives an empty array, so initsBefore is 0 on a fresh backend store.
        File log = new File(Backend.store(), "devices.log");
        return log.exists() ? IoUtils.readFile(log.getPath()).split("\n") : new String[0];
    }

    /** Signs in at the backend as the login screen does, and gives the access token. */
    private static String login(String email, String password) throws Exception {
        // Posts a form to the passport login route with the same sign header the SDK sends, made
        // from NativeAppKeySign.encrypt(APP_KEY).
        HttpURLConnection connection = (HttpURLConnection) new URL(Backend.url() + "/api/passport/login").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("sign", NativeAppKeySign.encrypt(APP_KEY));
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(("email=" + email + "&password=" + password).getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        // The "\\A" delimiter makes next() return the whole response body as one token.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // optString yields "" when data.access_token is missing.
        return JsonData.create(body).optJson("data").optString("access_token");
    }
}
