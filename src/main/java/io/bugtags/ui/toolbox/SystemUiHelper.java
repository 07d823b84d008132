package io.bugtags.ui.toolbox;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Reads, hides and restores the system UI (status and navigation bars) of an activity through its
 * decor view's system UI flags.
 */
public class SystemUiHelper {

    public static int getVisibility(Activity activity) {
        return activity.getWindow().getDecorView().getSystemUiVisibility();
    }

    /**
     * Hides the status bar (and, from API 19, the navigation bar in sticky immersive mode) and lays
     * the content out under them, so the screenshot fills the screen.
     */
    public static void hide(Activity activity) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 19) {
            // Without immersive mode a hidden navigation bar comes back on the first touch and
            // swallows it.
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Sets back the flags that getVisibility returned earlier.
     */
    public static void recover(Activity activity, int visibility) {
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }
}
