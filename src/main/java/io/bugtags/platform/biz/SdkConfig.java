/*
 * Static, process-wide request settings: API prefix, app key, device id, language, access token,
 * package name and SDK version. init must run before the getters give useful values; until then
 * the string fields hold empty strings or null. init loads the access token from preferences and
 * setAccessToken writes it back, and each hover command name is built by prefixing the package
 * name.
 */
package io.bugtags.platform.biz;

import android.content.Context;
import android.text.TextUtils;

import io.bugtags.boost.DeviceUuid;
import io.bugtags.boost.KLog;
import io.bugtags.boost.KPreference;

import java.util.Locale;

public class SdkConfig {

    /**
     * init replaces {HOST} with the environment host; until then sApiPrefix still holds the
     * placeholder form.
     */
    private static String sApiStandardPrefix = "{HOST}/api";
    private static String sApiPrefix = sApiStandardPrefix;
    private static HttpEnvironment sHttpEnvironment;

    private static final String HOVER_CMD_FAB_REPORT = "com.bugtags.library.fab.report";
    private static final String HOVER_CMD_FAB_PORTAL = "com.bugtags.library.fab.portal";
    private static final String HOVER_CMD_FAB_CONFIRM = "com.bugtags.library.fab.confirm";
    private static final String HOVER_CMD_FAB_CANCEL = "com.bugtags.library.fab.cancel";
    private static final String HOVER_CMD_FAB_RESTART_LOG = "com.bugtags.library.fab.restart.log";

    private static String sAppKey = "";
    private static final int OS_TYPE_ANDROID = 2;

    private static String sUuid = "";

    private static String sLang = "";

    private static String sAccessToken = "";
    private static String sPackageName;
    private static String sSdkVersion;

    /**
     * Shake and bubble are the bits 1 and 2, so both together give 3; none is 0 and oneshot is the
     * plain value 99.
     */
    public static final int BTGInvocationEventNone = 0;
    public static final int BTGInvocationEventShake = 1 << 0;
    public static final int BTGInvocationEventBubble = 1 << 1;
    public static final int BTGInvocationEventOneshot = 99;

    public static void init(Context context, String appKey, String pkgName, HttpEnvironment aHttpEnvironment, String aSdkVersion) {
        sHttpEnvironment = aHttpEnvironment;
        // Needs a non-null environment; a host H yields the prefix H/api.
        sApiPrefix = sApiStandardPrefix.replace("{HOST}", sHttpEnvironment.getHost());
        sAppKey = appKey;
        sUuid = DeviceUuid.ID(context);

        // The language starts as the device locale's toString form, such as en_US, and setLang can
        // replace it later.
        sLang = Locale.getDefault().toString();

        // A missing token reads as the empty-string default passed here.
        sAccessToken = KPreference.getPreferences(context).getString(Consts.KPREFERENCE_KEY_ACCESS_TOKEN, "");

        sPackageName = pkgName;

        sSdkVersion = aSdkVersion;

        KLog.v("Try load access_token from cache : ", TextUtils.isEmpty(sAccessToken) ? "empty" : "loaded");
    }


    public static String getApiPrefix() {
        return sApiPrefix;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static int getOsType() {
        return OS_TYPE_ANDROID;
    }

    public static String getSdkVersion() {
        return sSdkVersion;
    }

    public static String getAccessToken() {
        return sAccessToken;
    }

    /**
     * With a null context neither the memory value nor the stored one changes; otherwise the token
     * is set in memory and then persisted.
     */
    public static void setAccessToken(String accessToken, Context context) {
        if (context == null) {
            KLog.w("Context is null!");
            return;
        }

        sAccessToken = accessToken;

        // 将access_token持久化
        KPreference.getEditor(context).putString(Consts.KPREFERENCE_KEY_ACCESS_TOKEN, accessToken).commit();
        KLog.i("Save access_token");
    }

    public static String getUuid() {
        return sUuid;
    }

    public static void setLang(String mLang) {
        // Empty or unchanged languages are ignored, so setLang can never set sLang back to empty.
        if (TextUtils.isEmpty(mLang) || mLang.equals(sLang)) {
            return;
        }
        sLang = mLang;
    }

    public static String getLang() {
        return sLang;
    }

    /**
     * Each command is the package name, a dot, then the constant; before init the prefix is the
     * text null, since %s formats a null string that way.
     */
    public static String getHoverCmdFabCancel() {
        return String.format("%s.%s", sPackageName, HOVER_CMD_FAB_CANCEL);
    }

    public static String getHoverCmdFabConfirm() {
        return String.format("%s.%s", sPackageName, HOVER_CMD_FAB_CONFIRM);
    }

    public static String getHoverCmdFabPortal() {
        return String.format("%s.%s", sPackageName, HOVER_CMD_FAB_PORTAL);
    }

    public static String getHoverCmdFabReport() {
        return String.format("%s.%s", sPackageName, HOVER_CMD_FAB_REPORT);
    }

    public static String getHoverCmdFabRestartLog() {
        return String.format("%s.%s", sPackageName, HOVER_CMD_FAB_RESTART_LOG);
    }
}
