package io.bugtags;

import android.content.Intent;
import android.os.Looper;

import io.bugtags.example.ExampleActivity;
import io.bugtags.library.Bugtags;
import io.bugtags.platform.AgentImpl;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the backend's anon = 1 a signed-out user's report opens the report screen (type
 * 100), not login.
 */
public class AnonymousReportTest extends BugtagsTestCase {

    @Override
    protected String appKey() {
        return "anon-app-key";
    }

    @Test
    public void signedOutReportNeedsNoSignInWhenAnonymous() throws Exception {
        assertFalse(AgentImpl.getImpl().isLoginNeeded());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        Bugtags.invoke();
        assertEquals(100, nextScreen().getIntExtra("type", 0));
    }

    /**
     * Does the host's part, but gives the first screen the SDK starts instead of building it (the
     * screens themselves belong to the report and sign-in jobs).
     */
    private Intent nextScreen() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                host.service.onStartCommand(intent, 0, 0);
            }
        }
        throw new AssertionError("no screen opened");
    }
}
