package io.bugtags.platform.biz;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Turns the touch events an activity passes in into taps, and hands the tapped view to the tapper.
 * A tap is a single-finger DOWN followed by an UP that stayed within the touch slop.
 */
public class TouchDelegate {
    private Tapper tapper;
    private boolean tracking;
    private float downX;
    private float downY;
    private final Rect rect = new Rect();

    public TouchDelegate() {
    }

    public void setTapper(Tapper tapper) {
        this.tapper = tapper;
    }

    /**
     * The event's coordinates are those Activity.dispatchTouchEvent gets, relative to the window.
     */
    public void onDispatchTouchEvent(Activity activity, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !withinSlop(activity, ev)) {
                    tracking = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tracking && withinSlop(activity, ev)) {
                    View view = findTappedView(activity.getWindow().getDecorView(), (int) ev.getX(), (int) ev.getY());
                    if (tapper != null && view != null) {
                        tapper.onTap(view);
                    }
                }
                tracking = false;
                break;
            default:
                // A second finger or a cancel ends the gesture without a tap.
                tracking = false;
                break;
        }
    }

    private boolean withinSlop(Activity activity, MotionEvent ev) {
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return dx * dx + dy * dy <= slop * slop;
    }

    /**
     * Follows the topmost visible child under the point down to the deepest view. Returns the
     * deepest clickable view on that path, else the deepest view, or null when the point is
     * outside the root.
     */
    private View findTappedView(View root, int x, int y) {
        if (!isUnder(root, x, y)) {
            return null;
        }
        View deepest = root;
        View clickable = root.isClickable() ? root : null;
        while (deepest instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) deepest;
            View next = null;
            // The last child is drawn on top, so it is tried first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (isUnder(child, x, y)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            deepest = next;
            if (next.isClickable()) {
                clickable = next;
            }
        }
        return clickable != null ? clickable : deepest;
    }

    private boolean isUnder(View view, int x, int y) {
        return view.getVisibility() == View.VISIBLE && view.getGlobalVisibleRect(rect) && rect.contains(x, y);
    }

    /**
     * Receives each tapped view.
     */
    public interface Tapper {
        void onTap(View view);
    }

    /**
     * Marks an activity or fragment whose taps and steps are not recorded.
     */
    public interface Ignorable {
    }
}
