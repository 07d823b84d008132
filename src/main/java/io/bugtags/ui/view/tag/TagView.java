/*
 * A tag made of a ripple marker and a single-line white text label side by side; the direction
 * decides which side the label takes. Before a tag is placed or its text changed, the measure
 * methods size the label for a given width limit and store that limit for onMeasure. onMeasure
 * then sizes the tag to ripple plus label, and onLayout arranges them. onLayout also writes the
 * ripple center into the attached Tag data, which the text and direction setters keep up to date
 * as well.
 */
package io.bugtags.ui.view.tag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.bugtags.boost.KLog;
import io.bugtags.platform.harvest.Tag;
import io.bugtags.ui.R;

public class TagView extends ViewGroup {

    private TextView mTextView;
    private RippleView mRippleView;
    /**
     * Data mirror of this view; setText, setDir, updateDir and onLayout write its text, direction
     * and anchor point.
     */
    private Tag mData;

    private int mRippleSize;
    /**
     * The label is measured to exactly this height, and the tag's height follows it.
     */
    private int mTagHeightMax;

    private int mLeftTagResId;
    private int mRightTagResId;

    private int mDir;
    /**
     * Width limit for the label in onMeasure; it stays 0, which caps the label at zero width,
     * until a measure method has run.
     */
    private int mMaxTextWidth;

    public void setData(Tag data) {
        mData = data;
    }

    public Tag getData() {
        return mData;
    }

    public TagView(Context context) {
        super(context);
        init();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        setClipChildren(false);
        // Each tag starts with its own fresh Tag; setData can replace it.
        mData = new Tag();

        if (mTextView == null) {
            mTextView = new TextView(getContext());
            mTextView.setTextColor(Color.WHITE);
            mTextView.setSingleLine();
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            mTextView.setGravity(Gravity.CENTER_VERTICAL);
            addView(mTextView);
        }

        mRippleSize = getResources().getDimensionPixelSize(R.dimen.btg_tag_ripple_size);
        mTagHeightMax = getResources().getDimensionPixelOffset(R.dimen.btg_tag_height_max);
        if (mRippleView == null) {
            mRippleView = new RippleView(getContext());
            // The ripple gets a fixed square size; getAnchorOffset assumes half of it.
            ViewGroup.LayoutParams lyp = new ViewGroup.LayoutParams(mRippleSize, mRippleSize);
            addView(mRippleView, lyp); 
        }

        requestLayout();
    }

    public int getDir() {
        return mDir;
    }

    public void setText(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
            // The text is copied into the data as well as the label.
            mData.des(text);
        }

