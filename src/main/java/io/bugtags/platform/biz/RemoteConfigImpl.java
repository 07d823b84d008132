/*
 * Holds the remote config object and its version, stored encrypted in preferences under keys split
 * by test mode. onStart restores both and must come before parse, which applies a server rc block.
 * In parse, v 0 changes nothing, v -1 wipes memory and storage, and any other v whose d decrypts
 * to a non-empty object replaces the config and stores the still-encrypted d with that version.
 * The typed getters read the in-memory config and return null, 0 or false while none is held.
 */
package io.bugtags.platform.biz;

import android.text.TextUtils;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.KLog;
import io.bugtags.boost.KPreference;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.nat.NativeKeystore;

import java.util.Locale;

public class RemoteConfigImpl {

    /**
     * -1 means no config; DataLoader sends this value as rc in the init request.
     */
    private long version = -1;
    private JsonData configData;
    private PlatformConfiguration platformConfiguration;
    /**
     * 0 or 1, set in onStart and substituted into both preference keys.
     */
    private int inTestMode;

    void onStart(PlatformConfiguration platformConfiguration) {
        this.platformConfiguration = platformConfiguration;
        inTestMode = platformConfiguration.getPlatformOptions().isInTestMode() ? 1 : 0;

        // Only the encrypted text is stored; it is decrypted here on each start.
        String serializedConfig = KPreference.getPreferences(platformConfiguration.getContext()).getString(getCacheKeyConfig(), null);
        if (serializedConfig != null) {
            String data = NativeKeystore.decryptRemoteConfig(serializedConfig);
            KLog.i(data);
            configData = JsonData.create(data);
        }
        version = KPreference.getPreferences(platformConfiguration.getContext()).getLong(getCacheKeyVersion(), -1);
        KLog.i(configData, version);
    }

    void parse(JsonData json) {
        KLog.i(json);
        long v = json.optLong("v");
        if (v == 0) {
            return;
        }
        if (v == -1) {
            purge();
            return;
        }
        String d = json.optString("d");
        if (!TextUtils.isEmpty(d)) {
            String data = NativeKeystore.decryptRemoteConfig(d);
            KLog.i("decrypted", data);
            JsonData jsonData = JsonData.create(data);
            KLog.i("before", configData, version);
            KLog.i(jsonData.length());
            // A payload that decrypts to nothing leaves the previous config and version in place.
            if (jsonData.length() > 0) {
                configData = jsonData;
                version = v;
                // The encrypted d is persisted, not the decrypted text, which matches what onStart
                // decrypts.
                KPreference.getEditor(platformConfiguration.getContext())
                        .putString(getCacheKeyConfig(), d)
                        .putLong(getCacheKeyVersion(), version)
                        .commit();
            }
            KLog.i("after", configData, version);
        }
    }

    long getVersion() {
        return version;
    }

    private void purge() {
        version = -1;
        configData = null;
        KPreference.getEditor(platformConfiguration.getContext())
                .remove(getCacheKeyConfig())
                .remove(getCacheKeyVersion())
                .commit();
    }

    /**
     * Example: with inTestMode 1 the config key ends in _1, and with 0 it ends in _0.
     */
    private String getCacheKeyConfig() {
        return String.format(Locale.getDefault(), Consts.KPREFERENCE_KEY_REMOTE_CONFIG_CONFIG, inTestMode);
    }

    private String getCacheKeyVersion() {
        return String.format(Locale.getDefault(), Consts.KPREFERENCE_KEY_REMOTE_CONFIG_VERSION, inTestMode);
    }

    public String getString(String key) {
        KLog.i(key, configData);
        return configData == null ? null : configData.optString(key);
    }

    public int getInteger(String key) {
        KLog.i(key, configData);
        return configData == null ? 0 : configData.optInt(key);
    }

    public boolean getBoolean(String key) {
        KLog.i(key, configData);
        return configData == null ? false : configData.optBoolean(key);
    }


}
