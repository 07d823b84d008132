/*
 * Contract for a plugin that is started with a context and string parameters and named by its
 * identifier. It then receives messages tagged with one of the six message-type codes declared
 * here.
 */
package io.bugtags.platform;

import android.content.Context;

import java.util.HashMap;

public interface IPlugin {
    public static final int BTGMessageTypeDeviceInfo = 0;
    public static final int BTGMessageTypeUserStep = 1;
    public static final int BTGMessageTypeUserData = 2;
    public static final int BTGMessageTypeConsoleLog = 3;
    public static final int BTGMessageTypeBugtagsLog = 4;
    public static final int BTGMessageTypeNetworkLog = 5;

    void onStart(Context context, HashMap<String, String> params);

    void onStop();

    String pluginIdentifier();

    void onReceiveBugtagsMessage(int messageType, String message);
}
