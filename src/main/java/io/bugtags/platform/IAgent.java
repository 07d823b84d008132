/*
 * Declares what an agent offers: start and stop, issue, feedback and exception submission,
 * user-data and tracking switches, Activity, Fragment, touch and GL-frame hooks, data reloads,
 * remote config and plugin registration. AgentImpl hands out an implementation of it and falls
 * back to NullAgentImpl, whose fixed answers are what callers see before a real agent is running.
 */
package io.bugtags.platform;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.JsonData;
import io.bugtags.khttp.Response;
import io.bugtags.platform.harvest.Issue;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public interface IAgent extends IPluginMgr {
    boolean isStarted();

    void start() throws IOException;

    void stop();

    void invoke();

    void sendFeedback(String text);

    void sendException(Throwable tr);

    void log(String message);

    void setUserData(String key, String value);

    void removeUserData(String key);

    void removeAllUserData();

    void setTrackingConsoleLog(boolean enable);

    void setTrackingCrashes(boolean enable);

    void setTrackingUserSteps(boolean enable);

    void setInvokeEvent(int event);

    int currentInvocationEvent();

    void setBeforeSendingCallback(PlatformCallback callback);

    void setAfterSendingCallback(PlatformCallback callback);

    void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onResume(Fragment fragment);

    void onPause(Fragment fragment);

    void onDispatchTouchEvent(Activity activity, MotionEvent event);

    void onDrawFrame(GL10 gl10);

    boolean isLoginNeeded();

    boolean isEnableUserSignIn();

    boolean isOkToSend();

    void resendIssue();

    void addTap(View view);

    void postIssue(Issue issue);

    void buildIssueAsync(CommonListener listener);

    void clearLogs();

    void updateLocation();

    /**
     * One variant reports the reload outcome through the given success and error listeners; the
     * other below takes no listeners.
     */
    void reloadInitData(Response.Listener<JsonData> listener, Response.ErrorListener error);

    void reloadInitData();

    void reloadMembersData();

    /**
     * Redeclares the two IPluginMgr methods with the same signatures.
     */
    @Override
    boolean registerPlugin(IPlugin plugin);

    @Override
    void unregisterPlugin(IPlugin plugin);

    BugtagsRemoteConfig getRemoteConfig();

    void sync();
}
