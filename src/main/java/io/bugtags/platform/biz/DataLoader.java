/*
 * Loads the app's init data from the HTTP cache and the server and passes it on. Members and user
 * go to the GlobalVar singleton, settings go to PlatformConfiguration and the
 * BackendSettingResolver callbacks, and the rc block goes to RemoteConfigImpl. start must run
 * first, because it creates remoteConfigImpl, which the init request body and setRemoteConfig
 * read. start asks the cache for init and passport data, then skips the network init while a
 * per-app-key timestamp in preferences lies in the future. A successful response can move that
 * timestamp forward by a number of days the server sends.
 */
package io.bugtags.platform.biz;

import android.text.TextUtils;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;
import io.bugtags.boost.KPreference;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.khttp.KHttpError;
import io.bugtags.khttp.Response;
import io.bugtags.platform.BugtagsRemoteConfig;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.api.ApiLoader;
import io.bugtags.platform.harvest.Environment;
import io.bugtags.platform.harvest.log.UserData;

import java.io.IOException;

public class DataLoader {

    private PlatformConfiguration platformConfiguration;
    private Environment environment;
    private BugtagsRemoteConfig bugtagsRemoteConfig;
    private BackendSettingResolver backendSettingResolver;
    /**
     * Created in start; the init request hook and setRemoteConfig use it, so loadAppInitRemote
     * must not be called before start.
     */
    private RemoteConfigImpl remoteConfigImpl;
    /**
     * Optional; when set, its map goes into the init request body as user_data.
     */
    private UserData userData;

    public BugtagsRemoteConfig getRemoteConfig() {
        return bugtagsRemoteConfig;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    public DataLoader(PlatformConfiguration platformConfiguration, Environment environment, BackendSettingResolver backendSettingResolver) {
        this.platformConfiguration = platformConfiguration;
        this.environment = environment;
        this.backendSettingResolver = backendSettingResolver;
    }

    public void start() {
        // onStart restores the stored config and version before any request, so the rc version
        // sent with the init call reflects the last saved config.
        remoteConfigImpl = new RemoteConfigImpl();
        bugtagsRemoteConfig = new BugtagsRemoteConfig(remoteConfigImpl);
        remoteConfigImpl.onStart(platformConfiguration);

        CachedHttp.loadCache(ApiDef.INIT.cacheKey(), new CachedHttp.CacheLoadedCallback() {
            @Override
            public void onCacheLoaded(JsonData cache) {
                KLog.v("init", cache);
                // Cached init data is applied only when its data object is non-empty; this path
                // leaves the blocker and the remote config alone.
                if (cache.optJson("data").length() > 0) {
                    setupInitData(cache.optJson("data"));
                }
            }
        });
        setupPassportData();

        // The cache lookups above are issued before this check, so a blocked start still asks for
        // cached init and passport data.
        if (shouldBlockInit()) {
            return;
        }

        // The null error listener makes loadAppInitRemote install its logging default.
        loadAppInitRemote(new Response.Listener<JsonData>() {
            @Override
            public void onResponse(JsonData response) {
                KLog.v("init", response);
                if (response.optJson("data").length() > 0) {
                    setupInitData(response.optJson("data"));

                    // p is a number of days: 3 moves the next allowed init to now plus 259200
                    // seconds, while 0 or less clears the blocker so the next start calls the
                    // server.
                    int p = response.optJson("data").optJson("settings").optInt("p");
                    KLog.i("block day", p);
                    setBlockInit(p);

                    JsonData extra = response.optJson("data").optJson("extra");
                    if (extra.has("rc")) {
                        setRemoteConfig(extra.optJson("rc"));
                    }
                } else {
                    KLog.w("Bugtags Init Error! Empty Data!");
                }
            }
        }, null);
    }

    /**
     * Skips an empty rc object; parse then treats v 0 as no change and v -1 as a purge.
     */
    private void setRemoteConfig(JsonData extra) {
        if (extra.length() <= 0) {
            return;
        }
        remoteConfigImpl.parse(extra);
    }

    /**
     * Both times are epoch seconds; a missing key reads as 0, which never blocks.
     */
    private boolean shouldBlockInit() {
        String initBlockerKey = getInitBlockerKey();
        long next = KPreference.getPreferences(platformConfiguration.getContext()).getLong(initBlockerKey, 0);
        long now = System.currentTimeMillis() / 1000;
        KLog.i(initBlockerKey, next, now);
        return next > now;
    }

    private void setBlockInit(final int p) {
        String initBlockerKey = getInitBlockerKey();
        KLog.i(initBlockerKey);
        if (p > 0) {
            // Example: p = 2 at now = 1000 stores 1000 + 172800 = 173800.
            long next = System.currentTimeMillis() / 1000 + 86400 * p; // day to second
            KPreference.getEditor(platformConfiguration.getContext())
                    .putLong(initBlockerKey, next)
                    .commit();
            KLog.i("put", next);
        } else {
            KLog.i("remove");
            KPreference.getEditor(platformConfiguration.getContext())
                    .remove(initBlockerKey)
                    .commit();
        }
    }

    /**
     * Null listeners get defaults. The default success listener applies init data and the remote
     * config; unlike the listener in start, it does not set the blocker.
     */
    public void loadAppInitRemote(Response.Listener<JsonData> listener,
                                  Response.ErrorListener errorListener) {

        if (listener == null) {
            listener = new Response.Listener<JsonData>() {
                @Override
                public void onResponse(JsonData response) {
                    KLog.v("init", response);
                    if (response.optJson("data").length() > 0) {
                        setupInitData(response.optJson("data"));
                        setRemoteConfig(response.optJson("data").optJson("extra").optJson("rc"));
                    } else {
                        KLog.w("Bugtags Init Error! Empty Data!");
                    }
                }
            };

        }

        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(KHttpError error) {
                    KLog.v("Bugtags Init Error: ", error.getMessage());
                    KLog.w("Bugtags Init Error: ", error);
                }
            };
        }

