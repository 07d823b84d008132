/*
 * Checks the remote config the SDK gets at init; the started SDK is expected to hold version 3
 * with welcome, limit and beta. One test restarts the SDK in the same Application, then purges the
 * config and calls sync(). The other drives RemoteConfigImpl.parse directly through its rules on v
 * and d. Both tests reach the private impl by reflection, and stored() builds a fresh impl on the
 * same PlatformConfiguration to read what was persisted.
 */
package io.bugtags.platform.biz;

import io.bugtags.Backend;
import io.bugtags.BugtagsTestCase;
import io.bugtags.boost.JsonData;
import io.bugtags.example.Host;
import io.bugtags.library.AndroidAgentImpl;
import io.bugtags.library.Bugtags;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.BugtagsRemoteConfig;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.nat.NativeKeystore;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The remote config from init, kept across starts, fetched again by sync(); parse's rules. */
public class RemoteConfigTest extends BugtagsTestCase {

    private static RemoteConfigImpl impl() throws Exception {
        Field field = BugtagsRemoteConfig.class.getDeclaredField("impl");
        field.setAccessible(true);
        return (RemoteConfigImpl) field.get(Bugtags.remoteConfig());
    }

    /**
     * Counts the backend log lines that contain text. The first test compares the count before and
     * after, to tell that a new request arrived.
     */
    private static int linesWith(String text) {
        int n = 0;
        for (String line : Backend.log()) {
            if (line.contains(text)) n++;
        }
        return n;
    }

    @Test
    public void configComesFromInitIsKeptAcrossStartsAndSyncFetchesIt() throws Exception {
        assertEquals("hello", Bugtags.remoteConfig().getString("welcome"));
        assertEquals(5, Bugtags.remoteConfig().getInteger("limit"));
        assertTrue(Bugtags.remoteConfig().getBoolean("beta"));

        // A second start in this Application sends the stored version; the backend answers v 0.
        final int before = linesWith("rc 3 -> v 0");
        // Clearing both started flags and the AgentImpl lets Bugtags.start run again, as at a new
        // start.
        clearStatic(Bugtags.class, "started");
        clearStatic(AndroidAgentImpl.class, "started");
        AgentImpl.setImpl(null);
        Bugtags.start(APP_KEY, app, Bugtags.BTGInvocationEventBubble, options());
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return linesWith("rc 3 -> v 0") > before;
            }
        }, 20000));
        // One more host run handles whatever the init response left on the looper or as started
        // services.
        host.run();
        assertEquals("hello", Bugtags.remoteConfig().getString("welcome"));

        // Once the config is gone, sync() posts init again and applies what comes back.
        impl().parse(JsonData.create("{\"v\":-1}"));
        assertNull(Bugtags.remoteConfig().getString("welcome"));
        // The config is gone, so sync() has to post init again. The wait ends once welcome reads
        // hello again, and the version is then back at 3.
        Bugtags.sync();
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return "hello".equals(Bugtags.remoteConfig().getString("welcome"));
            }
        }, 20000));
        assertEquals(3, impl().getVersion());
    }

    private static JsonData rc(long v, String config) {
        // Builds parse input: v is the version, and d is the config encrypted with the
        // remote-config key type.
        return JsonData.create("{\"v\":" + v + ",\"d\":\"" + NativeKeystore.encrypt(NativeKeystore.KEY_TYPE_REMOTE_CONFIG, config) + "\"}");
    }

    /** A new impl that reads what the given one stored, as a later start does. */
    private static RemoteConfigImpl stored(RemoteConfigImpl impl) throws Exception {
        Field field = RemoteConfigImpl.class.getDeclaredField("platformConfiguration");
        field.setAccessible(true);
        RemoteConfigImpl stored = new RemoteConfigImpl();
        stored.onStart((PlatformConfiguration) field.get(impl));
        return stored;
    }

    @Test
    public void parseKeepsOnZeroReplacesOnNewVersionAndPurgesOnMinusOne() throws Exception {
        RemoteConfigImpl impl = impl();
        // v 0 keeps the current config, so welcome and version 3 stay.
        impl.parse(JsonData.create("{\"v\":0}"));
        assertEquals("hello", impl.getString("welcome"));
        assertEquals(3, impl.getVersion());

        impl.parse(rc(7, "{\"welcome\":\"seven\",\"limit\":70}"));
        assertEquals("seven", impl.getString("welcome"));
        assertEquals(70, impl.getInteger("limit"));
        // A key missing from the new config reads false through getBoolean.
        assertFalse("keys the new config lacks are gone", impl.getBoolean("beta"));
        assertEquals(7, impl.getVersion());

        // An empty config or a missing d changes nothing.
        impl.parse(rc(8, "{}"));
        // Neither v 8 with an empty config nor v 9 without d replaces anything, so version 7 stays
        // in memory and in storage.
        impl.parse(JsonData.create("{\"v\":9}"));
        assertEquals("seven", impl.getString("welcome"));
        assertEquals(7, impl.getVersion());
        assertEquals("seven", stored(impl).getString("welcome"));
        assertEquals(7, stored(impl).getVersion());

        // v -1 clears both memory and storage; a missing integer then reads 0.
        impl.parse(JsonData.create("{\"v\":-1}"));
        assertNull(impl.getString("welcome"));
        assertEquals(0, impl.getInteger("limit"));
        assertEquals(-1, impl.getVersion());
        assertNull(stored(impl).getString("welcome"));
        assertEquals(-1, stored(impl).getVersion());
    }
}
