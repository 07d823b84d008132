package io.bugtags.ui.toolbox.lifecycleCallback;

import android.support.v4.app.Fragment;

/**
 * Receives support fragment resume and pause events.
 */
public interface IFragmentCallback {
    void onFragmentResumed(Fragment fragment);

    void onFragmentPaused(Fragment fragment);
}
