/*
 * Do-nothing agent that AgentImpl returns when no real agent is usable. Every void method ignores
 * its arguments, and each query returns a fixed answer. It reports started, refuses sending and
 * plugins, says no login is needed and keeps sign-in enabled. Its only state is a remote config
 * that is built on first request and backed by a default RemoteConfigImpl, so lookups still get an
 * object to call instead of null.
 */
package io.bugtags.platform;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.boost.CommonListener;
import io.bugtags.boost.JsonData;
import io.bugtags.khttp.Response;
import io.bugtags.platform.biz.RemoteConfigImpl;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.harvest.Issue;

import javax.microedition.khronos.opengles.GL10;

class NullAgentImpl implements IAgent {
    /**
     * Null until the first getRemoteConfig call; the same instance is returned after that.
     */
    private BugtagsRemoteConfig remoteConfig;

    @Override
    public boolean isStarted() {
        // Reports started even though start() does nothing.
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void invoke() {
    }

    @Override
    public void sendFeedback(String text) {
    }

    @Override
    public void sendException(Throwable tr) {
    }

    @Override
    public void log(String message) {
    }

    @Override
    public void setUserData(String key, String value) {
    }

    @Override
    public void removeUserData(String key) {
    }

    @Override
    public void removeAllUserData() {
    }

    @Override
    public void setTrackingConsoleLog(boolean enable) {
    }

    @Override
    public void setTrackingCrashes(boolean enable) {
    }

    @Override
    public void setTrackingUserSteps(boolean enable) {
    }

    @Override
    public void setInvokeEvent(int event) {
    }

    @Override
    public int currentInvocationEvent() {
        // Always answers no invocation event, since setInvokeEvent is ignored.
        return SdkConfig.BTGInvocationEventNone;
    }

    @Override
    public void setBeforeSendingCallback(PlatformCallback callback) {
    }

    @Override
    public void setAfterSendingCallback(PlatformCallback callback) {
    }

    @Override
    public void setUploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Fragment fragment) {
    }

    @Override
    public void onPause(Fragment fragment) {
    }

    @Override
    public void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
    }

    @Override
    public boolean isLoginNeeded() {
        // Fixed answers: no login is needed, sign-in counts as enabled, and isOkToSend is false,
        // so callers that check it do not send anything.
        return false;
    }

    @Override
    public boolean isEnableUserSignIn() {
        return true;
    }

    @Override
    public boolean isOkToSend() {
        return false;
    }

    @Override
    public void resendIssue() {
    }

    @Override
    public void addTap(View view) {
    }

    @Override
    public void postIssue(Issue issue) {
    }

    @Override
    public void buildIssueAsync(CommonListener listener) {
    }

    @Override
    public void clearLogs() {
    }

    @Override
    public void updateLocation() {
    }

    @Override
    public void reloadInitData(Response.Listener<JsonData> listener, Response.ErrorListener errorListener) {
    }

    @Override
    public void reloadInitData() {
    }

    @Override
    public void reloadMembersData() {
    }

    @Override
    public boolean registerPlugin(IPlugin plugin) {
        // Refuses every plugin; unregisterPlugin below likewise ignores its argument.
        return false;
    }

    @Override
    public void unregisterPlugin(IPlugin plugin) {
    }

    @Override
    public BugtagsRemoteConfig getRemoteConfig() {
        // Built once from a RemoteConfigImpl made with its no-argument constructor; later calls
        // reuse the same wrapper.
        if (this.remoteConfig == null) {
            this.remoteConfig = new BugtagsRemoteConfig(new RemoteConfigImpl());
        }
        return this.remoteConfig;
    }

    @Override
    public void sync() {
    }
}
