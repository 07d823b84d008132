/*
 * Holds draggable TagView children and turns touches on this view into tag actions. A touch that
 * lands on a tag makes it the touched tag and brings it to the front. Dragging moves it, clamped
 * inside this view; a short tap flips which side its label sits on, and holding it reports a long
 * click. A tap on empty space reports a cloud click to the TagManipulator. The touch fields are
 * shared across the calls of one gesture: ACTION_DOWN sets them, and later events read them.
 * addTag places new tags so that their ripple center sits on the given point, and mTagViews tracks
 * the tags added through it.
 */
package io.bugtags.ui.view.tag;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.bugtags.boost.KLog;
import io.bugtags.platform.harvest.Tag;
import io.bugtags.ui.R;

import java.util.ArrayList;
import java.util.List;

public class TagCloudView extends RelativeLayout {

    /**
     * Movement below this many pixels on both axes still counts as a tap; twice this many on
     * either axis cancels a pending long click.
     */
    private static final int CLICK_PIXEL_THRESHOLD = 5;
    /**
     * A tap on a tag flips it only if released within this many milliseconds of the down event.
     */
    private static final int NORMAL_CLICK_TIME_THRESHOLD = 800;
    /**
     * Delay before mLongClickRunnable fires for a press held on a tag.
     */
    private static final int LONG_CLICK_TIME_THRESHOLD = 1300;

    public static final int TAG_MANI_ADD = 1;
    public static final int TAG_MANI_CLICK = 2;
    public static final int TAG_MANI_REMOVE = 3;

    /**
     * Left/top of the touched tag at ACTION_DOWN; moveTag adds the finger's offset to these.
     */
    private int xStart;
    private int yStart;
    private long mEventStart;

