/*
 * Links the host app to the floating report button. It tracks resumed activities, keeping the
 * latest in a weak reference and telling the button service to resume or pause. It also receives
 * the button's report, portal and restart-log broadcasts and turns them into a screenshot and
 * report screen, a login screen, or dialogs shown over the top activity. Each dialog sends LOCK
 * while open and UNLOCK plus RESUME when cancelled. Pipeline job events toggle a progress
 * indicator, and crashes get a screenshot of the same activity. init must run first: it stores the
 * configuration and registers the receiver and callbacks.
 */
package io.bugtags.ui.fab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import io.bugtags.boost.Async;
import io.bugtags.boost.IoUtils;
import io.bugtags.boost.KLog;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.api.ApiDef;
import io.bugtags.platform.biz.GlobalVar;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.issue.ExceptionAppendixHandler;
import io.bugtags.platform.issue.ScreenShooter;
import io.bugtags.platform.issue.pipeline.Job;
import io.bugtags.ui.R;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConsts;
import io.bugtags.ui.toolbox.lifecycleCallback.CallbackApi14;
import io.bugtags.ui.toolbox.lifecycleCallback.IActivityCallback;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FabHook implements IActivityCallback, Job.OnJobFinishedListener, Job.OnJobStartListener, ExceptionAppendixHandler {
    private PlatformConfiguration platformConfiguration;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * The activity most recently resumed. Only resumeFab assigns it, and it is held weakly.
     * Pausing does not clear it, so it can point at a paused activity or, once collected, at
     * nothing; that is why most uses check get() before touching it.
     */
    private WeakReference<Activity> mTopActivity;
    /**
     * Non-null only when registerCallbacks ran on SDK 14 or later. The IActivityCallback methods
     * test it so that they and the platform callbacks don't both pause or resume the button.
     */
    private CallbackApi14 callbackApi14;

    /**
     * The listener gets one result either way: the top activity's screenshot through
     * ScreenShooter, or null straight away when no live activity is stored.
     */
    @Override
    public void prepareExceptionAppendix(final ScreenShooter.OnScreenCapListener onScreenCapListener) {
        if (mTopActivity == null || mTopActivity.get() == null) {
            // Nothing to capture: the crash goes out without a picture instead of being lost.
            onScreenCapListener.onScreenCapReady(null);
            return;
        }
        Activity activity = mTopActivity.get();
        ScreenShooter.captureScreen(activity, onScreenCapListener);
    }

    /**
     * Must run before the hook can react to anything. It keeps the configuration that every later
     * call reads, then registers both the command receiver and the activity callbacks.
     */
    public void init(PlatformConfiguration platformConfiguration) {
        this.platformConfiguration = platformConfiguration;
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches by action; these three actions are the ones FabManager broadcasts.
                // file_path is absent, and so null, when the report came without a capture, and
                // onReport then takes the screenshot itself.
                if (intent == null) return;
                String action = intent.getAction();
                if (SdkConfig.getHoverCmdFabReport().equals(action)) {
                    String filePath = intent.getStringExtra("file_path");
                    FabHook.this.onReport(filePath);
                } else if (SdkConfig.getHoverCmdFabPortal().equals(action)) {
                    FabHook.this.onPortal();
                } else if (SdkConfig.getHoverCmdFabRestartLog().equals(action)) {
                    FabHook.this.onRestartLog();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SdkConfig.getHoverCmdFabReport());
        intentFilter.addAction(SdkConfig.getHoverCmdFabPortal());
        intentFilter.addAction(SdkConfig.getHoverCmdFabRestartLog());
        // Only this app's own broadcasts may reach it where the platform can keep others out.
        if (Build.VERSION.SDK_INT >= 33) {
            platformConfiguration.getContext().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            platformConfiguration.getContext().registerReceiver(mBroadcastReceiver, intentFilter);
        }
        registerCallbacks();
    }

    private void registerCallbacks() {
        // Below SDK 14 no platform callbacks are registered and callbackApi14 stays null, which
        // leaves pausing and resuming to the IActivityCallback methods.
        if (Build.VERSION.SDK_INT < 14) return;
        callbackApi14 = new CallbackApi14() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumeFab(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                pauseFab(activity);
            }
        };
        platformConfiguration.getContext().registerActivityLifecycleCallbacks(callbackApi14);
    }

    /**
     * Two paths lead to the report screen. With no file it screenshots the top activity; with a
     * file it copies that file into a fresh one from ScreenShooter.ensureNewFile and opens the
     * report on the copy. Orientation is read first, so the report screen gets the one in force at
     * the tap. The copy path returns without opening anything when the new file can't be made or
     * either file is missing.
     */
    private void onReport(String filePath) {
        if (mTopActivity == null || mTopActivity.get() == null) return;
        final Activity activity = mTopActivity.get();
        final int ori = activity.getResources().getConfiguration().orientation;
        if (filePath == null) {
            ScreenShooter.captureScreen(activity, new ScreenShooter.OnScreenCapListener() {
                @Override
                public void onScreenCapReady(String filePath) {
                    FabHook.this.startDescriptionActivity(activity, ori, filePath);
                }
            });
        } else {
            String dstFilePath = null;
            try {
                dstFilePath = ScreenShooter.ensureNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (dstFilePath == null) {
                return;
            }
            final File srcFile = new File(filePath);
            final File dstFile = new File(dstFilePath);
            if (!srcFile.exists() || !dstFile.exists()) {
                return;
            }
            // The copy and the activity start run through Async.run rather than on the calling
            // thread, and a 400 ms pause comes before the copy.
            Async.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        // copy the given capture into the new issue file
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        IoUtils.copyFileUsingStream(srcFile, dstFile);
                        FabHook.this.startDescriptionActivity(activity, ori, dstFile.getAbsolutePath());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // Without a picture the report screen tells the user of the error.
                        FabHook.this.startDescriptionActivity(activity, ori, null);
                    }
                }
            });
        }
    }

    /**
     * Opens the configured UI activity in report mode. file_path may be null, ori carries the
     * orientation read in onReport, and location_needed mirrors the configuration.
     */
    private void startDescriptionActivity(Activity activity, int ori, String filePath) {
        Intent intent = new Intent(mTopActivity.get(), platformConfiguration.getUiActivityClass());
        intent.putExtra("type", UiConsts.START_TYPE_REPORT);
        intent.putExtra("file_path", filePath);
        intent.putExtra("ori", ori);
        intent.putExtra("location_needed", platformConfiguration.isTrackingLocation());
        activity.startActivity(intent);
    }

    /**
     * Asks whether to clear the logs. LOCK is sent right after show. Both buttons call cancel and
     * tapping outside also cancels, so every exit reaches the cancel listener, which sends UNLOCK
     * then RESUME; confirming also clears the logs through AgentImpl.
     */
    private void onRestartLog() {
        if (mTopActivity == null || mTopActivity.get() == null) return;
        final Activity activity = mTopActivity.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.BtgAlertDialog));

        builder.setMessage(R.string.btg_restart_log_title);
        builder.setPositiveButton(R.string.btg_global_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
                AgentImpl.getImpl().clearLogs();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The top activity is read again here because another one may have resumed while
                // the dialog was open.
                if (mTopActivity == null || mTopActivity.get() == null) return;
                Activity activity = mTopActivity.get();
                Ui.startService(activity, UiConsts.START_TYPE_UNLOCK);
                Ui.startService(activity, UiConsts.START_TYPE_RESUME);
            }
        }).setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show().setCanceledOnTouchOutside(true);
        Ui.startService(activity, UiConsts.START_TYPE_LOCK);
    }

    /**
     * An empty access token is treated as not signed in, so the login screen opens. Otherwise a
     * dialog offers the user's own issues, logout and cancel, following the same LOCK and cancel
     * pattern as onRestartLog.
     */
    private void onPortal() {
        if (mTopActivity == null || mTopActivity.get() == null) return;
        final Activity activity = mTopActivity.get();
        if (TextUtils.isEmpty(SdkConfig.getAccessToken())) {
            Intent intent = new Intent(activity, platformConfiguration.getUiActivityClass());
            intent.putExtra("type", UiConsts.START_TYPE_LOGIN);
            intent.putExtra("location_needed", platformConfiguration.isTrackingLocation());
            activity.startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.BtgAlertDialog));
            builder.setMessage(R.string.btg_logout_title);
            builder.setPositiveButton(R.string.btg_logout_my_issue, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Opens the URL stored under "my" in the user record in a viewing app; with no
                    // user record nothing opens.
                    if (GlobalVar.getsInstance().getUser() == null) return;
                    String url = GlobalVar.getsInstance().getUser().optString("my");
                    if (mTopActivity == null || mTopActivity.get() == null) return;
                    Activity activity = mTopActivity.get();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
            }).setNeutralButton(R.string.btg_logout_do, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    // Logout asks again in its own dialog, which sends its own LOCK.
                    FabHook.this.logout();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTopActivity == null || mTopActivity.get() == null) return;
                    Activity activity = mTopActivity.get();
                    Ui.startService(activity, UiConsts.START_TYPE_UNLOCK);
                    Ui.startService(activity, UiConsts.START_TYPE_RESUME);
                }
            }).setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show().setCanceledOnTouchOutside(true);
            Ui.startService(activity, UiConsts.START_TYPE_LOCK);
        }
    }

    /**
     * After confirmation it empties the access token, drops the cached passport and members
     * responses and reloads both through AgentImpl. It then asks the UI service to update the logo
     * with an empty URL, the value that FabManager.setLogoUrl turns back into the default user
     * icon.
     */
    private void logout() {
        if (mTopActivity == null || mTopActivity.get() == null) return;
        final Activity activity = mTopActivity.get();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.BtgAlertDialog));
        builder.setMessage(R.string.btg_logout_confirm);
        builder.setPositiveButton(R.string.btg_global_confirm, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
                if (platformConfiguration.getContext() != null) {
                    SdkConfig.setAccessToken("", platformConfiguration.getContext());
                }
                CachedHttp.removeCache(ApiDef.PASSPORT.cacheKey());
                CachedHttp.removeCache(ApiDef.MEMBERS.cacheKey());
                AgentImpl.getImpl().reloadInitData();
                AgentImpl.getImpl().reloadMembersData();
                // update logo
                if (mTopActivity == null || mTopActivity.get() == null) return;
                Activity activity = mTopActivity.get();
                Intent intent = new Intent(activity, platformConfiguration.getUiServiceClass());
                intent.putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_UPDATE_LOGO);
                intent.putExtra(UiConsts.UPDATE_LOGO_URL_KEY, "");
                activity.startService(intent);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mTopActivity == null || mTopActivity.get() == null) return;
                Activity activity = mTopActivity.get();
                Ui.startService(activity, UiConsts.START_TYPE_UNLOCK);
                Ui.startService(activity, UiConsts.START_TYPE_RESUME);
            }
        });
        builder.setNegativeButton(R.string.btg_global_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).show().setCanceledOnTouchOutside(true);
        Ui.startService(activity, UiConsts.START_TYPE_LOCK);
    }

    /**
     * Acts only when callbackApi14 is null; otherwise the platform callbacks already call
     * pauseFab, and acting here as well would send PAUSE twice.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        KLog.v(activity, callbackApi14);
        if (callbackApi14 == null) {
            pauseFab(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        KLog.v(activity, callbackApi14);
        if (callbackApi14 == null) {
            resumeFab(activity);
        }
    }

    /**
     * Tells the button service to pause. The stored top activity is left as it is.
     */
    private void pauseFab(Activity activity) {
        KLog.v(activity, callbackApi14);
        if (activity == null) return;
        Ui.startService(activity, UiConsts.START_TYPE_PAUSE);
    }

    /**
     * The resumed activity becomes the one that dialogs, reports and screenshots use, and then the
     * service is told to resume.
     */
    private void resumeFab(Activity activity) {
        KLog.v(activity, callbackApi14);
        if (activity == null) return;
        mTopActivity = new WeakReference<Activity>(activity);
        Ui.startService(activity, UiConsts.START_TYPE_RESUME);
    }

    /**
     * Progress shows when a job starts and hides on both done and failure, so a failed job does
     * not leave it showing.
     */
    @Override
    public void onJobStart(Job job) {
        KLog.v(mTopActivity);
        setProgressVisibility(UiConsts.START_TYPE_SHOW_PROGRESS);
    }

    @Override
    public void onJobDone(Job job) {
        KLog.v(mTopActivity);
        setProgressVisibility(UiConsts.START_TYPE_HIDE_PROGRESS);
    }

    @Override
    public void onJobFailed(Job job) {
        KLog.v(mTopActivity);
        setProgressVisibility(UiConsts.START_TYPE_HIDE_PROGRESS);
    }

    /**
     * Sends the command through the top activity while it is alive, otherwise through the
     * configuration's context; with neither, nothing is sent.
     */
    private void setProgressVisibility(int type) {
        if (mTopActivity != null && mTopActivity.get() != null) {
            Activity activity = mTopActivity.get();
            Ui.startService(activity, type);
        } else if (platformConfiguration.getContext() != null) {
            Ui.startService(platformConfiguration.getContext(), type);
        }
    }
}
