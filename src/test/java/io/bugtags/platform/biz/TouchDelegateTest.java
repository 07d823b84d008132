/*
 * Checks TouchDelegate's tap detection on a small activity: a 200x100 clickable row that holds a
 * 100x100 label, above a 200x100 plain view. Events are built at the centre of a view in window
 * coordinates and passed straight to onDispatchTouchEvent. A Tapper records each view reported as
 * tapped. Two taps are expected first, then a set of gestures that must add none.
 */
package io.bugtags.platform.biz;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** A tap is a single-finger DOWN and UP within the slop; the tapped view is the deepest clickable one. */
@RunWith(RobolectricTestRunner.class)
public class TouchDelegateTest {

    /** A clickable row holding a label, above a plain view. */
    public static class TapActivity extends Activity {
        LinearLayout row;
        TextView label;
        View plain;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            row = new LinearLayout(this);
            row.setClickable(true);
            label = new TextView(this);
            row.addView(label, new LinearLayout.LayoutParams(100, 100));
            plain = new View(this);
            root.addView(row, new LinearLayout.LayoutParams(200, 100));
            root.addView(plain, new LinearLayout.LayoutParams(200, 100));
            setContentView(root);
        }
    }

    private TapActivity activity;
    private TouchDelegate delegate;

    private void send(int action, float x, float y) {
        delegate.onDispatchTouchEvent(activity, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * getLocationInWindow gives the top-left corner, and half the width and height are added to
     * it; a 100x100 view at (0, 0) gives (50, 50).
     */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    @Test
    public void tapsAreToldFromDragsAndLandOnTheDeepestClickableView() {
        activity = Robolectric.buildActivity(TapActivity.class).setup().get();
        final List<View> taps = new ArrayList<View>();
        delegate = new TouchDelegate();
        delegate.setTapper(new TouchDelegate.Tapper() {
            @Override
            public void onTap(View view) {
                taps.add(view);
            }
        });
        // The device's scaled touch slop is the bound: a movement within it still counts as a tap.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        float[] label = centre(activity.label);
        float[] plain = centre(activity.plain);

        send(MotionEvent.ACTION_DOWN, label[0], label[1]);
        // Half a slop sideways is still a tap. It lands on the row because the label under the
        // finger is not clickable itself.
        send(MotionEvent.ACTION_UP, label[0] + slop / 2f, label[1]);
        send(MotionEvent.ACTION_DOWN, plain[0], plain[1]);
        // No clickable view covers this point, so the deepest view under it is reported.
        send(MotionEvent.ACTION_UP, plain[0], plain[1]);
        assertEquals(2, taps.size());
        assertSame("the clickable row, not its label", activity.row, taps.get(0));
        assertSame("no clickable view: the deepest", activity.plain, taps.get(1));

        // A drag beyond the slop is no tap, even when it comes back.
        send(MotionEvent.ACTION_DOWN, label[0], label[1]);
        // Moving three slops down makes this a drag, and the UP back at the start point does not
        // undo that.
        send(MotionEvent.ACTION_MOVE, label[0], label[1] + slop * 3);
        send(MotionEvent.ACTION_UP, label[0], label[1]);
        // Nor is an UP beyond the slop, a second finger, an UP without DOWN or a tap off the window.
        send(MotionEvent.ACTION_DOWN, label[0], label[1]);
        send(MotionEvent.ACTION_UP, label[0] + slop * 3, label[1]);
        send(MotionEvent.ACTION_DOWN, label[0], label[1]);
        // Pointer index 1 is packed into the action with the shift, which makes this a second
        // finger going down.
        send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), label[0], label[1]);
        send(MotionEvent.ACTION_UP, label[0], label[1]);
        // This UP follows the previous UP with no DOWN between them.
        send(MotionEvent.ACTION_UP, label[0], label[1]);
        // Negative coordinates lie outside the window.
        send(MotionEvent.ACTION_DOWN, -50, -50);
        send(MotionEvent.ACTION_UP, -50, -50);
        assertEquals(2, taps.size());
    }
}
