/*
 * Once registered with the Application, an instance hears the lifecycle events of every activity
 * in the app and ignores each one, so a subclass acts only on the events it overrides.
 */
package io.bugtags.ui.toolbox.lifecycleCallback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * ActivityLifecycleCallbacks (API 14) with every callback a no-op, so subclasses override only
 * the ones they need.
 */
public class CallbackApi14 implements Application.ActivityLifecycleCallbacks {

    /**
     * savedInstanceState is null on an activity's first creation and non-null when the activity is
     * recreated.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
