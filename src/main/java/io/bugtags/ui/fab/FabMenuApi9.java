/*
 * A variant of the menu with no animation: expand and collapse only switch the expanded flag,
 * while onLayout places each item at its spread-out position directly. Items run leftward starting
 * BASE_WIDTH in from the right edge, or rightward starting at BASE_WIDTH, each one item width plus
 * spacing past the one before. Measuring uses the same sum as the parent: base width, overshoot,
 * and each item plus spacing.
 */
package io.bugtags.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.bugtags.boost.KLog;

public class FabMenuApi9 extends FabMenu {
    public FabMenuApi9(Context context) {
        this(context, null);
    }

    public FabMenuApi9(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void expand() {
        if (mExpanded) {
            return;
        }
        if (mExpandDir == EXPAND_DIR_LEFT) {

        } else if (mExpandDir == EXPAND_DIR_RIGHT) {

        }
        mExpanded = true;
    }

    @Override
    public void collapse() {
        if (!mExpanded) return;
        mExpanded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = BASE_WIDTH + OVER_SHOOT;
        int height = 0;
        for (View view : mViews) {
            width += view.getMeasuredWidth() + ITEM_SPACING;
            int mh = view.getMeasuredHeight();
            height = Math.max(height, mh);
        }
        KLog.i(width, ":", height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tmh = getMeasuredHeight();
        int tmw = getMeasuredWidth();
        if (mExpandDir == EXPAND_DIR_LEFT) {
            int right = tmw - BASE_WIDTH;
            for (View view : mViews) {
                int mw = view.getMeasuredWidth();
                int mh = view.getMeasuredHeight();
                int top = (tmh - mh) / 2;
                // The right edge steps left for each item; a 190-wide menu with base 60, widths 40
                // and 50 and spacing 10 puts the first item at 90 to 130 and the second at 30 to
                // 80.
                view.layout(right - mw, top, right, top + mh);
                right = right - (mw + ITEM_SPACING);
            }
        } else {
            // Items start just past the base area; with base 60 and spacing 10, a first item 40
            // wide spans 60 to 100 and the next begins at 110.
            int left = BASE_WIDTH;
            for (View view : mViews) {
                int mw = view.getMeasuredWidth();
                int mh = view.getMeasuredHeight();
                int top = (tmh - mh) / 2;
                view.layout(left, top, left + mw, top + mh);
                left = left + (mw + ITEM_SPACING);
            }
        }
    }
}
