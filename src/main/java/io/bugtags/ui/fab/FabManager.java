/*
 * Runs the floating button and its menu from inside a Service, using views held by
 * FabWindowManager. In normal mode the menu holds a report item and a user item; in report mode it
 * holds confirm and cancel. Taps collapse the menu and broadcast SdkConfig command actions; the
 * report, portal and restart-log ones are those FabHook listens for. While locked, show, hide and
 * reset do nothing, and lock and unLock save and restore whether the button was shown. Shake and
 * one-shot triggers raise the button, and clearFab hides it again.
 */
package io.bugtags.ui.fab;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.R;
import io.bugtags.ui.UiConsts;
import com.nineoldandroids.animation.ObjectAnimator;
import io.bugtags.ui.view.rounded.CircleImageView;

public class FabManager {
    /**
     * Menu item edge in pixels. It is static, yet each constructor fills it from the
     * btg_fab_menu_item_size dimension; it sizes every menu item and the logo request.
     */
    private static int FAB_MENU_ITEM_SIZE;

    private static final int ANIMATION_DURATION = 300;
    private static final float ROTATE_DEGREE_LEFT = 45.0F;
    /**
     * Open rotation of the button: 45 degrees when it sits on the left, -135 when it sits on the
     * right.
     */
    private static final float ROTATE_DEGREE_RIGHT = -135.0F;

    private Service service;
    private Handler handler;
    private FabWindowManager fabWindowManager;

    /**
     * expanded tracks whether the menu is open; show is the visibility that unLock restores, kept
     * through lock().
     */
    private boolean expanded;
    private boolean show;

    // Service status
    private boolean fabBuilt;

    // User logo url
    private String logoUrl;

    // Service state
    private boolean locked;
    /**
     * Set when a shake or a one-shot request raised the button; clearFab then hides it and resets
     * both flags.
     */
    private boolean inShake;
    private boolean inOneshot;

    private static final int MODE_NORMAL = 0;
    private static final int MODE_REPORT = 1;
    /**
     * MODE_NORMAL shows the report and user items, MODE_REPORT confirm and cancel. onReport sets
     * REPORT at once, though the items only switch 300 ms later.
     */
    private int mode;

    public FabManager(Service service) {
        this.service = service;
        FAB_MENU_ITEM_SIZE = this.service.getResources().getDimensionPixelSize(R.dimen.btg_fab_menu_item_size);
        this.handler = new Handler();
        this.fabWindowManager = new FabWindowManager(this.service, this);
    }

    /**
     * fabBuilt keeps repeated calls from building the window views again.
     */
    public void ensureFabBuild() {
        if (!isFabBuilt()) {
            fabWindowManager.buildFab();
            fabBuilt = true;
        }
    }

    public boolean isFabBuilt() {
        return fabBuilt;
    }

    /**
     * A shake shows the button with its menu already open.
     */
    public void setInShake(boolean inShake) {
        this.inShake = inShake;
        show();
        expand();
    }

    /**
     * A one-shot request skips the menu and starts a report with a fresh screenshot.
     */
    public void setInOneshot(boolean inOneshot) {
        this.inOneshot = inOneshot;
        onReport(null);
    }

    public void onCapturePlus(String filePath) {
        onReport(filePath);
    }

    public void lock() {
        if (locked) return;
        // hide() clears show; keep the visibility found here, so unLock() restores it.
        boolean wasShown = show;
        hide();
        show = wasShown;
        locked = true;
    }

    /**
     * locked is cleared first because show and hide do nothing while it is set.
     */
    public void unLock() {
        if (!locked) return;
        locked = false;
        if (show) {
            show();
        } else {
            hide();
        }
    }

    /**
     * The overlay and menu reappear only if the menu was open when the button was hidden.
     */
    public void show() {
        if (locked) return;
        fabWindowManager.getFabView().setVisibility(View.VISIBLE);
        if (this.expanded) {
            fabWindowManager.getTranslucentView().setVisibility(View.VISIBLE);
            fabWindowManager.getFabMenu().setVisibility(View.VISIBLE);
        }
        show = true;
    }

    public void hide() {
        if (locked) return;
        fabWindowManager.getFabView().setVisibility(View.GONE);
        fabWindowManager.getTranslucentView().setVisibility(View.GONE);
        fabWindowManager.getFabMenu().setVisibility(View.GONE);
        show = false;
    }

