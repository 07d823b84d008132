/*
 * Component whose start and stop hooks both do nothing; subclasses override whichever hooks they
 * need.
 */
package io.bugtags.platform;

/**
 * Base platform
 */
public class Platform implements IComponent {

    @Override
    public void onStart(PlatformConfiguration configuration) {
    }

    @Override
    public void onStop() {
    }
}
