/*
 * Loads the native Bugtags library and exposes its native encryption of an app key.
 */
package io.bugtags.platform.nat;

public class NativeAppKeySign {
    static {
        System.loadLibrary("Bugtags");
    }

    public static native String encrypt(String appKey);
}
