package io.bugtags.ui.toolbox.lifecycleCallback;

import android.app.Activity;

/**
 * Receives activity resume and pause events.
 */
public interface IActivityCallback {
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