        requestLayout(); // text may be changed dynamically, so width/height changed
    }

    /**
     * Measures how wide the label would be for the text, then puts the old text back; setText
     * applies the new text afterwards. The returned width lets addTag shift a right tag so its
     * ripple stays on the touch point.
     */
    public int measureRightTagWidth(String text, int parentWidth) {
        int nextTextWidth = 0;
        if (mTextView != null) {
            String oldText = (String) mTextView.getText();
            mTextView.setText(text);

            // The limit given is reduced by this view's left edge and the ripple's current width.
            int maxW = parentWidth - (getLeft() + mRippleView.getWidth());
            KLog.v("measureRightTagWidth : getLeft: ", getLeft(), " mTextView.getWidth(): ", mTextView.getWidth());
            KLog.v("maxW: ", maxW);
            measureChild(mTextView, MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mTagHeightMax, MeasureSpec.EXACTLY));
            nextTextWidth = mTextView.getMeasuredWidth();

            mTextView.setText(oldText);
            // The limit is kept so the next onMeasure lays out the label within the same width.
            mMaxTextWidth = maxW;
        }
        return nextTextWidth;
    }

    /**
     * Same as measureRightTagWidth; the direction only decides who calls which.
     */
    public int measureLeftTagWidth(String text, int parentWidth) {
        int nextTextWidth = 0;
        if (mTextView != null) {
            String oldText = (String) mTextView.getText();
            mTextView.setText(text);

            int maxW = parentWidth - (getLeft() + mRippleView.getWidth());
            KLog.v("measureLeftTagWidth : getWidth(): ", getWidth(), " getLeft(): ", getLeft(), " mRippleView.getWidth():", mRippleView.getWidth());
            KLog.v("maxW: ", maxW);
            measureChild(mTextView, MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mTagHeightMax, MeasureSpec.EXACTLY));
            nextTextWidth = mTextView.getMeasuredWidth();

            mTextView.setText(oldText);
            mMaxTextWidth = maxW;
        }
        return nextTextWidth;
    }

    /**
     * @return exact position that needs to be anchored with another view
     */
    public Point getAnchorPos() {
        Point pt = new Point();
        if (mDir == Tag.DIR_LEFT) {
            pt.x = getLeft() + getAnchorOffset().x;
        } else {   // right direction: the anchor offset is measured from getRight(), not getLeft()
            pt.x = getRight() - getAnchorOffset().x;
        }
        // Vertically the anchor is the middle of the tag, where onLayout centers the ripple.
        pt.y = getTop() + getMeasuredHeight() / 2;
        return pt;
    }

    /**
     * Half the ripple's size on both axes: the distance from the ripple's corner to its center.
     */
    public Point getAnchorOffset() {
        return new Point(mRippleSize / 2, mRippleSize / 2);
    }

    /**
     * Both ids are resolved to drawables here, and RippleView rebuilds its images and animations
     * at once.
     */
    public void setupRipple(int rippleForegroundResId, int rippleBackgroundResId) {
        if (mRippleView != null) {
            mRippleView.setup(getResources().getDrawable(rippleForegroundResId), getResources().getDrawable(rippleBackgroundResId));
        }

        requestLayout();
    }

    public void setupTag(int leftResId, int rightResId) {
        mLeftTagResId = leftResId;
        mRightTagResId = rightResId;

        // The label background follows the current direction; setDir applies it again when the
        // direction changes later.
        mTextView.setBackgroundResource(mDir == Tag.DIR_LEFT ? mLeftTagResId : mRightTagResId);

        requestLayout();
    }

    /**
     * Ignores any value other than the two directions and any unchanged one; unlike setDir it asks
     * for a new layout.
     */
    public void updateDir(int dir) {
        if ((dir == Tag.DIR_LEFT || dir == Tag.DIR_RIGHT) && dir != mDir) {
            mDir = dir;
            mTextView.setBackgroundResource(mDir == Tag.DIR_LEFT ? mLeftTagResId : mRightTagResId);
            mData.dir(dir);

            requestLayout();
        }
    }

    /**
     * Applies without checks and without requestLayout; callers that move the tag, such as
     * toggleTag, set new layout params, which trigger the layout.
     */
    public void setDir(int dir) {
        mDir = dir;
        mTextView.setBackgroundResource(mDir == Tag.DIR_LEFT ? mLeftTagResId : mRightTagResId);
        mData.dir(dir);
    }

    public void toggleDir() {
        setDir(mDir == Tag.DIR_LEFT ? Tag.DIR_RIGHT : Tag.DIR_LEFT);
    }

    /**
     * Ripple first, within the tag's height limit, then the label within mMaxTextWidth and exactly
     * mTagHeightMax tall. The tag's width is their sum and its height is the label's.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int ws = MeasureSpec.getSize(widthMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);
        int hs = MeasureSpec.getSize(heightMeasureSpec);
        KLog.v("onMeasure: wm:",wm," ws: ", ws," hm:",hm," hs:",hs);

        if (mRippleView != null) {
            measureChild(mRippleView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(mTagHeightMax, MeasureSpec.AT_MOST));
        }

        if (mTextView != null && mRippleView != null) {
            measureChild(mTextView, MeasureSpec.makeMeasureSpec(mMaxTextWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mTagHeightMax, MeasureSpec.EXACTLY));
        }

        // total size follows the children
        if (mRippleView != null && mTextView!= null) {
            setMeasuredDimension(mRippleView.getMeasuredWidth() + mTextView.getMeasuredWidth(), mTextView.getMeasuredHeight());
            KLog.v("measure result: mw: ", getMeasuredWidth(), " mh: ", getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public RippleView getRippleView() {
        return mRippleView;
    }

    public TextView getTextView() {
        return mTextView;
    }

    /**
     * Places the ripple at one end, centered on the vertical middle, and the label at the other
     * end. Example: with ripple 40 wide, label 200 and height 60, a left tag puts the anchor at
     * (20, 30) and a right tag at (220, 30).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        KLog.v("onLayout: changed: ", changed, " l:", l ," t:", t ," r:", r ," b: ", b);
        int tw = mTextView.getMeasuredWidth();
        int th = mTextView.getMeasuredHeight();
        KLog.v("tw:", tw, " th:", th);
        int rw = mRippleView.getMeasuredWidth();
        int rh = mRippleView.getMeasuredHeight();
        int centerY = getMeasuredHeight() / 2;
        KLog.v("rw:", rw, " rh:", rh);

        if (mDir == Tag.DIR_LEFT) {
            mRippleView.layout(0, centerY - rh / 2, rw, centerY - rh / 2 + rh);
            // Stores the ripple center relative to this view in the data, matching what
            // getAnchorPos returns in the parent's coordinates.
            mData.px(rw/2).py(centerY);

            mTextView.layout(rw, 0, rw + tw, th);
        } else {
            mRippleView.layout(tw, centerY - rh / 2, tw + rw, centerY - rh / 2 + rh);
            mData.px(tw + rw/2).py(centerY);

            mTextView.layout(0, 0, tw, th);
        }
    }
}
