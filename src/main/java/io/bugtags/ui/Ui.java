/*
 * SDK component that starts the UI service and passes SDK events either to that service or to the
 * floating-button hook. onStart must run first. It records the platform configuration, keeps the
 * service class, app key and secure storage in static fields, creates the FabHook and starts the
 * service; when capture-plus is enabled it also starts a screenshot detector. Commands reach the
 * service as startService Intents that carry a start_type. Job progress, activity resume and
 * pause, and exception appendices go straight to the FabHook.
 */
package io.bugtags.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.bugtags.boost.KLog;
import io.bugtags.platform.IComponent;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.biz.Foreground;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.biz.SecureDiskStorage;
import io.bugtags.platform.issue.ExceptionAppendixHandler;
import io.bugtags.platform.issue.ScreenShooter;
import io.bugtags.platform.issue.pipeline.Job;
import io.bugtags.ui.fab.FabHook;
import io.bugtags.ui.toolbox.ScreenshotDetector;
import io.bugtags.ui.toolbox.lifecycleCallback.IActivityCallback;

import java.io.IOException;

public class Ui implements IComponent, Job.OnJobFinishedListener, Job.OnJobStartListener,
    ExceptionAppendixHandler, ScreenshotDetector.ScreenshotDetectorListener,
    IActivityCallback {

    public static final String SECURE_DISK_STORAGE_SIGNIN_LOGS = "signin_logs";
    private PlatformConfiguration platformConfiguration;
    /**
     * Static so that getUiServiceClass and startService work without an instance; it is null
     * before onStart.
     */
    private static Class uiServiceClass;
    private FabHook fabHook;
    private UiConfiguration uiConfiguration;
    private ScreenshotDetector screenshotDetector;
    private static String appKey;
    public static final int REQ_REPORT_TAG_ADD = 100;
    public static final int REQ_REPORT_TAG_EDIT = 200;
    /**
     * The result codes reuse the request values: cancel is 100 and confirm is 200.
     */
    public static final int RET_TAG_REPORT_CANCEL = REQ_REPORT_TAG_ADD;
    public static final int RET_TAG_REPORT_CONFIRM = REQ_REPORT_TAG_EDIT;


    /**
     * Null before onStart, and also null after an IOException while opening it, so callers must
     * handle null.
     */
    private static SecureDiskStorage secureDiskStorage;

    public Ui(UiConfiguration configuration) {
        uiConfiguration = configuration;
    }

    @Override public void onStart(PlatformConfiguration configuration) {
        KLog.i(configuration);
        this.platformConfiguration = configuration;
        uiServiceClass = platformConfiguration.getUiServiceClass();
        try {
            // Opened with the app's package name.
            secureDiskStorage = SecureDiskStorage.with(platformConfiguration.getContext().getPackageName(), 1);
        } catch (IOException e) {
            e.printStackTrace();
            secureDiskStorage = null;
        }
        appKey = platformConfiguration.getAppKey();
        // Created here, so the job, activity and exception callbacks below need onStart to have
        // run first.
        fabHook = new FabHook();
        fabHook.init(platformConfiguration);
        Intent sticky = new Intent(configuration.getContext(), uiServiceClass);
        // This first start carries no start_type, so the service reads type 0, which matches no
        // command.
        configuration.getContext().startService(sticky);

        // Without capture-plus, no detector is set up to call onScreenshotTaken.
        if (uiConfiguration.isEnableCapturePlus()) {
            screenshotDetector = new ScreenshotDetector();
            screenshotDetector.setScreenshotDetectorListener(this);
            screenshotDetector.onCreate(configuration.getContext().getContentResolver());
            screenshotDetector.onStart();
        }
    }

    public static SecureDiskStorage getSecureDiskStorage() {
        return secureDiskStorage;
    }

    public static String getAppKey() {
        return appKey;
    }

    @Override public void onStop() {

    }

    public static Class getUiServiceClass() {
        return uiServiceClass;
    }

    public void setupAvatar(String url) {
        Context context = platformConfiguration.getContext();
        // A null context skips the command without logging, unlike setInvokeEvent, which logs a
        // warning.
        if (context != null) {
            Intent sticky = new Intent(context, getUiServiceClass());
            sticky.putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_UPDATE_LOGO);
            sticky.putExtra(UiConsts.UPDATE_LOGO_URL_KEY, url);
            platformConfiguration.getContext().startService(sticky);
        }
    }

    /**
     * Passing true for fromStart makes the service enter the event without resuming it.
     */
    public void setInvokeEvent(int invokeEvent, boolean fromStart) {
        Context context = platformConfiguration.getContext();
        if (context != null) {
            Intent sticky = new Intent(context, getUiServiceClass());
            sticky.putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_SET_INVOCATION);
            sticky.putExtra(UiConsts.INVOCATION_EVENT_TYPE_KEY, invokeEvent);
            sticky.putExtra(UiConsts.INVOCATION_EVENT_START_TYPE_KEY, fromStart);
            context.startService(sticky);
        } else {
            KLog.w(String.format(UiConsts.METHOD_INVOKE_FAILED_FMT, "setInvokeEvent"));
        }
    }

    /**
     * Sends a bare command of the given type. It relies on onStart having set the service class.
     */
    public static void startService(Context context, int type) {
        Intent sticky = new Intent(context, getUiServiceClass());
        sticky.putExtra(UiConsts.START_TYPE_KEY, type);
        context.startService(sticky);
    }

    @Override public void prepareExceptionAppendix(final ScreenShooter.OnScreenCapListener onScreenCapListener) {
        fabHook.prepareExceptionAppendix(onScreenCapListener);
    }

    @Override public void onJobDone(Job job) {
        fabHook.onJobDone(job);
    }

    @Override public void onJobFailed(Job job) {
        fabHook.onJobFailed(job);
    }

    @Override public void onJobStart(Job job) {
        fabHook.onJobStart(job);
    }


    @Override public void onScreenshotTaken(String screenshotPath) {
        KLog.i("is foreground:", Foreground.get().isForeground(), screenshotPath);
        // Only forwarded while the bubble invocation event is active
        if (Foreground.get().isForeground() && platformConfiguration.getInvokeEvent() == SdkConfig.BTGInvocationEventBubble) {
            Context context = platformConfiguration.getContext();
            if (context != null) {

                KLog.i("send command");
                // The screenshot path is forwarded unchanged, and the service hands it to the
                // floating button.
                Intent sticky = new Intent(context, getUiServiceClass());
                sticky.putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_CAPTURE_PLUS);
                sticky.putExtra(UiConsts.CAPTURE_PLUS_KEY, screenshotPath);
                context.startService(sticky);
            }
        }
    }

    @Override public void onActivityResumed(Activity activity) {
        fabHook.onActivityResumed(activity);
    }


    @Override public void onActivityPaused(Activity activity) {
        fabHook.onActivityPaused(activity);
    }
}
