package io.bugtags.boost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screenshots of all the windows of the process, not only the activity's: dialogs, popups and
 * overlay windows are drawn too, each at its place on screen and in window order. The modifier
 * sets the bitmap size and leaves out chosen windows (the SDK's own floating views).
 */
public class Falcon {

    private static volatile FalconModifier sModifier;

    public interface FalconModifier {
        /**
         * Gets the size of the activity's decor view and returns the size of the screenshot.
         */
        Point adjustWindowSize(Point windowSize);

        /**
         * Returns true for a window root view that must not be in the screenshot.
         */
        boolean shouldIgnore(View view);
    }

    public static void setFalconModifier(FalconModifier modifier) {
        sModifier = modifier;
    }

    /**
     * Draws the visible, attached window roots into one ARGB_8888 bitmap. Call it on the main
     * thread. Returns null when drawing fails.
     */
    public static Bitmap takeScreenshotBitmap(Activity activity) {
        try {
            return drawRoots(activity);
        } catch (Exception e) {
            KLog.e("Falcon: screenshot failed: ", e);
        } catch (OutOfMemoryError e) {
            KLog.e("Falcon: no memory for the screenshot: ", e);
        }
        return null;
    }

    private static Bitmap drawRoots(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        Point size = new Point(decorView.getWidth(), decorView.getHeight());
        FalconModifier modifier = sModifier;
        if (modifier != null) {
            size = modifier.adjustWindowSize(size);
        }

        List<RootView> roots = findRoots();
        if (roots == null || roots.isEmpty()) {
            roots = new ArrayList<RootView>();
            roots.add(new RootView(decorView, activity.getWindow().getAttributes()));
        }

        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] location = new int[2];
        for (RootView root : roots) {
            if (modifier != null && modifier.shouldIgnore(root.view)) {
                continue;
            }
            if (root.params != null && (root.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dims everything drawn so far, that is, the windows below this one
                canvas.drawARGB((int) (255 * root.params.dimAmount), 0, 0, 0);
            }
            root.view.getLocationOnScreen(location);
            int saveCount = canvas.save();
            canvas.translate(location[0], location[1]);
            root.view.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        return bitmap;
    }

    /**
     * The visible, attached root views of the process's windows with their layout params, in
     * the order WindowManagerGlobal keeps them; null when they cannot be read.
     */
    private static List<RootView> findRoots() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            List<?> views = asList(readField(globalClass, global, "mViews"));
            List<?> params = asList(readField(globalClass, global, "mParams"));

            List<RootView> roots = new ArrayList<RootView>();
            for (int i = 0; i < views.size(); i++) {
                View view = (View) views.get(i);
                if (view == null || view.getVisibility() != View.VISIBLE || view.getWindowToken() == null) {
                    continue;
                }
                Object param = i < params.size() ? params.get(i) : null;
                roots.add(new RootView(view, param instanceof WindowManager.LayoutParams
                        ? (WindowManager.LayoutParams) param : null));
            }
            return roots;
        } catch (Exception e) {
            KLog.w("Falcon: cannot read the window roots, the activity alone is drawn: ", e);
            return null;
        }
    }

    private static Object readField(Class<?> clazz, Object target, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A copy of a list (API 19 and later) or of an array (earlier).
     */
    private static List<?> asList(Object value) {
        if (value instanceof List) {
            return new ArrayList<Object>((List<?>) value);
        }
        return new ArrayList<Object>(Arrays.asList((Object[]) value));
    }

    private static class RootView {
        final View view;
        final WindowManager.LayoutParams params;

        RootView(View view, WindowManager.LayoutParams params) {
            this.view = view;
            this.params = params;
        }
    }
}
