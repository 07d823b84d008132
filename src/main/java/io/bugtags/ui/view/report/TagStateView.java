/*
 * A clickable row with a circular left image, a middle text and a right image, inflated from a
 * layout and extended by subclasses through onInit. Clicks on the row go to an optional
 * TagStateListener. A separate slave view can be attached and then shown or hidden. Above SDK 11
 * this uses 200 ms alpha fades that switch visibility at their edges; otherwise visibility is
 * switched directly. The right image's selected state follows whether the slave is shown.
 */
package io.bugtags.ui.view.report;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.bugtags.ui.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import io.bugtags.ui.view.rounded.CircleImageView;

public class TagStateView extends RelativeLayout implements View.OnClickListener {
    /**
     * Built only by setSlaveView and only above SDK 11. hideSlave and showSlave use the same
     * version check before touching these.
     */
    private ObjectAnimator mShowAnimator;
    private ObjectAnimator mHideAnimator;

    protected CircleImageView mLeftImage;
    protected ImageView mRightImage;
    protected TextView mMiddleText;

    private TagStateListener mStateListener;

    /**
     * Null until setSlaveView is called, in which case hideSlave and showSlave do nothing.
     */
    protected View mSlaveView;

    public void setStateListener(TagStateListener stateListener) {
        mStateListener = stateListener;
    }

    public interface TagStateListener {
        void onStateToggle(TagStateView stateView);
    }

    public TagStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setSlaveView(View slaveView) {
        mSlaveView = slaveView;
        // Only on SDK 12 and up; otherwise the animators stay null and the direct-visibility
        // branches are taken.
        if (Build.VERSION.SDK_INT > 11) {
            // Always starts from 0, so each show fades in from fully transparent.
            mShowAnimator = ObjectAnimator.ofFloat(mSlaveView, "alpha", 0f, 1f);
            mShowAnimator.setDuration(200);
            mShowAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start so the fade-in can be drawn at all.
                    mSlaveView.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // Has only an end value, so it fades from whatever alpha the view has when it starts.
            mHideAnimator = ObjectAnimator.ofFloat(mSlaveView, "alpha", 0f);
            mHideAnimator.setDuration(200);
            mHideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view leaves the layout only after the fade-out ends.
                    mSlaveView.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }

    public void hideSlave() {
        if (mSlaveView != null) {
            if (Build.VERSION.SDK_INT > 11) {
                mHideAnimator.start();
            } else {
                mSlaveView.setVisibility(GONE);
            }
            // Unselected while hidden, selected while shown.
            mRightImage.setSelected(false);
        }
    }

    public void showSlave() {
        if (mSlaveView != null) {
            if (Build.VERSION.SDK_INT > 11) {
                // A hide still fading would end by setting the slave gone.
                mHideAnimator.cancel();
                mShowAnimator.start();
            } else {
                mSlaveView.setVisibility(VISIBLE);
            }
            mRightImage.setSelected(true);
        }
    }

    private void init() {
        // In the layout editor nothing is inflated and onInit is skipped, so the view fields stay
        // null.
        if (isInEditMode()) {
            return;
        }
        // Inflating with this as root attaches the layout's children here, so the lookups below
        // find them.
        View rootView = inflate(getContext(), R.layout.btg_view_tag_state, this);
        mLeftImage = (CircleImageView) rootView.findViewById(R.id.leftImage);
        mMiddleText = (TextView) rootView.findViewById(R.id.middleText);
        mRightImage = (ImageView) rootView.findViewById(R.id.rightImage);

        setOnClickListener(this);
        // Runs inside the constructor, before subclass field initializers, so overrides must not
        // rely on their own initialized fields.
        onInit();
    }

    protected void onInit() {
    }

    /**
     * Setters return this so calls can be chained.
     */
    public TagStateView setLeftImage(int resId) {
        mLeftImage.setImageResource(resId);
        return this;
    }

    public TagStateView setRightImage(int resId) {
        mRightImage.setImageResource(resId);
        return this;
    }

    public TagStateView setText(String text) {
        mMiddleText.setText(text);
        return this;
    }

    public TagStateView setText(int textResId) {
        mMiddleText.setText(textResId);
        return this;
    }

    public CircleImageView getLeftImage() {
        return mLeftImage;
    }

    /**
     * Wired in init for clicks on the whole row; subclasses that override this call super so the
     * listener is still notified.
     */
    @Override
    public void onClick(View v) {
        if (mStateListener != null) {
            mStateListener.onStateToggle(this);
        }
    }
}
