/*
 * Starts the SDK with another app key whose backend settings disable one plugin id, then registers
 * two plugins that record their lifecycle calls. Robolectric's log under the tag "Bugtags" shows
 * which check refused each plugin. After a log line and user data, the refused plugins have
 * received nothing, and unregistering one still calls its onStop.
 */
package io.bugtags;

import android.content.Context;

import io.bugtags.library.Bugtags;
import io.bugtags.platform.IPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Plugins with the app whose backend settings disable "io.example.disabled". The plugin check
 * refuses every id, so what shows is the refusal and which check refused.
 */
public class PluginTest extends BugtagsTestCase {

    @Override
    protected String appKey() {
        // With this key the SDK receives different settings at init than with the default key.
        return "anon-app-key";
    }

    static class Plugin implements IPlugin {
        final String id;
        /**
         * Call names in the order they arrive.
         */
        final List<String> calls = new ArrayList<String>();

        Plugin(String id) {
            this.id = id;
        }

        @Override
        public void onStart(Context context, HashMap<String, String> params) {
            calls.add("start");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        @Override
        public String pluginIdentifier() {
            return id;
        }

        @Override
        public void onReceiveBugtagsMessage(int messageType, String message) {
            calls.add("message " + messageType);
        }
    }

    private static boolean logged(String text) {
        // Searches every message logged under the Bugtags tag so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Bugtags")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void unverifiedAndDisabledPluginsAreRefusedAndNeverStarted() throws Exception {
        Plugin other = new Plugin("io.example.other");
        Plugin disabled = new Plugin("io.example.disabled");
        assertFalse(Bugtags.registerPlugin(other));
        // The first plugin's refusal comes from the verification check, not from the disabled
        // list.
        assertTrue("refused by the plugin check", logged("failed for verification"));
        assertFalse(Bugtags.registerPlugin(disabled));
        assertTrue("refused by the backend's dp list", logged("failed for disabled: io.example.disabled"));

        Bugtags.log("plugin-test-log");
        Bugtags.setUserData("plugin-test", "data");
        // The SDK's log and user-data activity did not reach either refused plugin.
        assertTrue(other.calls.isEmpty());
        assertTrue(disabled.calls.isEmpty());

        Bugtags.unregisterPlugin(other);
        // unregisterPlugin calls onStop even for a plugin whose registration was refused.
        assertEquals("[stop]", other.calls.toString());
    }
}
