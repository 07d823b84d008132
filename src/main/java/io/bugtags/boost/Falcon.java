package io.bugtags.boost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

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

        List<View> roots = findRoots();
        if (roots == null || roots.isEmpty()) {
            roots = new ArrayList<View>();
            roots.add(decorView);
        }

        Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] location = new int[2];
        for (View root : roots) {
            if (modifier != null && modifier.shouldIgnore(root)) {
                continue;
            }
            root.getLocationOnScreen(location);
            int saveCount = canvas.save();
            canvas.translate(location[0], location[1]);
            root.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        return bitmap;
    }

    /**
     * The visible, attached root views of the process's windows, in the order
     * WindowManagerGlobal keeps them; null when they cannot be read.
     */
    private static List<View> findRoots() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            List<View> roots = new ArrayList<View>();
            for (Object item : asList(readField(globalClass, global, "mViews"))) {
                View view = (View) item;
                if (view == null || view.getVisibility() != View.VISIBLE || view.getWindowToken() == null) {
                    continue;
                }
                roots.add(view);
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
}
