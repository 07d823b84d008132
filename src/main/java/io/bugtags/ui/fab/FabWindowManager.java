/*
 * Manages three overlay windows that a Service adds through the WindowManager: a full-screen
 * translucent backdrop, a draggable floating button with a progress bar, and a menu placed beside
 * the button. buildFab creates only the windows that are missing, and rebuild recreates all of
 * them. Every addView and updateViewLayout call runs through catchOverlayEx, which may open the
 * overlay-permission screen and mark a rebuild as needed. Dragging moves the button within bounds
 * derived from screen size and system bar offsets. On release the button snaps to the nearer edge
 * with a damped animation, then the position is saved and the menu realigned. The shared fields
 * windowSize, xLeft/xRight/yTop/yBottom and fabDirection link these steps, so setupWindow must run
 * before any position is clamped.
 */
package io.bugtags.ui.fab;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import io.bugtags.boost.DisplayCompat;
import io.bugtags.boost.KLog;
import io.bugtags.boost.KPreference;
import io.bugtags.boost.PermissionTool;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.Consts;
import io.bugtags.ui.R;
import io.bugtags.ui.UiConsts;

public class FabWindowManager {


    /**
     * Values held in fabDirection: the edge the button rests on, which is also the side the menu
     * is anchored to and expands from.
     */
    public static final int DIR_LEFT = 0;
    public static final int DIR_RIGHT = 1;

    //ui resource
    FabManager fabManager;

    private WindowManager windowManager;
    private RelativeLayout fabView;
    private ImageView fabButton;
    private ProgressBar progressBar;
    private View translucentView;
    private FabMenu fabMenu;

    //size
    private static int FAB_SIZE;
    /**
     * Static and overwritten by each constructor call; it mirrors RIGHT_MOST_OFFSET, so both edges
     * let the button reach past the screen by the same amount.
     */
    private static int LEFT_MOST_OFFSET;
    private static int RIGHT_MOST_OFFSET;
    /**
     * Screen size in pixels, refreshed by setupWindow; half its width decides which edge the
     * button snaps to.
     */
    private Point windowSize = new Point();
    /**
     * Status bar height, or 0 when fullscreen; together with bottomMostOffset it shrinks the
     * vertical range computed in updateRange.
     */
    private int topMostOffset;
    private int bottomMostOffset;

    //touch
    private int xInitEventCord, yInitEventCord;
    /**
     * Button window position at ACTION_DOWN; during a drag, the finger's raw-coordinate delta is
     * added to it.
     */
    private int xInitMargin, yInitMargin;
    /**
     * Clamp bounds computed by updateRange and read by regulatePos and by both snap animations.
     */
    private int xLeft, xRight, yTop, yBottom;
    /**
     * Time of ACTION_DOWN, used at ACTION_UP to tell a tap from a drag.
     */
    private long eventTimeStart;

    private Service service;
    private int fabDirection;
    /**
     * True while a snap animation runs; onFabAction ignores taps until onFinish clears it.
     */
    private boolean animating;

    /**
     * Set when catchOverlayEx sent the user to the overlay-permission screen, so the owner can
     * call rebuild afterwards; rebuild clears it.
     */
    private boolean mRebuildNeeded = false;

    /**
     * Only resolves the window service and pixel sizes; no window is added until buildFab runs.
     */
    public FabWindowManager(Service service, FabManager fabManager) {
        this.service = service;
        this.fabManager = fabManager;
        windowManager = (WindowManager) this.service.getSystemService(Context.WINDOW_SERVICE);

        FAB_SIZE = this.service.getResources().getDimensionPixelSize(R.dimen.btg_fab_action_size);
        RIGHT_MOST_OFFSET = this.service.getResources().getDimensionPixelOffset(R.dimen.btg_fab_action_offset);
        LEFT_MOST_OFFSET = -RIGHT_MOST_OFFSET;
    }

