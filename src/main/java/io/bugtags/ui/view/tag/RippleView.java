/*
 * Shows two centered images: a background image that pulses out in a repeating ripple and a
 * fixed-size foreground image that throbs in place. The drawables come either from the XML
 * attributes read in init or from setup(Drawable, Drawable). setup() builds and starts both
 * animations; it runs again each time the view is attached, and the animations are cleared when it
 * is detached. The background loop is a ping-pong between two AnimationSets: each one's end
 * listener starts the other on the same image view.
 */
package io.bugtags.ui.view.tag;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.bugtags.ui.R;

public class RippleView extends RelativeLayout {

    private ImageView backgroundImageView;
    private ImageView foregroundImageView;
    private Drawable backgroundDrawable;
    private Drawable foregroundDrawable;
    private AnimationSet mRippleAnimation;
    private AnimationSet mDelayAnimation;
    private int mForegroundSize;

    /**
     * Skips init, so a view built this way gets its drawables only through setup(Drawable,
     * Drawable); until then setup() adds no images.
     */
    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        // The background image scales up to 1.8 times its own size, so children must be allowed to
        // draw outside their bounds.
        setClipChildren(false);

        // Both attributes are optional; a missing one leaves its drawable null, and setup() then
        // skips that image. The TypedArray must be recycled after use.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.BtgRippleView);

        if (ta.hasValue(R.styleable.BtgRippleView_btg_rv_background)) {
            backgroundDrawable = ta.getDrawable(R.styleable.BtgRippleView_btg_rv_background);
        }
        if (ta.hasValue(R.styleable.BtgRippleView_btg_rv_foreground)) {
            foregroundDrawable = ta.getDrawable(R.styleable.BtgRippleView_btg_rv_foreground);
        }

        ta.recycle();
    }

    /**
     * Stops both loops so the background ping-pong listeners no longer restart each other once the
     * view is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (backgroundImageView != null) {
            backgroundImageView.clearAnimation();
        }
        if (foregroundImageView != null) {
            foregroundImageView.clearAnimation();
        }
    }

    /**
     * Rebuilds the images and restarts the animations whenever the view is shown again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setup();
    }

    /**
     * Replaces both drawables and rebuilds at once; a null argument leaves that image as it was.
     */
    public void setup(Drawable foregroundDrawable, Drawable backgroundDrawable) {
        this.foregroundDrawable = foregroundDrawable;
        this.backgroundDrawable = backgroundDrawable;
        setup();
    }

    private void setup() {
        // Read on every call, so the foreground size follows the current resources.
        mForegroundSize = getResources().getDimensionPixelSize(R.dimen.btg_tag_ripple_foreground_size);
        if (backgroundDrawable != null) {
            // Drops the old image before adding a new one, so repeated setup calls never stack
            // duplicate children.
            if (backgroundImageView != null) {
                backgroundImageView.clearAnimation();
                removeView(backgroundImageView);
            }
            backgroundImageView = new ImageView(getContext());
            backgroundImageView.setImageDrawable(backgroundDrawable);

            LayoutParams layoutParams  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(backgroundImageView, layoutParams);

            // Both sets are built only once and reused by later setup calls. Their listeners read
            // the backgroundImageView field, so they always drive the image view that is current.
            if (mRippleAnimation == null) {
                mRippleAnimation = new AnimationSet(false);

                // Grows from nothing to 1.8 times the size, pivoting on the image's center (0.5,
                // 0.5 of its own size).
                Animation scaleAni = new ScaleAnimation(0f, 1.8f, 0f, 1.8f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAni.setDuration(700);
                // Each child runs 700 ms and plays one extra time before the set ends.
                scaleAni.setRepeatCount(1);

                Animation alphaAni = new AlphaAnimation(1f, 0.2f);
                alphaAni.setDuration(700);
                alphaAni.setRepeatCount(1);

                mRippleAnimation.addAnimation(scaleAni);
                mRippleAnimation.addAnimation(alphaAni);

                mRippleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Ripple done: start the pause, which in turn restarts the ripple.
                        backgroundImageView.startAnimation(mDelayAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mDelayAnimation = new AnimationSet(false);
                // Alpha from 0 to 0 does nothing but keep the background hidden for 700 ms between
                // ripples.
                Animation delayAni = new AlphaAnimation(0f, 0f);
                delayAni.setDuration(700);
                mDelayAnimation.addAnimation(delayAni);
                mDelayAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        backgroundImageView.startAnimation(mRippleAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            // Drops any running animation before starting the loop from the beginning.
            backgroundImageView.clearAnimation();
            backgroundImageView.startAnimation(mRippleAnimation);
        }
        if (foregroundDrawable != null) {
            if (foregroundImageView != null) {
                foregroundImageView.clearAnimation();
                removeView(foregroundImageView);
            }
            foregroundImageView = new ImageView(getContext());
            foregroundImageView.setImageDrawable(foregroundDrawable);

            // Unlike the background, the foreground gets a fixed square size taken from the
            // dimension resource.
            LayoutParams layoutParams = new LayoutParams(
                    mForegroundSize, mForegroundSize);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(foregroundImageView, layoutParams);

            // Pulses between 80% and 100% of its size about its center, every 200 ms, reversing
            // forever.
            Animation scaleAni = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAni.setDuration(200);
            scaleAni.setRepeatCount(Animation.INFINITE);
            scaleAni.setRepeatMode(ScaleAnimation.REVERSE);

            foregroundImageView.clearAnimation();
            foregroundImageView.startAnimation(scaleAni);
        }
    }
}
