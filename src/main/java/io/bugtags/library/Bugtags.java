package io.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import io.bugtags.boost.KLog;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.BugtagsRemoteConfig;
import io.bugtags.platform.IPlugin;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static facade. Every call except start() forwards to whatever AgentImpl.getImpl() currently
 * returns, so calls after stop() go to AgentImpl.NULL_AGENT_IMPL.
 */
public class Bugtags {

    /**
     * Can be used to set default invocation event.
     *
     * @see #BTGInvocationEventShake
     * @see #BTGInvocationEventBubble
     * @see #setInvocationEvent(int)
     */
    public static final int BTGInvocationEventNone = 0;

    /**
     * @see #BTGInvocationEventNone
     * @see #BTGInvocationEventBubble
     * @see #setInvocationEvent(int)
     */
    public static final int BTGInvocationEventShake = 1;

    /**
     * @see #BTGInvocationEventNone
     * @see #BTGInvocationEventShake
     * @see #setInvocationEvent(int)
     */
    public static final int BTGInvocationEventBubble = 2;

    /**
     * Separate from AndroidAgentImpl.started. It records that start() was called, not that startup
     * succeeded.
     */
    private static boolean started = false;

    /**
     * Start Bugtags
     *
     * @param appKey The appKey of your Bugtags app.
     * @param application The android application of your app.
     * @param invocationEvent The event to trigger feedback SDK.
     *
     */
    public static void start(String appKey, Application application, int invocationEvent) {
        // Uses the options from a default Builder.
        start(appKey, application, invocationEvent, new BugtagsOptions.Builder().build());
    }

