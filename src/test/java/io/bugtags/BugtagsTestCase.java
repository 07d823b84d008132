package io.bugtags;

import android.app.Application;
import android.os.Environment;

import io.bugtags.boost.JsonData;
import io.bugtags.example.Host;
import io.bugtags.library.AndroidAgentImpl;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.Foreground;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.biz.HttpEnvironment;
import io.bugtags.platform.issue.ExceptionHandler;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the SDK as an app does, against the backend stand-in, for each test. Robolectric gives
 * each test a new Application in the same process, so the process-wide "already started" state
 * of the previous test is cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BugtagsTestCase {
    protected static final String APP_KEY = "demo-app-key";
    protected Application app;
    protected Host host;
    private static Thread.UncaughtExceptionHandler systemHandler;

    @Before
    public void startSdk() throws Exception {
        String url = Backend.url();
        // Reports external storage as mounted while the SDK starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clearStatic(io.bugtags.library.Bugtags.class, "started");
        clearStatic(AndroidAgentImpl.class, "started");
        clearStatic(GlobalVar.class, "sInstance");
        clearStatic(Foreground.class, "instance");
        AgentImpl.setImpl(null);
        // Earlier tests' agents must not take this test's crashes.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(systemHandler);
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        AndroidAgentImpl.HTTP_ENVIRONMENT = new HttpEnvironment(url, "local");
        Bugtags.start(appKey(), app, Bugtags.BTGInvocationEventBubble, options());
        // Waits up to 20000 ms; if the member is still null, the test fails with "init applied".
        assertTrue("init applied", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return GlobalVar.getsInstance().getMember() != null;
            }
        }, 20000));
    }


    protected String appKey() {
        return APP_KEY;
    }

    protected BugtagsOptions options() {
        return new BugtagsOptions.Builder().build();
    }

    /** Runs the host until the backend has stored an issue that contains the marker. */
    protected JsonData issueContaining(final String marker) throws Exception {
        // The result of the wait is ignored on purpose: the lookup and assertNotNull below report
        // a timeout with the marker in the message.
        host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                return Backend.issueContaining(marker) != null;
            }
        }, 20000);
        JsonData issue = Backend.issueContaining(marker);
        assertNotNull("issue with " + marker + " reached the backend", issue);
        return issue;
    }

    protected static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // boolean fields go back to false and all others to null; a field of another primitive
        // type would make set throw.
        field.set(null, field.getType() == boolean.class ? (Object) false : null);
    }
}
