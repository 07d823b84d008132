/*
 * Shared constants for this package: request timeouts in milliseconds, server error codes, a view
 * tag, and the preference keys under which DataLoader, RemoteConfigImpl and SdkConfig keep state
 * between launches.
 */
package io.bugtags.platform.biz;

public class Consts {

    public static final String FAB_VIEW_TAG = "X-COM-BUGTAGS-FAB-VIEW-TAG";

    // 接口请求超时
    public static final int REQUEST_TIMEOUT_API_MILLIS = 30 * 1000;
    // 耗时的接口请求超时
    public static final int REQUEST_TIMEOUT_HEAVY_API_MILLIS = 30 * 1000;
    /**
     * The heavy upload timeout allows twice the normal upload time, 60000 ms against 30000 ms.
     */
    public static final int REQUEST_TIMEOUT_UPLOAD_MILLIS = 30 * 1000;
    public static final int REQUEST_TIMEOUT_HEAVY_UPLOAD_MILLIS = 60 * 1000;

    // 创建的bug重复
    public static final int ERROR_CREATE_REPEAT = 100401;
    public static final int ERROR_CREATE_POSITION = 100505;
    // APP不存在
    public static final int ERROR_RESP_APP_NOT_FOUND = 100301;
    // APP不匹配
    public static final int ERROR_RESP_APP_NOT_MATCH = 100303;
    // 上传的图片不存在
    public static final int ERROR_IMAGE_UPLOAD_NOT_EXIST = 100201;

    /**
     * 存放token
     */
    static final String KPREFERENCE_KEY_ACCESS_TOKEN = "x-io.bugtags.library-access_token";

    /**
     * 控制接口init加载频率
     */
    static final String KPREFERENCE_KEY_INIT_BLOCKER = "x-io.bugtags.library-init_blocker";

    /**
     * RC
     */
    static final String KPREFERENCE_KEY_REMOTE_CONFIG_VERSION = "x-io.bugtags.library-remote_config_version_%d";
    /**
     * Like the version key above, the %d takes RemoteConfigImpl's test-mode flag, 0 or 1, so test
     * and production configs are stored under separate keys.
     */
    static final String KPREFERENCE_KEY_REMOTE_CONFIG_CONFIG = "x-io.bugtags.library-remote_config_config_%d";

}