        // Expects exactly one argument, the JsonStream being written for the request body, and
        // appends fields to it; any other argument count leaves the body untouched.
        CommonListener commonListener = new CommonListener() {
            @Override
            public void commonTrigger(Object receiver, Object... args) {
                if (args == null || args.length != 1) {
                    return;
                }
                JsonStream outJsonStream = ((JsonStream) args[0]);
                try {
                    // rc is the stored config version, -1 when none is kept; testing is added only
                    // in test mode, and user_data only after setUserData.
                    outJsonStream.name("rc").value(remoteConfigImpl.getVersion());
                    if (platformConfiguration.getPlatformOptions().isInTestMode()) {
                        outJsonStream.name("testing").value(1L);
                    }
                    if (userData != null) {
                        outJsonStream.name("user_data").value(userData.getMap());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        ApiLoader.loadInitRemote(environment, platformConfiguration.getContext(), listener, errorListener, commonListener);

    }

    /**
     * Refreshes only the member list; setupMembersData keeps the old list unless ret is 0.
     */
    public void loadMembersRemote() {
        ApiLoader.loadMemberRemote(new Response.Listener<JsonData>() {
            @Override
            public void onResponse(JsonData response) {
                KLog.v("member", response);
                setupMembersData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(KHttpError error) {
                KLog.w("Bugtags Load Member Error: ", error);
            }
        });
    }

    /**
     * Passport data comes only from cache here. The token is also persisted through SdkConfig.
     * Failed logins are cached too (with data.url for the captcha), so only ret 0 counts.
     */
    private void setupPassportData() {
        CachedHttp.loadCache(ApiDef.PASSPORT.cacheKey(), new CachedHttp.CacheLoadedCallback() {
            @Override
            public void onCacheLoaded(JsonData cache) {
                KLog.v("passport", cache);
                if (cache.optInt("ret") == 0 && cache.optJson("data").length() > 0) {
                    JsonData jsonObject = cache.optJson("data");
                    String access_token = jsonObject.optString("access_token");
                    JsonData userData = jsonObject.optJson("user");
                    JsonData memberData = jsonObject.optJson("members");

                    // Token, user and members are applied in that order; the avatar callback runs
                    // only for a non-empty avatar string.
                    SdkConfig.setAccessToken(access_token, platformConfiguration.getContext());
                    GlobalVar.getsInstance().setUser(userData);
                    GlobalVar.getsInstance().setMembers(memberData);

                    if (userData.optString("avatar").length() > 0) {
                        backendSettingResolver.onSetupAvatar(userData.optString("avatar"));
                    }
                }
            }
        });
    }

    /**
     * A null body or a non-zero ret leaves the stored members unchanged.
     */
    private void setupMembersData(JsonData body) {
        if (body != null && body.optInt("ret") == 0) {
            JsonData data = body.optJson("data");
            KLog.v("data:", data);
            GlobalVar.getsInstance().setMembers(data);
        }
    }

    /**
     * Members and user are replaced on every call with whatever optJson yields, while each setting
     * is applied only when its key is present, so absent settings keep their earlier values.
     */
    private void setupInitData(JsonData data) {
        // members
        JsonData mMembers = data.optJson("members");
        GlobalVar.getsInstance().setMembers(mMembers);

        // settings
        JsonData mSettings = data.optJson("settings");
        if (mSettings.length() > 0) {
            if (mSettings.has("anon")) {
                platformConfiguration.setAnonymousReport(mSettings.optInt("anon") == 1);
            }

            JsonData versionData = mSettings.optJson("version");
            String mMsg = versionData.optString("m");
            if (!TextUtils.isEmpty(mMsg)) {
                KLog.w("Bugtags", mMsg);
            }

            if (mSettings.has("mode")) {
                int invocationMode = mSettings.optInt("mode");
                if (backendSettingResolver != null) {
                    backendSettingResolver.onInvocationModeUpdate(invocationMode);
                }
            }

            if (mSettings.has("dp")) {
                JsonData mDisablePlugins = mSettings.optJson("dp");
                // dp is passed on only when non-empty, so an empty list never clears plugins
                // disabled earlier.
                if (mDisablePlugins.length() > 0 && backendSettingResolver != null) {
                    backendSettingResolver.onSetDisablePlugins(mDisablePlugins);
                }
            }
        }

        // user
        JsonData mUser = data.optJson("user");
        GlobalVar.getsInstance().setUser(mUser);
        if (mUser.optString("avatar").length() > 0) {
            backendSettingResolver.onSetupAvatar(mUser.optString("avatar"));
        }

    }

    /**
     * Scopes the blocker to the app key, joined to the base key with a hyphen, so different app
     * keys keep separate blockers.
     */
    private String getInitBlockerKey() {
        return String.format("%s-%s", Consts.KPREFERENCE_KEY_INIT_BLOCKER, platformConfiguration.getAppKey());
    }

    /**
     * Receives backend settings: the avatar URL, the disabled-plugin array and the invocation mode
     * number.
     */
    public interface BackendSettingResolver {
        void onSetupAvatar(String url);

        void onSetDisablePlugins(JsonData array);

        void onInvocationModeUpdate(int mode);
    }
}
