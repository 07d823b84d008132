package io.bugtags.platform.biz;

import io.bugtags.BugtagsTestCase;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.KPreference;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.example.Host;
import io.bugtags.khttp.Response;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.PlatformOptions;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.api.ApiLoader;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cache contract that sign-in rests on: CachedHttp keeps each response under the key that
 * ApiDef.cacheKey() gives, and DataLoader applies the cached login at the next start.
 */
public class DataLoaderTest extends BugtagsTestCase {

    @Test
    public void cachedLoginIsAppliedAtTheNextStart() throws Exception {
        // Only cached data is applied: the init blocker keeps the next start from asking the backend.
        KPreference.getEditor(app).putLong("x-io.bugtags.library-init_blocker-" + APP_KEY, Long.MAX_VALUE / 2).commit();
        String token = login("alice@example.com", "alice-pass").optJson("data").optString("access_token");
        assertEquals("", SdkConfig.getAccessToken());
        List<String> avatars = nextStart();
        assertEquals(token, SdkConfig.getAccessToken());
        assertEquals("Alice", GlobalVar.getsInstance().getUser().optString("nickname"));
        assertEquals(3, GlobalVar.getsInstance().getMember().length());
        assertEquals(1, avatars.size());
        assertTrue(avatars.get(0).endsWith("/avatars/alice"));

        // A failed login is cached too; it must not sign the user out at the next start.
        assertFalse(login("fail-" + System.nanoTime() + "@example.com", "wrong").optInt("ret") == 0);
        nextStart();
        assertEquals(token, SdkConfig.getAccessToken());
    }

    /** Starts a new DataLoader as the next start does; returns the avatars it set up. */
    private List<String> nextStart() throws Exception {
        final List<String> avatars = new ArrayList<String>();
        PlatformConfiguration configuration = new PlatformConfiguration(app, APP_KEY, 2, new PlatformOptions.Builder().build());
        new DataLoader(configuration, null, new DataLoader.BackendSettingResolver() {
            @Override
            public void onSetupAvatar(String url) {
                avatars.add(url);
            }

            @Override
            public void onSetDisablePlugins(JsonData array) {
            }

            @Override
            public void onInvocationModeUpdate(int mode) {
            }
        }).start();
        // Cache loads run in order on one thread, so this one finishes after DataLoader's.
        cached(ApiDef.PASSPORT);
        return avatars;
    }

    private JsonData login(String email, String password) throws Exception {
        final JsonData[] response = new JsonData[1];
        ApiLoader.loadPassportRemote(email, password, null, null, new Response.Listener<JsonData>() {
            @Override
            public void onResponse(JsonData jsonData) {
                response[0] = jsonData;
            }
        }, null);
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return response[0] != null;
            }
        }, 20000));
        return response[0];
    }

    private JsonData cached(ApiDef api) throws Exception {
        final JsonData[] cache = new JsonData[1];
        CachedHttp.loadCache(api.cacheKey(), new CachedHttp.CacheLoadedCallback() {
            @Override
            public void onCacheLoaded(JsonData jsonData) {
                cache[0] = jsonData;
            }
        });
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return cache[0] != null;
            }
        }, 5000));
        return cache[0];
    }
}