    private List<TagView> mTagViews = new ArrayList<>();
    private TagView mTouchedTagView;
    /**
     * Touch position at ACTION_DOWN; each later event in the gesture measures its offset from it.
     */
    private int xInitEventCord;
    private int yInitEventCord;
    private TagManipulator mTagManipulator;
    /**
     * Set by a long click so that the release of the same gesture is not also reported as a cloud
     * click.
     */
    private boolean mEscapeClick;
    private Handler mHandler = new Handler();
    private Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            onLongClick();
        }
    };

    public TagCloudView(Context context) {
        super(context);
        init();
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setTagManipulator(TagManipulator tagManipulator) {
        mTagManipulator = tagManipulator;
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }

        setClipChildren(false);
    }

    /**
     * Always returns true so that this view receives the rest of each gesture after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int xEventCord = (int) event.getX();
        int yEventCord = (int) event.getY();

        // Offsets from the last ACTION_DOWN; on ACTION_DOWN itself they refer to the previous
        // gesture and are not used.
        int xDiff = xEventCord - xInitEventCord;
        int yDiff = yEventCord - yInitEventCord;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchedTagView = null;
                // A long click's release that moved is no click and leaves the flag set; a new
                // gesture must not be swallowed for it.
                mEscapeClick = false;
                this.xInitEventCord = xEventCord;
                this.yInitEventCord = yEventCord;
                mEventStart = System.currentTimeMillis();
                // hasTag also stores the hit tag in mTouchedTagView, or clears it on a miss.
                if (hasTag((int) event.getX(), (int) event.getY())) {
                    xStart = mTouchedTagView.getLeft();
                    yStart = mTouchedTagView.getTop();
                    // The long click is scheduled only when a tag was hit; it is cancelled by
                    // release or by enough movement.
                    mHandler.postDelayed(mLongClickRunnable, LONG_CLICK_TIME_THRESHOLD);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release always cancels any pending long click.
                mHandler.removeCallbacksAndMessages(null);
                if (Math.abs(xDiff) < CLICK_PIXEL_THRESHOLD
                        && Math.abs(yDiff) < CLICK_PIXEL_THRESHOLD) {
                    if (mTouchedTagView != null) {
                        long currentMillis = System.currentTimeMillis();
                        // Releases that take 800 ms or more, and come before the 1300 ms long
                        // click, do nothing.
                        if (currentMillis - mEventStart < NORMAL_CLICK_TIME_THRESHOLD) {
                            toggleTag();
                        }
                        mTouchedTagView = null;
                    } else {
                        // After a long click mTouchedTagView is null, so a still release of that
                        // gesture also lands here, where mEscapeClick stops it.
                        onCloudClicked(xEventCord, yEventCord);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // More than 10 px on either axis makes the gesture a drag, not a long press.
                if (Math.abs(xDiff) > CLICK_PIXEL_THRESHOLD * 2
                        || Math.abs(yDiff) > CLICK_PIXEL_THRESHOLD * 2) {
                    mHandler.removeCallbacksAndMessages(null);
                }
                // Does nothing unless a tag was hit on ACTION_DOWN.
                moveTag((int) event.getX(), (int) event.getY());
                break;
            // Other actions, such as cancel, end the drag; a long click that fires later then
            // returns at once.
            default:
                mTouchedTagView = null;
                break;
        }
        return true;
    }

    private void onCloudClicked(int x, int y) {
        if (mEscapeClick) {
            // this touch was already consumed by a long click
            mEscapeClick = false;
            return;
        }
        if (mTagManipulator != null) {
            mTagManipulator.onCloudClick(x, y);
        }
    }

    /**
     * Runs on the handler after 1300 ms. It clears mTouchedTagView, so the rest of the gesture
     * neither drags nor flips the tag.
     */
    private void onLongClick() {
        if (mTouchedTagView == null) {
            return;
        }
        if (mTagManipulator != null) {
            mTagManipulator.onTagLongClicked(mTouchedTagView);
        }
        mEscapeClick = true;
        mTouchedTagView = null;
    }

    /**
     * Swaps the label to the other side of the ripple and shifts the tag so the ripple stays put.
     * Example: a left tag at x 300 with a 200 px label becomes a right tag at x 100; its label
     * then spans 100 to 300 and the ripple still starts at 300.
     */
    private void toggleTag() {
        if (mTouchedTagView == null) {
            return;
        }

        int tagX = mTouchedTagView.getLeft();
        int tagW = mTouchedTagView.getWidth();
        int textW = mTouchedTagView.getTextView().getWidth();
        int tagCloudW = getWidth();
        KLog.v("tx: ", tagX, " tw: ", textW, " tagCloudW: ", tagCloudW);

        int dir = mTouchedTagView.getDir();
        LayoutParams lyp = (LayoutParams) mTouchedTagView.getLayoutParams();
        if (dir == Tag.DIR_LEFT) {
            // Flip only if the label still fits left of the ripple; otherwise the tap does
            // nothing.
            if (tagX > textW) {
                mTouchedTagView.toggleDir();
                lyp.leftMargin = tagX - textW;
                mTouchedTagView.setLayoutParams(lyp);
            }
        } else if (dir == Tag.DIR_RIGHT) {
            // Flip only if the label still fits right of the tag, inside this view's width.
            if (tagX + tagW + textW < tagCloudW) {
                mTouchedTagView.toggleDir();
                lyp.leftMargin = tagX + textW;
                mTouchedTagView.setLayoutParams(lyp);
            }
        }
    }

    /**
     * Ignores null and views that were not added through addTag.
     */
    public void removeTag(TagView tagView) {
        if (tagView == null) {
            return;
        }
        if (mTagViews.indexOf(tagView) != -1) {
            removeView(tagView);
            mTagViews.remove(tagView);
        }
    }

    /**
     * Moves the tag by the finger's offset from ACTION_DOWN. Example: a tag starting at left 100,
     * with a touch going down at x 50 and moving to x 80, goes to 130 before clamping.
     */
    private void moveTag(int x, int y) {
        if (mTouchedTagView == null) {
            return;
        }
        x = x - xInitEventCord + xStart;
        y = y - yInitEventCord + yStart;

        Point dest = correct(x, y);
        x = dest.x;
        y = dest.y;

        // A fresh params object carries only the two margins, so the tag is positioned by them
        // alone.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        mTouchedTagView.setLayoutParams(layoutParams);
    }

    /**
     * Creates, adds and places a tag so that its ripple center lands on (x, y). The label faces
     * away from the nearer edge. The tag is tracked in mTagViews and returned for further updates.
     */
    public TagView addTag(int x, int y, String text, int foregroundResId, int backgroundResId) {
        TagView tag = new TagView(getContext());
        mTagViews.add(tag);
        Point offset = tag.getAnchorOffset();

        int maxW = 0;
        addView(tag);
        tag.setupRipple(foregroundResId, backgroundResId);
        tag.setupTag(R.drawable.btg_bg_tag_left, R.drawable.btg_bg_tag_right);
        // The left half gets a label on the right of the ripple, and the right half a label on its
        // left.
        if (x < getWidth() * 0.5) {
            tag.setDir(Tag.DIR_LEFT);
            x -= offset.x;
            // The label may take up to three quarters of the space between the ripple and the
            // right edge.
            maxW = (getWidth() - x) * 3 / 4;
            tag.measureLeftTagWidth(text, maxW);
        } else {
            tag.setDir(Tag.DIR_RIGHT);
            maxW = x * 3 / 4;
            // Moves left by half the ripple plus the label width. Example: x 800, a 40 px ripple
            // and a 200 px label give a left margin of 580; the label spans 580 to 780 and the
            // ripple is centered on 800.
            x -= offset.x + tag.measureRightTagWidth(text, maxW);
        }
        // Shifts up by half the ripple, so the ripple's vertical center is at y.
        y -= offset.y;

        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        tag.setLayoutParams(layoutParams);
        tag.setText(text);

        return tag;
    }

    /**
     * Clamps the top-left corner so the touched tag's measured box stays inside this view. With no
     * touched tag the point is returned unchanged.
     */
    private Point correct(int x, int y) {
        if (mTouchedTagView != null) {
            int tw = mTouchedTagView.getMeasuredWidth();
            int th = mTouchedTagView.getMeasuredHeight();
            int tcw = getWidth();
            int tch = getHeight();

            if (x < 0) {
                x = 0;
            } else if (x > tcw - tw) {
                x = tcw - tw;
            }

            if (y < 0) {
                y = 0;
            } else if (y > tch - th) {
                y = tch - th;
            }
        }

        return new Point(x, y);
    }

    /**
     * The last TagView in child order (the one drawn on top) whose bounds contain the point wins.
     * bringToFront() then keeps it on top.
     */
    private boolean hasTag(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View view = getChildAt(i);
            if (view instanceof TagView) {
                int left = view.getLeft();
                int top = view.getTop();
                int right = view.getRight();
                int bottom = view.getBottom();

                Rect rect = new Rect(left, top, right, bottom);

                if (rect.contains(x, y)) {
                    mTouchedTagView = (TagView) view;
                    mTouchedTagView.bringToFront();
                    return true;
                }
            }
        }
        // A miss clears the touched tag, so this gesture neither drags nor flips anything.
        mTouchedTagView = null;
        return false;
    }

    /**
     * Re-measures the label against maxW for the tag's current side, then sets the text. Tags that
     * were not added here are ignored.
     */
    public void setTextForTag(String text, TagView tagView, int maxW) {
        if (tagView == null || mTagViews.indexOf(tagView) == -1) {
            return;
        }
        KLog.i("text:" + text);
        if (tagView.getDir() == Tag.DIR_RIGHT) {
            tagView.measureRightTagWidth(text, maxW);
        } else {
            tagView.measureLeftTagWidth(text, maxW);
        }
        tagView.setText(text);
    }

    /**
     * Returns the live list itself, so changes made to it change the tags this view tracks.
     */
    public List<TagView> getTagViews() {
        return mTagViews;
    }

    /**
     * Receives long clicks on a tag and taps on empty space, in this view's coordinates.
     */
    public interface TagManipulator {
        void onTagLongClicked(TagView v);

        void onCloudClick(int x, int y);
    }
}
