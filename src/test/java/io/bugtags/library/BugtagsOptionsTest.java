package io.bugtags.library;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;

/** The start options as they are written into each issue's env.app and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class BugtagsOptionsTest {

    @Test
    public void writtenOptionsParseBackUnderTheSameKeys() throws IOException {
        BugtagsOptions written = new BugtagsOptions.Builder().trackingConsoleLog(false).trackingCrashLog(true)
                .trackingUserSteps(false).trackingLocation(true).crashWithScreenshot(true).versionName("3.1")
                .versionCode(31).enableUserSignIn(false).trackingNetworkURLFilter(".*/keep/.*").build();
        BugtagsOptions read = new BugtagsOptions.Builder().trackingConsoleLog(true).trackingCrashLog(false)
                .trackingUserSteps(true).trackingLocation(false).versionName("old").build();
        read.parse(JsonData.create(text(written)));
        assertEquals(text(written), text(read));
        assertEquals(false, read.isTrackingConsoleLog());
        assertEquals(true, read.isTrackingCrashLog());
        assertEquals("3.1", read.getVersionName());
        assertEquals(Integer.valueOf(31), read.getVersionCode());
        assertEquals(".*/keep/.*", read.getTrackingNetworkURLFilter());

        // unset name, code and filter are left out and keep what the reader had
        BugtagsOptions bare = new BugtagsOptions.Builder().trackingCrashLog(true).versionName("").build();
        assertEquals("{\"trackingConsoleLog\":true,\"trackingCrashes\":true,\"trackingUserSteps\":true,\"trackingUserLocation\":true,"
                + "\"crashWithScreenshot\":false,\"enableUserSignIn\":true}", text(bare));
        read.parse(JsonData.create(text(bare)));
        assertEquals("3.1", read.getVersionName());
        assertEquals(Integer.valueOf(31), read.getVersionCode());
        assertEquals(".*/keep/.*", read.getTrackingNetworkURLFilter());
        assertEquals(true, read.isEnableUserSignIn());
    }

    private static String text(BugtagsOptions options) throws IOException {
        StringWriter out = new StringWriter();
        options.toStream(new JsonStream(out));
        return out.toString();
    }
}
