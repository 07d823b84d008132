/*
 * Callback with no arguments and no result, used for the start and before/after-sending hooks held
 * by options and configuration.
 */
package io.bugtags.platform;

/**
 * Platform callback
 */
public interface PlatformCallback {
    void run();
}