    /**
     * Start Bugtags
     *
     * @param appKey The appKey of your Bugtags app.
     * @param application The android application of your app.
     * @param invocationEvent The event to trigger feedback SDK.
     * @param bugtagsOptions The params to set and initialized platform sdk features.
     */
    public static void start(String appKey, Application application, int invocationEvent, BugtagsOptions bugtagsOptions) {
        // Only the first call initialises. Every later call is logged and ignored, including calls
        // with different arguments.
        if (started) {
            KLog.w("BUGTAGS: Re-start will be ignored!");
        } else {
            try {
                // Must run on a thread with a Looper. An invocation event outside 0..2 throws an
                // uncaught RuntimeException. An IOException is only printed.
                AndroidAgentImpl.init(application, appKey, invocationEvent, bugtagsOptions);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        started = true;
    }

    /**
     * Invoke feedback
     */
    public static void invoke() {
        AgentImpl.getImpl().invoke();
    }

    /**
     * Send feedback
     */
    public static void sendFeedback(String feedback) {
        AgentImpl.getImpl().sendFeedback(feedback);
    }

    /**
     * Send an exception to server
     */
    public static void sendException(Throwable exception) {
        AgentImpl.getImpl().sendException(exception);
    }

    /**
     * Log a string
     */
    public static void log(String log) {
        AgentImpl.getImpl().log(log);
    }

    /**
     * Set user data
     * <p>
     * You can provide additional information.
     */
    public static void setUserData(String key, String value) {
        AgentImpl.getImpl().setUserData(key, value);
    }

    /**
     * Remove user data
     *
     * @see #setUserData(String, String)
     */
    public static void removeUserData(String key) {
        AgentImpl.getImpl().removeUserData(key);
    }

    /**
     * Remove previous added user data
     */
    public static void removeAllUserData() {
        AgentImpl.getImpl().removeAllUserData();
    }

    /**
     * Enable or disable console log tracking feature
     * <p>
     * When enabled, the system log is included in feedback reports and crash reports.
     *
     * @param enabled Enable to track console log or not
     */
    public static void setTrackingConsoleLog(boolean enabled) {
        AgentImpl.getImpl().setTrackingConsoleLog(enabled);
    }

    /**
     * Enable or disable exception tracking feature
     *
     * @param enabled Enable to track exceptions or not
     */
    public static void setTrackingCrashes(boolean enabled) {
        AgentImpl.getImpl().setTrackingCrashes(enabled);
    }

    /**
     * Enable or disable user steps tracking feature
     *
     * @param enabled Enable to track user steps or not
     */
    public static void setTrackingUserSteps(boolean enabled) {
        AgentImpl.getImpl().setTrackingUserSteps(enabled);
    }

    /**
     * Set default invocation event
     *
     * @see #BTGInvocationEventNone
     * @see #BTGInvocationEventShake
     * @see #BTGInvocationEventBubble
     */
    public static void setInvocationEvent(int invocationEvent) {
        // Unlike start(), this path does not range-check the value.
        AgentImpl.getImpl().setInvokeEvent(invocationEvent);
    }

    /**
     * Gets the current invocation event for feedback sdk.
     */
    public static int currentInvocationEvent() {
        return AgentImpl.getImpl().currentInvocationEvent();
    }

    /**
     * Set Bugtags before sending callback
     * <p>
     * The callback will be called when Bugtags is ready to send bug info to website.
     * So you should call {@link #log(String)} before Bugtags is ready to send bug info
     * to add logs into feedbacks or crash reports.
     *
     * @param callback The call back
     */
    public static void setBeforeSendingCallback(BugtagsCallback callback) {
        AgentImpl.getImpl().setBeforeSendingCallback(callback);
    }

    /**
     * Set the call after uploaded data sent to server.
     */
    public static void setAfterSendingCallback(BugtagsCallback callback) {
        AgentImpl.getImpl().setAfterSendingCallback(callback);
    }

    /**
     * Set whether upload data only via Wifi.
     */
    public static void setUploadDataOnlyViaWiFi(boolean enabled) {
        AgentImpl.getImpl().setUploadDataOnlyViaWiFi(enabled);
    }

    /**
     * Pass your activity's onResume callback.
     */
    public static void onResume(Activity activity) {
        AgentImpl.getImpl().onResume(activity);
    }

    /**
     * Pass your activity's onPause callback.
     */
    public static void onPause(Activity activity) {
        AgentImpl.getImpl().onPause(activity);
    }

    /**
     * Pass your activity's dispatchTouchEvent callback.
     */
    public static void onDispatchTouchEvent(Activity activity, MotionEvent ev) {
        AgentImpl.getImpl().onDispatchTouchEvent(activity, ev);
    }

    /**
     * Pass your Fragment's onResume callback.
     */
    public static void onResume(Fragment fragment) {
        AgentImpl.getImpl().onResume(fragment);
    }

    /**
     * Pass your Fragment's onPause callback.
     */
    public static void onPause(Fragment fragment) {
        AgentImpl.getImpl().onPause(fragment);
    }

    /**
     * Pass your GLSurfaceView's onDrawFrame callback to Bugtags.
     * <p>
     * Call this method when you need to capture the screenshot of the GLSurfaceView content.
     */
    public static void onDrawFrame(GL10 gl) {
        AgentImpl.getImpl().onDrawFrame(gl);
    }

    /**
     * Register plugin
     *
     * @param plugin Plugin object
     * @return true if registration was successful, false otherwise
     */
    public static boolean registerPlugin(IPlugin plugin) {
        return AgentImpl.getImpl().registerPlugin(plugin);
    }

    /**
     * Unregister plugin
     *
     * @param plugin Plugin object
     * @see #registerPlugin(IPlugin)
     */
    public static void unregisterPlugin(IPlugin plugin) {
        AgentImpl.getImpl().unregisterPlugin(plugin);
    }

    /**
     * Get remote config.
     * <p/>
     * If you want synchronization, invoke {@link #sync()}.
     *
     * @return Remote config
     */
    public static BugtagsRemoteConfig remoteConfig() {
        // Returns what the data loader currently holds. Call sync() to reload it from the backend.
        return AgentImpl.getImpl().getRemoteConfig();
    }

    /**
     * Starts a synchronization of the remote config.
     */
    public static void sync() {
        // Reloads init data with no listeners, so the caller is not told when it finishes or
        // fails.
        AgentImpl.getImpl().sync();
    }

}
