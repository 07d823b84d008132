/*
 * Starts the SDK with location tracking, log level 4, an explicit version name and code, crash
 * screenshots, sign-in off and test mode. It then checks what each option does. A feedback carries
 * the faked location, verbose lines appear under the Bugtags tag, the remote config comes from the
 * test config, and the avatar item is hidden. A crash on a worker thread is kept on disk with a
 * screenshot and the given version.
 */
package io.bugtags;

import android.Manifest;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.KCache;
import io.bugtags.example.ExampleActivity;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;
import io.bugtags.library.BugtagsOptions;
import io.bugtags.platform.harvest.Image;
import io.bugtags.ui.fab.FabMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Location in the device info, and every start option reaching its module. */
public class StartOptionsTest extends BugtagsTestCase {

    /** Runs before Bugtags.start: the app holds the location permissions and the device has a fix. */
    @Override
    protected BugtagsOptions options() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Enables the network provider and sets a last known fix on the shadow manager, so a
        // location is available without waiting for updates.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // build() is cast to BugtagsOptions.
        return (BugtagsOptions) new BugtagsOptions.Builder().trackingLocation(true).logLevel(4).versionName("22.0-options")
                .versionCode(2201).crashWithScreenshot(true).enableUserSignIn(false).inTestMode(true).build();
    }

    @Test
    public void locationIsInTheDeviceInfo() throws Exception {
        Bugtags.sendFeedback("location-in-device");
        // issueContaining returns the issue whose JSON contains the marker; its device info must
        // carry the fix's coordinates to 1e-9.
        JsonData device = issueContaining("location-in-device").optJson("env").optJson("device");
        assertEquals(31.2304, device.optDouble("latitude"), 1e-9);
        assertEquals(121.4737, device.optDouble("longitude"), 1e-9);
    }

    @Test
    public void everyOptionReachesItsModule() throws Exception {
        // The bubble and screenshot need a resumed activity, which this test builds for itself.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        host.run();
        boolean verbose = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bugtags")) {
            // `|=` keeps the flag true once any Bugtags-tagged VERBOSE line has been seen.
            verbose |= item.type == Log.VERBOSE;
        }
        assertTrue("log level 4 shows v", verbose);
        assertTrue("test config", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                // Test mode makes the SDK fetch a config whose welcome is "hello tester", where
                // StartTest's plain start sees "hello".
                return Bugtags.remoteConfig().getString("welcome").equals("hello tester");
            }
        }, 20000));
        FabMenu menu = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Keeps the last FabMenu found among the windows.
            menu = view instanceof FabMenu ? (FabMenu) view : menu;
        }
        // Item 1 is the avatar item; with sign-in off it must stay invisible.
        assertEquals("no avatar item without sign-in", View.INVISIBLE, menu.getItem(1).getVisibility());

        // An uncaught exception on a new thread; the wait below finds the crash saved in the issue
        // directory.
        new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException("options-reach-modules");
            }
        }.start();
        final JsonData[] kept = new JsonData[1];
        assertTrue("crash kept with its screenshot", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                // listFiles gives null when the directory does not exist yet, which is replaced by
                // an empty array.
                File[] files = new File(KCache.getIssueDir()).listFiles();
                for (File file : files == null ? new File[0] : files) {
                    String text = IoUtils.readFile(file.getPath());
                    if (text.contains("options-reach-modules")) {
                        kept[0] = JsonData.create(text);
                    }
                }
                return kept[0] != null;
            }
        }, 20000));
        // The issue stores the screenshot path under Image.X_CLIENT_IMAGE_FILE_PATH; decoding it
        // with a positive width shows that it is a real image.
        File shot = new File(kept[0].optJson("image").optString(Image.X_CLIENT_IMAGE_FILE_PATH));
        assertTrue(shot.getPath(), shot.length() > 0 && BitmapFactory.decodeFile(shot.getPath()).getWidth() > 0);
        JsonData appInfo = kept[0].optJson("env").optJson("app");
        assertEquals("22.0-options", appInfo.optString("version_name"));
        assertEquals(2201, appInfo.optInt("version_code"));
    }
}
