/*
 * Wraps the native Bugtags library's encrypt and decrypt calls. The helper methods fix the key
 * type: 0 for local storage and 1 for remote config.
 */
package io.bugtags.platform.nat;

public class NativeKeystore {
    private static final int KEY_TYPE_LOCAL_STORE = 0;
    public static final int KEY_TYPE_REMOTE_CONFIG = 1;

    static {
        // Runs on the first use of the class; if the library is missing, an UnsatisfiedLinkError
        // is thrown at that point.
        System.loadLibrary("Bugtags");
    }

    public static String encryptLocalStore(String plainText) {
        return encrypt(KEY_TYPE_LOCAL_STORE, plainText);
    }

    public static String decryptLocalStore(String cipherText) {
        return decrypt(KEY_TYPE_LOCAL_STORE, cipherText);
    }

    public static String encryptRemoteConfig(String plainText) {
        return encrypt(KEY_TYPE_REMOTE_CONFIG, plainText);
    }

    public static String decryptRemoteConfig(String cipherText) {
        return decrypt(KEY_TYPE_REMOTE_CONFIG, cipherText);
    }

    /**
     * Callers may pass a key type directly; the helpers above pass 0 or 1.
     */
    public static native String encrypt(int keyType, String plainText);

    public static native String decrypt(int keyType, String cipherText);
}
