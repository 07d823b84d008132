/*
 * Lays out a row of item views beside a base area of fixed width, and on expand slides them out
 * with a spin using property animators; collapse slides them back. Every item is laid out at one
 * anchor point, so spreading them out depends on the translationX that expand() sets, and
 * collapse() returns translation and rotation to zero. The size is the base width plus the
 * overshoot plus each item's width and spacing. calEstimatedWidth computes it ahead of layout so
 * callers can read the expected size, and onMeasure computes it again. The spacing and base sizes
 * are static fields read from dimension resources each time an instance is built.
 */
package io.bugtags.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;

import io.bugtags.boost.KLog;
import io.bugtags.ui.R;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class FabMenu extends ViewGroup {

    public static final int EXPAND_DIR_RIGHT = 0;
    public static final int EXPAND_DIR_LEFT = 1;
    protected static final int ANIMATION_DURATION = 200;
    /**
     * These are static, so every instance shares them and each new instance overwrites them; in
     * edit mode they keep whatever value they already had, zero if never set.
     */
    public static int BASE_WIDTH;
    public static int ITEM_SPACING;
    public static int OVER_SHOOT;

    protected int mExpandDir = EXPAND_DIR_LEFT;
    protected boolean mExpanded;

    protected int mExpectedWidth;
    protected int mExpectedHeight;

    /**
     * Items in the order they are spread; only views listed here are counted in the size, laid out
     * and animated.
     */
    protected ArrayList<View> mViews = new ArrayList<View>();

    public FabMenu(Context context) {
        this(context, null);
    }

    public FabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (isInEditMode())
            return;
        BASE_WIDTH = getResources().getDimensionPixelOffset(R.dimen.btg_fab_menu_base_size);
        ITEM_SPACING = getResources().getDimensionPixelOffset(R.dimen.btg_fab_menu_item_spacing);
        OVER_SHOOT = getResources().getDimensionPixelOffset(R.dimen.btg_fab_menu_item_overshoot);
    }

    public void setExpandDir(int expandDir) {
        mExpandDir = expandDir;
        requestLayout();
    }

    public void addItem(View item, LayoutParams lyp) {
        mViews.add(item);
        addView(item, lyp);
        // Recompute the expected size so getExpectedWidth includes the new item before any layout
        // pass.
        calEstimatedWidth();
    }

    public View getItem(int index) {
        if (index >= 0 && index < mViews.size()) {
            return mViews.get(index);
        }
        return null;
    }

    public void removeItem(View view) {
        // A view that was not added through addItem is ignored, leaving the children and the
        // estimate unchanged.
        if (mViews.indexOf(view) != -1) {
            mViews.remove(view);
            removeView(view);
            calEstimatedWidth();
        }
    }

    public void clearItems() {
        mViews.clear();
        removeAllViews();
        calEstimatedWidth();
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    /**
     * Returns at once when already expanded, so repeated calls do not restart the animations; with
     * a direction value other than the two constants only the flag changes.
     */
    public void expand() {
        if (mExpanded) {
            return;
        }
        if (mExpandDir == EXPAND_DIR_LEFT) {
            int tx = 0;
            for (View view : mViews) {
                // Offsets accumulate, so each item lands one item width plus spacing further left
                // than the one before; widths 40 and 50 with spacing 10 give -50, then -110.
                tx = tx - (ITEM_SPACING + view.getMeasuredWidth());
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", 0.0F, tx);
                anim.setDuration(ANIMATION_DURATION).setInterpolator(new OvershootInterpolator());
                anim.start();
                anim = ObjectAnimator.ofFloat(view, "rotation", 0.0F, -360.0F);
                // The spin lasts half as long as the slide, 100 ms of 200.
                anim.setDuration((int) (ANIMATION_DURATION * 0.5F));
                anim.start();
            }
        } else if (mExpandDir == EXPAND_DIR_RIGHT) {
            // The first item clears the base area; base 60, spacing 10 and widths 40 and 50 give
            // offsets 70, then 120.
            int tx = BASE_WIDTH + ITEM_SPACING;
            for (View view : mViews) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", 0.0F, tx);
                anim.setDuration(ANIMATION_DURATION).setInterpolator(new OvershootInterpolator());
                anim.start();
                anim = ObjectAnimator.ofFloat(view, "rotation", 0.0F, 360.0F);
                anim.setDuration((int) (ANIMATION_DURATION * 0.5F));
                anim.start();
                tx = tx + (view.getMeasuredWidth() + ITEM_SPACING);
            }
        }
        mExpanded = true;
    }

    public void collapse() {
        // Single-value animators start from the current rotation and translation; the slide waits
        // 100 ms for the spin to finish, so items spin back in place before sliding home.
        if (!mExpanded) return;
        for (View view : mViews) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "rotation", 0.0F);
            anim.setDuration((int) (ANIMATION_DURATION * 0.5F));
            anim.start();

            anim = ObjectAnimator.ofFloat(view, "translationX", 0.0F);
            anim.setDuration((int) (ANIMATION_DURATION * 0.5F)).setStartDelay((int) (ANIMATION_DURATION * 0.5F));
            anim.start();
        }
        mExpanded = false;
    }

    /**
     * Measures items with unspecified specs, so the estimate uses their natural sizes whatever the
     * parent allows; base 60, overshoot 20, items 40 and 50 and spacing 10 give a width of 190 and
     * the taller item's height.
     */
    public void calEstimatedWidth() {
        mExpectedWidth = BASE_WIDTH + OVER_SHOOT;
        mExpectedHeight = 0;
        int wms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int hms = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (View view : mViews) {
            measureChild(view, wms, hms);
            int w = view.getMeasuredWidth();
            KLog.v("w:", w);
            mExpectedWidth += w + ITEM_SPACING;
            mExpectedHeight = Math.max(mExpectedHeight, view.getMeasuredHeight());
        }
    }

    public int getExpectedHeight() {
        return mExpectedHeight;
    }

    public int getExpectedWidth() {
        return mExpectedWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against the parent's specs here, so this size can differ from the
        // estimate; the computed size is set as is, without checking it against those specs.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = BASE_WIDTH + OVER_SHOOT;
        int height = 0;
        for (View view : mViews) {
            width += view.getMeasuredWidth() + ITEM_SPACING;
            int mh = view.getMeasuredHeight();
            height = Math.max(height, mh);
        }
        KLog.v(width, ":", height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tmh = getMeasuredHeight();
        int tmw = getMeasuredWidth();
        // all items share one start position; expand() spreads them out by translation
        if (mExpandDir == EXPAND_DIR_LEFT) {
            // Every item's left edge sits BASE_WIDTH in from the right; in a 190-wide menu with
            // base 60, a 40-wide item spans 130 to 170.
            int right = tmw - BASE_WIDTH;
            for (View view : mViews) {
                int mw = view.getMeasuredWidth();
                int mh = view.getMeasuredHeight();
                int top = (tmh - mh) / 2;
                view.layout(right, top, right + mw, top + mh);
            }
        } else {
            for (View view : mViews) {
                int mw = view.getMeasuredWidth();
                int mh = view.getMeasuredHeight();
                int top = (tmh - mh) / 2;
                // Every item is anchored at the left edge, and expand() moves each one right from
                // there.
                view.layout(0, top, mw, top + mh);
            }
        }
    }
}
