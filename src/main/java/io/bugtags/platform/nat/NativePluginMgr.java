/*
 * Loads the native Bugtags library and asks it whether a plugin id passes verification.
 */
package io.bugtags.platform.nat;

public class NativePluginMgr {
    static {
        System.loadLibrary("Bugtags");
    }

    public static native boolean verifyId(String pluginId);
}
