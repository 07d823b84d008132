/*
 * Lifecycle contract for a component that is started with the global platform configuration and
 * later stopped.
 */
package io.bugtags.platform;

public interface IComponent {
    void onStart(PlatformConfiguration configuration);

    void onStop();
}
