/*
 * Measures the default display and caches the results in one shared instance that static getters
 * read. calculate must run first: it fills in raw pixel size, density and dp size, then has
 * DisplayExt work out status bar and navigation bar values from system resources using that
 * density and size. Before calculate runs, every getter still returns but logs a warning and reads
 * zeros or false. calculate may be called again, for example after rotation, and it overwrites all
 * values.
 */
package io.bugtags.boost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayCompat {

    private int screenWidthPixels;
    private int screenHeightPixels;
    private float screenDensity;
    private int screenWidthDp;
    private int screenHeightDp;
    private DisplayExt displayExt;

    private static boolean calculated = false;

    @SuppressLint("NewApi")
    public static synchronized void calculate(Context context) {
        if (context == null) {
            KLog.w("Context should not be null!");
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        int height;
        // Real size includes areas covered by system bars. From API 17 getRealSize gives it
        // directly; on 13 to 16 getRawWidth and getRawHeight are looked up by reflection, and any
        // failure falls back to getSize. Below 13 the deprecated getWidth and getHeight are used.
        if (Build.VERSION.SDK_INT >= 13) {
            Point screenSize = new Point();
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealSize(screenSize);
            } else {
                try {
                    screenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    screenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception e) {
                    display.getSize(screenSize);
                }
            }
            width = screenSize.x;
            height = screenSize.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        DisplayCompat compat = SingleHolder.INSTANCE;
        compat.screenWidthPixels = width;
        compat.screenHeightPixels = height;

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        compat.screenDensity = dm.density;

        // Truncating division, e.g. 1080 px at density 3.0 gives 360 dp, and 1080 px at 2.75 gives
        // 392 rather than 392.7.
        compat.screenWidthDp = (int) (compat.screenWidthPixels / compat.screenDensity);
        compat.screenHeightDp = (int) (compat.screenHeightPixels / compat.screenDensity);
        KLog.v("display", String.format("screen pixels %s %s",
                compat.screenWidthPixels, compat.screenHeightPixels));
        KLog.v("display", String.format("screen dp %s %s",
                compat.screenWidthDp, compat.screenHeightDp));
        KLog.v("display", String.format("density %s", compat.screenDensity));

        // The DisplayExt is created once and reused. It reads the pixel size and density just
        // stored, so it has to run after them.
        if (compat.displayExt == null) {
            compat.displayExt = new DisplayExt();
        }
        compat.displayExt.calculate(context, compat);
        // Set last, so the flag only becomes true once a complete measurement has been stored.
        DisplayCompat.calculated = true;
    }


    private static final class SingleHolder {
        private static final DisplayCompat INSTANCE = new DisplayCompat();
    }

    /**
     * Only warns when calculate has not run; it still returns the instance, whose fields are then
     * zero.
     */
    private static DisplayCompat proxy() {
        {
            if (!calculated) {
                KLog.w("has not been calculated yet!");
            }
        }
        return SingleHolder.INSTANCE;
    }

    public static int getScreenHeightPixels() {
        return proxy().screenHeightPixels;
    }

    public static int getScreenWidthPixels() {
        return proxy().screenWidthPixels;
    }

    public static float getScreenDensity() {
        return proxy().screenDensity;
    }

    public static int getScreenHeightDp() {
        return proxy().screenHeightDp;
    }

    public static int getScreenWidthDp() {
        return proxy().screenWidthDp;
    }

    public static float dp2px(float dp) {
        // Multiplies by the stored density, e.g. 16 dp at density 2.0 gives 32 px. Before
        // calculate the density is 0, so this returns 0.
        return(dp * proxy().screenDensity);
    }

    public static float px2dp(float px) {
        return(px / proxy().screenDensity);
    }

    public static boolean hasPermanentMenuKey() {
        return proxy().displayExt != null && proxy().displayExt.hasPermanentMenuKey;
    }

    public static int getNavigationBarHeight() {
        return proxy().displayExt != null ? proxy().displayExt.navigationBarHeight : 0;
    }

    public static int getStatusBarHeight() {
        return proxy().displayExt != null ? proxy().displayExt.statusBarHeight : 0;
    }

    public static boolean isNavigationBarAtBottom() {
        return proxy().displayExt != null && proxy().displayExt.navigationBarAtBottom;
    }

    /**
     * Holds system bar values derived from framework resources. Heights are in pixels.
     */
    private static class DisplayExt {
        private boolean hasPermanentMenuKey;
        //statusBar height in pixel unit
        private int statusBarHeight;
        //navigation height in pixel unit
        private int navigationBarHeight;
        private boolean navigationBarAtBottom;

        /**
         * Height in dp, multiplied by density when the framework dimension cannot be found, e.g.
         * 25 at density 2.0 gives 50 px.
         */
        private static final int FALL_BACK_STATUS_BAR_HEIGHT = 25;
        private static final int FALL_BACK_NAVIGATION_BAR_HEIGHT = 25;

        private void calculate(Context context, DisplayCompat compat) {
            if (context == null) {
                KLog.w("Context should not be null!");
                return;
            }
            // Reset first, so values from an earlier run cannot survive a branch that is skipped
            // this time.
            statusBarHeight = 0;
            hasPermanentMenuKey = false;
            navigationBarHeight = 0;
            navigationBarAtBottom = false;

            float density = compat.screenDensity;

            Resources resources = context.getResources();

            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId);
            } else {
                statusBarHeight = (int) (density * FALL_BACK_STATUS_BAR_HEIGHT);
            }

            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            // True when the framework bool is missing or false, i.e. the device is treated as
            // having no on-screen navigation bar. In that case the bar height stays 0 and the bar
            // is not reported at the bottom.
            hasPermanentMenuKey = (id <= 0 || !resources.getBoolean(id));

            if (!hasPermanentMenuKey) {
                // The framework dimension name depends on the current orientation, so the height
                // matches portrait or landscape.
                resourceId = resources.getIdentifier(resources.getConfiguration().orientation
                                == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height"
                                : "navigation_bar_height_landscape",
                        "dimen", "android");
                if (resourceId > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(resourceId);
                } else {
                    navigationBarHeight = (int) (density * FALL_BACK_NAVIGATION_BAR_HEIGHT);
                }

                Configuration cfg = context.getResources().getConfiguration();
                if (Build.VERSION.SDK_INT >= 13) {
                    // The bar can move to the side only on non-square screens narrower than 600 dp
                    // at their smallest width. For example, a 1920x1080 phone in landscape with a
                    // smallest width of 360 gives canMove true and width greater than height, so
                    // the result is false. A tablet with a smallest width of 600 always reports
                    // the bar at the bottom.
                    boolean canMove = (compat.screenWidthPixels != compat.screenHeightPixels
                            && cfg.smallestScreenWidthDp < 600);
                    navigationBarAtBottom = (!canMove) || (compat.screenWidthPixels < compat.screenHeightPixels);
                }
            }

            KLog.v("statusBarHeight: ", statusBarHeight);
            KLog.v("hasPermanentMenuKey: ", hasPermanentMenuKey);
            KLog.v("navigationBarHeight: ", navigationBarHeight);
            KLog.v("navigationBarAtBottom: ", navigationBarAtBottom);
        }
    }
}