    /**
     * Returns to the normal items with the menu closed, and hides a button raised by a shake or
     * one-shot again.
     */
    public void reset() {
        if (locked) return;
        resetNormalItem();
        collapse();
        clearFab();
    }

    public void toggleProgressBar(boolean show) {
        if (fabWindowManager.getProgressBar() != null) {
            fabWindowManager.getProgressBar().setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * INVISIBLE hides the button but keeps its place, unlike the GONE in hide(); the show flag is
     * not changed.
     */
    private void clearFab() {
        if (inShake || inOneshot) {
            fabWindowManager.getFabView().setVisibility(View.INVISIBLE);
            inShake = false;
            inOneshot = false;
        }
    }

    void toggle() {
        if (!expanded) {
            expand();
        } else {
            collapse();
        }
    }

    boolean isExpanded() {
        return expanded;
    }

    /**
     * Clearing the handler drops every pending post, such as collapse's delayed menu hide, which
     * would otherwise hide the menu just opened.
     */
    private void expand() {
        if (expanded) return;
        fabWindowManager.getTranslucentView().setVisibility(View.VISIBLE);
        handler.removeCallbacksAndMessages(null);
        fabWindowManager.getFabMenu().setVisibility(View.VISIBLE);
        fabWindowManager.getFabMenu().expand();
        float degree = fabWindowManager.getFabDirection() == FabWindowManager.DIR_LEFT ? ROTATE_DEGREE_LEFT : ROTATE_DEGREE_RIGHT;
        ObjectAnimator animator = ObjectAnimator.ofFloat(fabWindowManager.getFabButton(), "rotation", degree);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
        expanded = true;
    }

    /**
     * The overlay goes at once. The menu runs its collapse and is set GONE 200 ms later, and the
     * button rotates back to 0 in 100 ms (300 / 3).
     */
    private void collapse() {
        if (!expanded) return;
        fabWindowManager.getTranslucentView().setVisibility(View.GONE);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fabWindowManager.getFabMenu().setVisibility(View.GONE);
            }
        }, 200L);
        fabWindowManager.getFabMenu().collapse();
        ObjectAnimator animator = ObjectAnimator.ofFloat(fabWindowManager.getFabButton(), "rotation", 0F);
        animator.setDuration(ANIMATION_DURATION / 3);
        animator.start();
        expanded = false;
    }

    /**
     * Item order matters: the report item is index 0 and the user item index 1, and setLogoUrl
     * reads the user item back by that position. When sign-in is disabled the user item is only
     * made INVISIBLE, so it stays at index 1.
     */
    private void resetNormalItem() {
        if (fabWindowManager.getFabButton() != null) {
            fabWindowManager.getFabButton().setImageResource(R.drawable.btg_btn_fab);
        }
        fabWindowManager.getFabMenu().clearItems();
        ImageView reportImage = new ImageView(service);
        reportImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        reportImage.setImageResource(R.drawable.btg_btn_report);
        reportImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReport(null);
            }
        });
        reportImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onRestartLog();
                return true;
            }
        });
        ViewGroup.LayoutParams lyp = new ViewGroup.LayoutParams(FAB_MENU_ITEM_SIZE, FAB_MENU_ITEM_SIZE);
        fabWindowManager.getFabMenu().addItem(reportImage, lyp);
        CircleImageView userImage = new CircleImageView(service);
        userImage.setBorderColor(Color.TRANSPARENT);
        // With no logo URL the default user icon shows without a border; with one, the image loads
        // at item size with a 10 px border.
        if (TextUtils.isEmpty(logoUrl)) {
            userImage.setBorderWidth(0);
            userImage.setImageResource(R.drawable.btg_btn_user);
        } else {
            userImage.setBorderWidth(10);
            CachedHttp.displayImage(userImage, UiConsts.logoUrl(logoUrl, FAB_MENU_ITEM_SIZE));
        }
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPortal();
            }
        });
        userImage.setVisibility(AgentImpl.getImpl().isEnableUserSignIn() ? View.VISIBLE : View.INVISIBLE);
        lyp = new ViewGroup.LayoutParams(FAB_MENU_ITEM_SIZE, FAB_MENU_ITEM_SIZE);
        fabWindowManager.getFabMenu().addItem(userImage, lyp);
        mode = MODE_NORMAL;
    }

    /**
     * The button shows the publish icon, and the menu holds confirm then cancel; each broadcasts
     * its command and closes the menu.
     */
    private void resetReportItem() {
        if (fabWindowManager.getFabButton() != null) {
            fabWindowManager.getFabButton().setImageResource(R.drawable.btg_btn_publish);
        }
        fabWindowManager.getFabMenu().clearItems();
        ImageView confirmImage = new ImageView(service);
        confirmImage.setImageResource(R.drawable.btg_btn_tick);
        confirmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        ViewGroup.LayoutParams lyp = new ViewGroup.LayoutParams(FAB_MENU_ITEM_SIZE, FAB_MENU_ITEM_SIZE);
        fabWindowManager.getFabMenu().addItem(confirmImage, lyp);
        ImageView cancelImage = new ImageView(service);
        cancelImage.setImageResource(R.drawable.btg_btn_cross);
        cancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        lyp = new ViewGroup.LayoutParams(FAB_MENU_ITEM_SIZE, FAB_MENU_ITEM_SIZE);
        fabWindowManager.getFabMenu().addItem(cancelImage, lyp);
        mode = MODE_REPORT;
    }

    private void onConfirm() {
        collapse();
        service.sendBroadcast(new Intent(SdkConfig.getHoverCmdFabConfirm()));
    }

    private void onCancel() {
        collapse();
        service.sendBroadcast(new Intent(SdkConfig.getHoverCmdFabCancel()));
    }

    private void onRestartLog() {
        collapse();
        service.sendBroadcast(new Intent(SdkConfig.getHoverCmdFabRestartLog()));
        // In report mode the button must stay up for confirm and cancel, so it is only cleared in
        // normal mode.
        if (mode == MODE_NORMAL) {
            clearFab();
        }
    }

    private void onPortal() {
        collapse();
        service.sendBroadcast(new Intent(SdkConfig.getHoverCmdFabPortal()));
        if (mode == MODE_NORMAL) {
            clearFab();
        }
    }

    /**
     * Repeat calls are ignored in report mode, and the portal opens instead when login is needed.
     * Otherwise the report items are swapped in after 300 ms, later than collapse's 200 ms hide,
     * so the change happens out of sight. file_path goes on the broadcast only when given; FabHook
     * reads its absence as a request to screenshot now.
     */
    private void onReport(String filePath) {
        if (mode == MODE_REPORT) return;
        // is login needed
        if (AgentImpl.getImpl().isLoginNeeded()) {
            onPortal();
            return;
        }
        collapse();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetReportItem();
            }
        }, ANIMATION_DURATION);
        Intent intent = new Intent(SdkConfig.getHoverCmdFabReport());
        if (filePath != null) {
            intent.putExtra("file_path", filePath);
        }
        service.sendBroadcast(intent);
        mode = MODE_REPORT;
    }

    void onSetup() {
        resetNormalItem();
    }

    void onClose() {
        collapse();
        if (mode == MODE_NORMAL) {
            clearFab();
        }
    }

    /**
     * The URL is always stored for the next resetNormalItem. The visible user item at index 1
     * changes only in normal mode, since in report mode index 1 is the cancel item.
     */
    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
        if (!TextUtils.isEmpty(this.logoUrl)) {
            if (mode == MODE_NORMAL && fabWindowManager.getFabMenu() != null) {
                CircleImageView imageView = (CircleImageView) fabWindowManager.getFabMenu().getItem(1);
                if (imageView != null) {
                    imageView.setBorderWidth(10);
                    CachedHttp.displayImage(imageView, UiConsts.logoUrl(this.logoUrl, FAB_MENU_ITEM_SIZE));
                }
            }
        } else {
            if (mode == MODE_NORMAL && fabWindowManager.getFabMenu() != null) {
                CircleImageView imageView = (CircleImageView) fabWindowManager.getFabMenu().getItem(1);
                if (imageView != null) {
                    imageView.setBorderWidth(0);
                    imageView.setImageResource(R.drawable.btg_btn_user);
                }
            }
        }
    }

    /**
     * Refreshing the window also ends any lock, restoring the visibility saved by lock().
     */
    public void updateWindow() {
        fabWindowManager.updateWindow();
        if (locked) {
            unLock();
        }
    }

    /**
     * Rebuilds only when the window manager reports that a rebuild is needed.
     */
    public void ensureFabRebuild() {
        if (fabWindowManager.isRebuildNeeded()) {
            fabWindowManager.rebuild();
        }
    }

    public boolean inReportMode() {
        return mode == MODE_REPORT;
    }
}
