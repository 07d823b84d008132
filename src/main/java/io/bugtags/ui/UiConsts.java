/*
 * Keys and values shared by the UI classes: preference keys, Intent extra names, command codes for
 * the service and the activity, sign-in error codes, and a builder for thumbnail logo URLs.
 */
package io.bugtags.ui;

import java.util.Locale;

public class UiConsts {
    public static final String KPREFERENCE_KEY_GUIDE_SHOW = "x-io.bugtags.library-guide_shown";
    public static final String KPREFERENCE_KEY_BUBBLE_POS_X = "x-io.bugtags.library-button_pos_x";
    public static final String KPREFERENCE_KEY_BUBBLE_POS_Y = "x-io.bugtags.library-button_pos_y";
    public static final String KPREFERENCE_KEY_PERMISSION_REQ = "x-io.bugtags.library-permission-req";

    public static final String START_TYPE_KEY = "start_type";
    public static final String UPDATE_LOGO_URL_KEY = "update_logo_url";
    public static final String INVOCATION_EVENT_TYPE_KEY = "invocation_event_type";
    public static final String INVOCATION_EVENT_START_TYPE_KEY = "invocation_event_start_type";
    public static final String CAPTURE_PLUS_KEY = "capture_plus_file_path";
    /**
     * Commands for the service, read under start_type. The value 100 also appears as
     * START_TYPE_REPORT, but that one is read under the activity's "type" extra, so the two never
     * meet.
     */
    public static final int START_TYPE_UPDATE_LOGO = 100;
    public static final int START_TYPE_RESUME = 1;
    public static final int START_TYPE_PAUSE = 2;
    public static final int START_TYPE_RESET = 3;
    public static final int START_TYPE_LOCK = 4;
    public static final int START_TYPE_UNLOCK = 5;
    public static final int START_TYPE_SHOW_PROGRESS = 6;
    public static final int START_TYPE_HIDE_PROGRESS = 7;
    public static final int START_TYPE_CAPTURE_PLUS = 8;
    public static final int START_TYPE_SET_INVOCATION = 9;


    /**
     * Read by UiActivity from the "type" extra; report is the default there.
     */
    public static final int START_TYPE_REPORT = 100;
    public static final int START_TYPE_LOGIN = 300;

    /**
     * The %s takes the method name, as in the warning from setInvokeEvent.
     */
    public static final String METHOD_INVOKE_FAILED_FMT = "BUGTAGS: Bugtags.%s invoke failed, please invoke Bugtags.start before it";

    // Sign in
    public static final int ERROR_CAPTCHA_NEEDED = 100007;
    public static final int ERROR_CAPTCHA_INVALID = 100006;


    private static String thumbnail(String url, int width, int height) {
        return String.format(Locale.getDefault(), "%s@1e_%dw_%dh_1c_0i_1o_85Q_1x.jpg", url, width, height);
    }

    /**
     * Logos are square, so the one size is used for both width and height.
     */
    public static String logoUrl(String originLogoUrl, int logoSize) {
        return thumbnail(originLogoUrl, logoSize, logoSize);
    }
}
