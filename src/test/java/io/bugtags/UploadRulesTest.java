/*
 * With a mobile network active and Wi-Fi-only uploading turned on, a feedback is saved as an issue
 * file with upload status 2, and the backend receives nothing. Switching the shadow network to
 * Wi-Fi and sending the connectivity broadcast makes the SDK upload it as type 4 and delete the
 * file.
 */
package io.bugtags;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.bugtags.boost.IoUtils;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.KCache;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wi-Fi only uploads keep issues on disk until a connectivity broadcast finds Wi-Fi. */
public class UploadRulesTest extends BugtagsTestCase {

    @Test
    public void wifiOnlyKeepsIssuesUntilTheBroadcastFindsWifi() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Bugtags.setUploadDataOnlyViaWiFi(true);
        Bugtags.sendFeedback("wifi-only-upload");
        // Waits for the issue file to be written before its status is read.
        assertTrue("kept on disk", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                return kept("wifi-only-upload") != null;
            }
        }, 20000));
        assertEquals(2, kept("wifi-only-upload").optInt("x-client-issue-upload-status"));
        assertNull(Backend.issueContaining("wifi-only-upload"));

        network(ConnectivityManager.TYPE_WIFI);
        // Changing the active network alone announces nothing; the broadcast prompts the SDK to
        // check again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(4, issueContaining("wifi-only-upload").optInt("type"));
        assertTrue("sent issue left the disk", host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() throws Exception {
                return kept("wifi-only-upload") == null;
            }
        }, 20000));
    }

    /**
     * Sets a connected NetworkInfo of the given type as the active network on the shadow
     * ConnectivityManager.
     */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The issue file on disk whose JSON contains the marker, or null. */
    private static JsonData kept(String marker) throws Exception {
        // A missing directory counts as empty; the first file whose text contains the marker is
        // parsed and returned.
        File[] files = new File(KCache.getIssueDir()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String text = IoUtils.readFile(file.getPath());
            if (text.contains(marker)) {
                return JsonData.create(text);
            }
        }
        return null;
    }
}