    /**
     * Inflates the backdrop, whose closeTrigger child forwards clicks to fabManager.onClose; with
     * force it inflates and adds a new view even if one already exists.
     */
    private void setupTranslucent(boolean force) {
        if (force || translucentView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            translucentView = layoutInflater.inflate(R.layout.btg_view_fab_bg, null);
            translucentView.setTag(Consts.FAB_VIEW_TAG);

            translucentView.findViewById(R.id.closeTrigger).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabManager.onClose();
                }
            });

            int type = getWindowType();

            //The view does not gain focus, watches outside touches and may extend beyond the screen.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);


            // Added hidden, so adding it does not cover the screen.
            translucentView.setVisibility(View.GONE);

            catchOverlayEx(new Runnable() {
                @Override
                public void run() {
                    windowManager.addView(translucentView, layoutParams);
                    // On API 19+ a change in system UI visibility, such as entering fullscreen,
                    // recomputes the bar offsets and re-clamps the button through
                    // updateSystemUiKitkat.
                    if (Build.VERSION.SDK_INT >= 19) {
                        translucentView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                KLog.i("from changed");
                                updateSystemUiKitkat(visibility);
                            }
                        });
                    }
                }
            });


        }
    }

    /**
     * Inflates the button layout, restores the saved position, clamps it to the current bounds and
     * adds the window; the bounds must already be set by setupWindow, which rebuild does not call
     * again, so it reuses the last ones.
     */
    private void setupFabView(boolean force) {
        if (force || fabView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fabView = (RelativeLayout) layoutInflater.inflate(R.layout.btg_view_fab_action, null);
            fabView.setTag(Consts.FAB_VIEW_TAG);
            fabButton = (ImageView) fabView.findViewById(R.id.fabButton);
            progressBar = (ProgressBar) fabView.findViewById(R.id.progressBar);
            int type = getWindowType();

            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            fabView.setContentDescription("bugtags_fab_des_normal");
            fabView.setVisibility(View.GONE);

            fabView.setOnTouchListener(getTouch());

            // With nothing saved, the button starts at the right bound at the top, using whatever
            // xRight holds at this moment.
            int initX = KPreference.getPreferences(service).getInt(UiConsts.KPREFERENCE_KEY_BUBBLE_POS_X, xRight);
            int initY = KPreference.getPreferences(service).getInt(UiConsts.KPREFERENCE_KEY_BUBBLE_POS_Y, 0);
            Point point = regulatePos(initX, initY);
            initX = point.x;
            initY = point.y;

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.x = initX;
            layoutParams.y = initY;
            // For example, with a width of 1080 and a restored x of 1000, 1000 > 540 gives
            // DIR_RIGHT.
            fabDirection = initX > windowSize.x / 2 ? DIR_RIGHT : DIR_LEFT;

            catchOverlayEx(new Runnable() {
                @Override
                public void run() {
                    windowManager.addView(fabView, layoutParams);
                    // Runs after addView because updateSystemUi reads fabView's layout params,
                    // which addView attaches.
                    updateSystemUi();
                }
            });
        }
    }

    /**
     * Uses FabMenuApi9 up to API 11 and FabMenu above. The window is not touch-modal, so touches
     * outside it reach the windows behind. fabManager.onSetup is called after the add attempt.
     */
    private void setupFabMenu(boolean force) {
        if (force || fabMenu == null) {
            int type = getWindowType();
            // older APIs use the compat menu
            if (Build.VERSION.SDK_INT <= 11) {
                fabMenu = new FabMenuApi9(service);
            } else {
                fabMenu = new FabMenu(service);
            }
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            fabMenu.setTag(Consts.FAB_VIEW_TAG);
            fabMenu.setVisibility(View.GONE);

            catchOverlayEx(new Runnable() {
                @Override
                public void run() {
                    windowManager.addView(fabMenu, layoutParams);
                }
            });

            fabManager.onSetup();
        }
    }

    private int getWindowType() {
        // From Android 8 apps may add only application overlays.
        return Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }

    /**
     * Runs a window operation and logs any exception instead of throwing it. If
     * SYSTEM_ALERT_WINDOW is requested by the app, the API is 23+ and overlays are not allowed, it
     * opens this package's overlay settings and flags a rebuild.
     */
    private void catchOverlayEx(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ex) {
            KLog.i("ex:", ex);
            if (PermissionTool.permissionRequested(service, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(service)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + service.getPackageName()));
                        // Needed because the activity is started from a Service context, which has
                        // no task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(intent);
                        mRebuildNeeded = true;
                    }
                }
            }
        }
    }

    /**
     * setupWindow runs first so that setupFabView can clamp the restored position;
     * updateFabMenuPos runs last because it reads both the button's and the menu's layout params.
     */
    public void buildFab() {
        setupWindow();
        setupTranslucent(false);
        setupFabMenu(false);
        setupFabView(false);
        updateFabMenuPos();
    }

    /**
     * Recreates all three windows after an overlay-permission detour; the screen size and bounds
     * from the previous setupWindow are kept.
     */
    public void rebuild() {
        mRebuildNeeded = false;
        setupTranslucent(true);
        setupFabMenu(true);
        setupFabView(true);
        updateFabMenuPos();
    }

    public boolean isRebuildNeeded() {
        return mRebuildNeeded;
    }

    /**
     * Re-fits the button after the screen or system UI changes: it refreshes offsets and screen
     * size, clamps the old position again, then animates to the edge of the current side.
     */
    public void updateWindow() {
        WindowManager.LayoutParams fabLyp = (WindowManager.LayoutParams) fabView.getLayoutParams();
        int previousX = fabLyp.x;
        int previousY = fabLyp.y;

        updateSystemUi();

        // Runs after updateSystemUi, whose clamp still used the old screen size; setupWindow
        // recomputes the bounds, and the following onMove clamps against them.
        setupWindow();

        onMove(previousX, previousY, fabLyp);

        if (fabDirection == DIR_LEFT) {
            toLeft(fabLyp.x);
        } else {
            toRight(fabLyp.x);
        }
    }

    public FabMenu getFabMenu() {
        return fabMenu;
    }

    public ImageView getFabButton() {
        return fabButton;
    }

    public RelativeLayout getFabView() {
        return fabView;
    }

    public View getTranslucentView() {
        return translucentView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public int getFabDirection() {
        return fabDirection;
    }

    /**
     * Reads screen width and height, then recomputes the clamp bounds from them.
     */
    private void setupWindow() {
        windowSize.set(DisplayCompat.getScreenWidthPixels(), DisplayCompat.getScreenHeightPixels());
        KLog.v("size: w:" + windowSize.x + " h:" + windowSize.y);
        updateRange();
    }

    /**
     * Below API 19 there are no visibility flags to read, so both bars are assumed visible.
     */
    private void updateSystemUi() {
        if (Build.VERSION.SDK_INT >= 19) {
            int visibility = fabView.getSystemUiVisibility();
            updateSystemUiKitkat(visibility);
        } else {
            updateSystemUiBelowKitkat();
        }
    }

    private void updateSystemUiKitkat(int visibility) {
        KLog.v("visibility:", visibility);
        // For example, when the SYSTEM_UI_FLAG_FULLSCREEN bit is set, the top offset becomes 0 and
        // the button may go up to the status bar area.
        topMostOffset = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == View.SYSTEM_UI_FLAG_FULLSCREEN ? 0 : DisplayCompat.getStatusBarHeight();
        bottomMostOffset = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ? 0 : DisplayCompat.getNavigationBarHeight();
        // A device with a permanent menu key is treated as having no navigation bar to avoid.
        if (DisplayCompat.hasPermanentMenuKey()) {
            bottomMostOffset = 0;
        }
        adjustBubble();
    }

    private void updateSystemUiBelowKitkat() {
        topMostOffset = DisplayCompat.getStatusBarHeight();
        bottomMostOffset = DisplayCompat.getNavigationBarHeight();
        if (DisplayCompat.hasPermanentMenuKey()) {
            bottomMostOffset = 0;
        }
        adjustBubble();
    }


    /**
     * Re-clamps the current position after the offsets change; going through onMove also moves the
     * menu.
     */
    private void adjustBubble() {
        WindowManager.LayoutParams fabLyp = (WindowManager.LayoutParams) fabView.getLayoutParams();
        int previousX = fabLyp.x;
        int previousY = fabLyp.y;

        updateRange();

        onMove(previousX, previousY, fabLyp);
    }

    /**
     * x may go past either edge by the offset. When the navigation bar is not at the bottom, its
     * size is taken from the right bound instead of the bottom. Example: 1080x1920 screen,
     * FAB_SIZE 150, offset 20, status bar 60, bottom bar 120 gives xRight 950 and yBottom 1590.
     */
    private void updateRange() {
        if (DisplayCompat.hasPermanentMenuKey()) {
            xLeft = LEFT_MOST_OFFSET;
            xRight = windowSize.x - FAB_SIZE + RIGHT_MOST_OFFSET;
            yTop = 0;
            yBottom = windowSize.y - FAB_SIZE - bottomMostOffset - topMostOffset;
        } else {
            xLeft = LEFT_MOST_OFFSET;
            yTop = 0;

            if (DisplayCompat.isNavigationBarAtBottom()) {
                xRight = windowSize.x - FAB_SIZE + RIGHT_MOST_OFFSET;
                yBottom = windowSize.y - FAB_SIZE - bottomMostOffset - topMostOffset;
            } else {
                xRight = windowSize.x - FAB_SIZE + RIGHT_MOST_OFFSET - bottomMostOffset;
                yBottom = windowSize.y - FAB_SIZE - topMostOffset;
            }
        }
        KLog.v("FAB_SIZE:", FAB_SIZE, "windowSize.y:", windowSize.y, " bottomMostOffset:", bottomMostOffset, " topMostOffset:", topMostOffset);
        KLog.v("xLeft:", xLeft, " xRight:", xRight, " yTop:", yTop, " yBottom:", yBottom);
    }

    /**
     * Saves the button position, which setupFabView restores on the next build.
     */
    private void updateCacheFabPos() {
        WindowManager.LayoutParams fabLyp = (WindowManager.LayoutParams) fabView.getLayoutParams();
        int ix = fabLyp.x;
        int iy = fabLyp.y;
        KPreference.getEditor(service).putInt(UiConsts.KPREFERENCE_KEY_BUBBLE_POS_X, ix).commit();
        KPreference.getEditor(service).putInt(UiConsts.KPREFERENCE_KEY_BUBBLE_POS_Y, iy).commit();
        KLog.v("update cache pos" + ix + ":" + iy);
    }

    /**
     * Puts the menu against the same edge as the button and centres it vertically on the button.
     * The menu's measured size is used, or its expected size while nothing has been measured yet.
     * Example: iy 400, FAB_SIZE 150, fh 300 gives y = 400 + 75 - 150 = 325.
     */
    private void updateFabMenuPos() {
        final WindowManager.LayoutParams fabLyp = (WindowManager.LayoutParams) fabView.getLayoutParams();
        final WindowManager.LayoutParams fabMenuLyp = (WindowManager.LayoutParams) fabMenu.getLayoutParams();
        int ix = fabLyp.x;
        int iy = fabLyp.y;
        int ih = FAB_SIZE;
        int fw = fabMenu.getMeasuredWidth() != 0 ? fabMenu.getMeasuredWidth() : fabMenu.getExpectedWidth();
        int fh = fabMenu.getMeasuredHeight() != 0 ? fabMenu.getMeasuredHeight() : fabMenu.getExpectedHeight();
        // The menu's x depends only on the direction, not on the button's x, because the button
        // sits at an edge once snapped.
        int x = fabDirection == DIR_LEFT ? LEFT_MOST_OFFSET : windowSize.x - fw + RIGHT_MOST_OFFSET;
        int y = iy + ih / 2 - fh / 2;

        KLog.v("ix : ", ix, " iy:", iy);
        KLog.v("x : ", x, " y:", y);
        KLog.v("fw : ", fw, " fh:", fh);

        fabMenuLyp.x = x;
        fabMenuLyp.y = y;

        fabMenu.setExpandDir(fabDirection);

        catchOverlayEx(new Runnable() {
            @Override
            public void run() {
                windowManager.updateViewLayout(fabMenu, fabMenuLyp);
            }
        });
    }

    // touch
    private View.OnTouchListener getTouch() {
        // Always returns true, so the button consumes the whole gesture.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) fabView.getLayoutParams();

                int xEventCord = (int) event.getRawX();
                int yEventCord = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        eventTimeStart = System.currentTimeMillis();
                        xInitEventCord = xEventCord;
                        yInitEventCord = yEventCord;

                        xInitMargin = layoutParams.x;
                        yInitMargin = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        int xDiffMove = xEventCord - xInitEventCord;
                        int yDiffMove = yEventCord - yInitEventCord;

                        final int xDestMargin = xInitMargin + xDiffMove;
                        final int yDestMargin = yInitMargin + yDiffMove;

                        // While the menu is expanded, dragging is ignored but the event is still
                        // consumed.
                        if (fabManager.isExpanded()) return true;

                        onMove(xDestMargin, yDestMargin, layoutParams);

                        break;
                    }
                    case MotionEvent.ACTION_UP: {

                        int xDiff = xEventCord - xInitEventCord;
                        int yDiff = yEventCord - yInitEventCord;

                        // A tap is a movement under 5 px on each axis within 300 ms of
                        // ACTION_DOWN.
                        if (Math.abs(xDiff) < 5 && Math.abs(yDiff) < 5 && (System.currentTimeMillis() - eventTimeStart) < 300) {
                            onFabAction();
                        }

                        // Checked after a possible toggle, so a tap that opened the menu does not
                        // also snap the button.
                        if (fabManager.isExpanded()) return true;

                        int xDestMargin = xInitMargin + xDiff;
                        int yDestMargin = yInitMargin + yDiff;

                        resetPosition(xDestMargin, yDestMargin, layoutParams);
                        break;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Clamps the target position, applies it to the button window, then moves the menu to follow.
     */
    private void onMove(final int xDestMargin, final int yDestMargin, final WindowManager.LayoutParams layoutParams) {
        Point point = regulatePos(xDestMargin, yDestMargin);
        layoutParams.x = point.x;
        layoutParams.y = point.y;

        catchOverlayEx(new Runnable() {
            @Override
            public void run() {
                windowManager.updateViewLayout(fabView, layoutParams);
            }
        });

        updateFabMenuPos();
    }

    /**
     * Clamps each axis on its own; for example, x = -500 with xLeft = -20 returns -20.
     */
    private Point regulatePos(int x, int y) {
        KLog.v("prev: x:", x, " y:", y);
        if (x < xLeft) {
            x = xLeft;
        } else if (x > xRight) {
            x = xRight;
        }

        if (y < yTop) {
            y = yTop;
        } else if (y > yBottom) {
            y = yBottom;
        }
        KLog.v("after: x:", x, " y:", y);
        return new Point(x, y);
    }

    /**
     * Compares the unclamped release position with half the screen width to pick the edge.
     */
    private void resetPosition(int xDestMargin, int yDestMargin, WindowManager.LayoutParams layoutParams) {
        if (xDestMargin < windowSize.x / 2) {
            toLeft(xDestMargin);
        } else {
            toRight(xDestMargin);
        }
    }

    /**
     * Animates for 500 ms with ticks about every 5 ms. The distance to xLeft is scaled by
     * bounceValue: at step 0 the button is where it was released, then it swings past the left
     * bound and settles. onFinish sets the exact bound, updates the direction, realigns the menu
     * and saves the position.
     */
    private void toLeft(int xCordNow) {
        animating = true;
        final int x = xCordNow - xLeft;
        final CountDownTimer timer = new CountDownTimer(500, 5) {
            // This is fabView's own layout params object, so changing x here changes the button's
            // params directly.
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) fabView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                mParams.x = xLeft + (int) (bounceValue(step, x));
                updateFab(mParams);
            }

            public void onFinish() {
                mParams.x = xLeft;
                updateFab(mParams);
                fabDirection = DIR_LEFT;
                animating = false;
                updateFabMenuPos();
                updateCacheFabPos();
            }
        };
        timer.start();
    }

    /**
     * Mirror of toLeft: it measures the distance back from xRight, and the overshoot goes past the
     * right bound.
     */
    private void toRight(int xCordNow) {
        animating = true;
        final int x = xRight - xCordNow;
        final CountDownTimer timer = new CountDownTimer(500, 5) {

            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) fabView.getLayoutParams();

            public void onTick(long t) {
                long step = (500 - t) / 5;
                mParams.x = xRight - (int) (bounceValue(step, x));
                updateFab(mParams);
            }

            public void onFinish() {
                mParams.x = xRight;
                updateFab(mParams);
                fabDirection = DIR_RIGHT;
                animating = false;
                updateFabMenuPos();
                updateCacheFabPos();
            }
        };
        timer.start();
    }

    private void updateFab(final WindowManager.LayoutParams mParams) {
        catchOverlayEx(new Runnable() {
            @Override
            public void run() {
                windowManager.updateViewLayout(fabView, mParams);
            }
        });

    }

    /**
     * Damped cosine: at step 0 it returns scale. The sign flips once 0.08 * step passes π/2 (about
     * step 20), causing the overshoot. At step 100, exp(-5.5) leaves about 0.4% of scale.
     */
    private double bounceValue(long step, long scale) {
        return scale * Math.exp(-0.055 * step) * Math.cos(0.08 * step);
    }

    //action
    private void onFabAction() {
        // Taps during a snap animation are ignored; otherwise the menu is toggled and fabView is
        // passed to AgentImpl's addTap.
        if (!animating) {
            fabManager.toggle();
            AgentImpl.getImpl().addTap(fabView);
        }
    }
}
