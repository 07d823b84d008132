package io.bugtags.platform.biz;

import android.app.Activity;
import android.app.Application;

import io.bugtags.ui.toolbox.lifecycleCallback.CallbackApi14;

/**
 * Tells whether the host app is in the foreground, that is whether one of its activities is
 * started. One instance per process, created by init().
 */
public class Foreground extends CallbackApi14 {
    private static Foreground instance;

    /**
     * Activities between onStart and onStop. It never goes below 0, since activities started
     * before init() are stopped without having been counted.
     */
    private volatile int started;

    private Foreground() {
    }

    /**
     * Registers the lifecycle callbacks on the first call; later calls return the same instance.
     */
    public static synchronized Foreground init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Null until init() has run.
     */
    public static Foreground get() {
        return instance;
    }

    public boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0) {
            started--;
        }
    }
}
