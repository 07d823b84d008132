/*
 * STAND-IN for the maker's native library libBugtags, which cannot be had here. It is not the
 * maker's code and holds none of its keys; it does plainly what the three classes in
 * io.bugtags.platform.nat declare, so that the SDK runs:
 *
 *  - NativeAppKeySign.encrypt(appKey): the 64-bit FNV-1a digest of the key's UTF-8 bytes, as 16
 *    lower-case hex digits. The backend stand-in (stubs/server) computes the same to know the app.
 *  - NativeKeystore.encrypt/decrypt(keyType, text): byte i of the UTF-8 text is XORed with
 *    (0x5A + 31 * keyType + 7 * i) & 0xFF and written as two hex digits; decrypt reverses it. Not
 *    secret, only not plain text on disk. The backend stand-in uses key type 1 for the remote config.
 *  - NativePluginMgr.verifyId(id): the plugin check verifies plugins for the maker, a licence-like
 *    check that stays in force: this stand-in refuses every id.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_io_bugtags_platform_nat_NativeAppKeySign_encrypt(JNIEnv *env, jclass cls, jstring appKey) {
    if (appKey == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, appKey, NULL);
    unsigned long long h = 0xcbf29ce484222325ULL;
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) {
        h ^= *p;
        h *= 0x100000001b3ULL;
    }
    (*env)->ReleaseStringUTFChars(env, appKey, s);
    char out[17];
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}

static unsigned char mask(jint keyType, size_t i) {
    return (unsigned char) ((0x5A + 31 * keyType + 7 * i) & 0xFF);
}

JNIEXPORT jstring JNICALL Java_io_bugtags_platform_nat_NativeKeystore_encrypt(JNIEnv *env, jclass cls, jint keyType, jstring text) {
    if (text == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(s);
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) {
        sprintf(out + 2 * i, "%02x", (unsigned char) s[i] ^ mask(keyType, i));
    }
    out[2 * n] = 0;
    (*env)->ReleaseStringUTFChars(env, text, s);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int hexValue(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_io_bugtags_platform_nat_NativeKeystore_decrypt(JNIEnv *env, jclass cls, jint keyType, jstring text) {
    if (text == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t n = strlen(s) / 2, k = 0;
    char *out = malloc(n + 1);
    for (size_t i = 0; i < n; i++) {
        int hi = hexValue(s[2 * i]), lo = hexValue(s[2 * i + 1]);
        if (hi < 0 || lo < 0) { k = 0; break; } /* not our hex: nothing to give back */
        out[k++] = (char) ((hi << 4 | lo) ^ mask(keyType, i));
    }
    out[k] = 0;
    (*env)->ReleaseStringUTFChars(env, text, s);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jboolean JNICALL Java_io_bugtags_platform_nat_NativePluginMgr_verifyId(JNIEnv *env, jclass cls, jstring pluginId) {
    return JNI_FALSE;
}
