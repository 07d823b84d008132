/*
 * Implements the agent behind the static facade and wires the SDK's modules together. The
 * constructor runs on a looper thread and builds the shared configuration, platform, agent, UI
 * configuration and plugin manager. init then registers the instance with AgentImpl and runs
 * start(), on the calling thread or on an Async thread. start() has to run initEnv, initModule and
 * initData in that order, because each step uses objects made by the one before. The log
 * collectors feed pluginMgr and are packed into each issue through assembleLog, while issues go
 * from IssueBuilder and IssueStore to a single IssueUploader. Most delegating methods use fields
 * that only start() assigns, and the tracking flags in platformConfiguration are read again on
 * every lifecycle call.
 */
package io.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import io.bugtags.agent.Agent;
import io.bugtags.agent.AgentConfiguration;
import io.bugtags.agent.network.TransactionQueue;
import io.bugtags.boost.Async;
import io.bugtags.boost.CommonListener;
import io.bugtags.boost.DisplayCompat;
import io.bugtags.boost.Falcon;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.KCache;
import io.bugtags.boost.KLog;
import io.bugtags.boost.Reachability;
import io.bugtags.cachedhttp.CachedHttp;
import io.bugtags.cachedhttp.CachedStringRequest;
import io.bugtags.khttp.Response;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.BugtagsRemoteConfig;
import io.bugtags.platform.IAgent;
import io.bugtags.platform.IPlugin;
import io.bugtags.platform.Platform;
import io.bugtags.platform.PlatformCallback;
import io.bugtags.platform.PlatformConfiguration;
import io.bugtags.platform.PluginMgr;
import io.bugtags.platform.biz.Consts;
import io.bugtags.platform.biz.DataLoader;
import io.bugtags.platform.biz.Foreground;
import io.bugtags.platform.biz.HttpEnvironment;
import io.bugtags.platform.biz.LocationLoader;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.platform.biz.TouchDelegate;
import io.bugtags.platform.harvest.Environment;
import io.bugtags.platform.harvest.Issue;
import io.bugtags.platform.harvest.Log;
import io.bugtags.platform.harvest.log.BugtagsLog;
import io.bugtags.platform.harvest.log.ConsoleLog;
import io.bugtags.platform.harvest.log.ILogAssembler;
import io.bugtags.platform.harvest.log.UserData;
import io.bugtags.platform.harvest.log.UserStep;
import io.bugtags.platform.issue.ExceptionConsumer;
import io.bugtags.platform.issue.ExceptionHandler;
import io.bugtags.platform.issue.IssueBuilder;
import io.bugtags.platform.issue.IssueStore;
import io.bugtags.platform.issue.IssueUploader;
import io.bugtags.platform.issue.ScreenShooter;
import io.bugtags.platform.nat.NativeAppKeySign;
import io.bugtags.ui.BuildConfig;
import io.bugtags.ui.Ui;
import io.bugtags.ui.UiConfiguration;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class AndroidAgentImpl implements IAgent, ILogAssembler, DataLoader.BackendSettingResolver, CachedHttp.RequestHeaderResolver, ExceptionConsumer, LocationLoader.LocationUpdateListener {

    /**
     * Public and mutable. initEnv passes it to SdkConfig.init, so a replacement has to be set
     * before start() runs to have any effect.
     */
    public static HttpEnvironment HTTP_ENVIRONMENT = new HttpEnvironment("https://api.bugtags.io", "online");

    /**
     * Bound to the looper of the thread that ran the constructor. The start callback is posted
     * here and CachedHttp also receives it, so both stay on that thread even when start() runs
     * asynchronously.
     */
    private Handler handler;
    /**
     * Static, so it is shared by every instance, and stop() clears it. It is volatile because the
     * Async thread writes it while isStarted may read it from other threads.
     */
    private static volatile boolean started;

    private PlatformConfiguration platformConfiguration;
    private Agent agent;
    private AgentConfiguration agentConfiguration;
    private Ui ui;
    private UiConfiguration uiConfiguration;
    private Platform platform;
    private PluginMgr pluginMgr;
    private IssueBuilder issueBuilder;
    private IssueStore issueStore;
    private IssueUploader issueUploader;
    private Environment environment;
    private LocationLoader locationLoader;
    private DataLoader dataLoader;

    private UserStep userStep;
    private BugtagsLog bugtagsLog;
    private UserData userData;
    private ConsoleLog consoleLog;
    private TransactionQueue networkLog;
    private TouchDelegate touchDelegate;

    /**
     * Validates the input, builds the platform, the agent and the plugin manager from one
     * PlatformConfiguration, and starts each of them. Ui is only constructed here; its onStart is
     * deferred to initModule.
     */
    private AndroidAgentImpl(Application application, String appKey, int invocationEvent, BugtagsOptions bugtagsOptions) {
        // Accepts only None..Bubble (0..2) by Bugtags' constants: for example, 3 or -1 throws
        // before anything is built.
        if (invocationEvent < Bugtags.BTGInvocationEventNone || invocationEvent > Bugtags.BTGInvocationEventBubble) {
            throw new RuntimeException("event will be one of BTGInvocationEventNone, BTGInvocationEventShake, BTGInvocationEventBubble");
        }

        // Java assertions only run when they are enabled, so without them a null passes these
        // lines.
        assert application != null;
        assert appKey != null;
        // The constructor always runs on the caller's thread, even with startAsync, so the caller
        // still needs a looper; only start() moves off that thread.
        if (Looper.myLooper() == null) throw new IllegalStateException("Bugtags should be initialized in Main Thread, use StartOption.startAsync if you want asyn startup.");
        handler = new Handler(Looper.myLooper());
        platformConfiguration = new PlatformConfiguration(application, appKey, invocationEvent, bugtagsOptions);
        // Forced on here; isOkToSend and isLoginNeeded both read this flag.
        platformConfiguration.setNetworkEnabled(true);
        platformConfiguration.setLogLevel(bugtagsOptions.getLogLevel());
        platformConfiguration.setUiActivityClass(BugtagsActivity.class);
        platformConfiguration.setUiServiceClass(BugtagsService.class);

        // Sets the log level before platform start so that the startup logging follows the
        // configured level.
        KLog.level(platformConfiguration.getLogLevel());
        platform = new Platform();
        platform.onStart(platformConfiguration);

        agentConfiguration = BugtagsOptions.formAgentConfiguration(bugtagsOptions);
        agent = new Agent(agentConfiguration);
        agent.onStart(platformConfiguration);

        uiConfiguration = BugtagsOptions.formUiConfiguration(bugtagsOptions);
        ui = new Ui(uiConfiguration);

        pluginMgr = new PluginMgr();
        pluginMgr.onStart(platformConfiguration);
    }

    /**
     * Registers the instance before start() so that facade calls reach it at once, even while an
     * async start is still running.
     */
    static void init(Application application, String appKey, int invocationEvent, BugtagsOptions bugtagsOption) throws IOException {
        final AndroidAgentImpl iAgent = new AndroidAgentImpl(application, appKey, invocationEvent, bugtagsOption);
        AgentImpl.setImpl(iAgent);
        if (bugtagsOption.isStartAsync()) {
            // On the async path an IOException is only printed and leaves started false; the
            // instance stays registered either way.
            Async.run(new Runnable() {
                @Override
                public void run() {
                    try {
                        iAgent.start();
                        started = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        started = false;
                    }
                }
            });

        } else {
            // On the synchronous path an IOException propagates to the caller and started is not
            // set.
            iAgent.start();
            started = true;
        }



    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() throws IOException {
        initEnv();
        initModule();
        initData();
        setInvokeEvent(platformConfiguration.getInvokeEvent(), true);
        KLog.w(String.format("BUGTAGS: Bugtags v%s started successfully", BuildConfig.VERSION_NAME));
        if (null != platformConfiguration.getPlatformOptions().getStartCallback()) {
            // The callback is posted rather than called, so it runs on the constructing thread
            // even when start() ran on an Async thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    platformConfiguration.getPlatformOptions().getStartCallback().run();
                }
            });

        }
    }

    @Override
    public void stop() {
        started = false;
        AgentImpl.setImpl(AgentImpl.NULL_AGENT_IMPL);
    }

    /**
     * The Environment is built first because SdkConfig.init takes the package name from it.
     * DisplayCompat is computed here, and the Falcon modifier set up in initModule reads it later.
     */
    private void initEnv() {
        environment = new Environment(platformConfiguration.getContext(), platformConfiguration.getInvokeEvent(), platformConfiguration.getPlatformOptions());
        SdkConfig.init(platformConfiguration.getContext(), platformConfiguration.getAppKey(), environment.getApp().getPackageName(), HTTP_ENVIRONMENT, BuildConfig.VERSION_NAME);
        KCache.init(platformConfiguration.getContext());
        DisplayCompat.calculate(platformConfiguration.getContext());
    }

    /**
     * Each collector except consoleLog dispatches through pluginMgr. touchDelegate reports taps to
     * userStep, so touches become user steps.
     */
    private void initModule() throws IOException {
        Foreground.init(platformConfiguration.getContext());
        userStep = new UserStep();
        userStep.setLogDispatcher(pluginMgr);
        touchDelegate = new TouchDelegate();
        touchDelegate.setTapper(userStep);
        userData = new UserData();
        userData.setLogDispatcher(pluginMgr);
        bugtagsLog = new BugtagsLog();
        bugtagsLog.setLogDispatcher(pluginMgr);
        consoleLog = new ConsoleLog();
        // TransactionQueue is a shared singleton, so the network log is the same queue that the
        // agent module uses.
        networkLog = TransactionQueue.getInstance();
        networkLog.setLogDispatcher(pluginMgr);
        // Screenshots use the screen size from DisplayCompat instead of the window size, and they
        // skip the views tagged FAB_VIEW_TAG. A null view is never ignored.
        Falcon.setFalconModifier(new Falcon.FalconModifier(){
            @Override
            public Point adjustWindowSize(Point windowSize) {
                return new Point(DisplayCompat.getScreenWidthPixels(), DisplayCompat.getScreenHeightPixels());
            }

            @Override
            public boolean shouldIgnore(View view) {
                return view != null && Consts.FAB_VIEW_TAG.equals(view.getTag());
            }
        });
        ui.onStart(platformConfiguration);

        // Each CachedHttp request gets its headers from onResolveHeader on this instance.
        CachedHttp.start(platformConfiguration.getContext(), handler);
        CachedHttp.setHeaderResolver(this);

        // The store and the builder share KCache's issue directory, which is why KCache.init in
        // initEnv has to come first.
        issueStore = new IssueStore(KCache.getIssueDir());
        issueBuilder = new IssueBuilder(platformConfiguration, environment, KCache.getIssueDir());
        issueBuilder.setLogAssembler(this);
        // Installs the crash handler only if crash tracking is on at startup; setTrackingCrashes
        // can change this later.
        if (platformConfiguration.isTrackingCrashLog()) {
            ExceptionHandler.enable(this);
        }
        issueUploader = new IssueUploader(platformConfiguration);
        // Resent issues from the store and new issues from the builder both go through this one
        // uploader.
        issueStore.setJobSender(issueUploader);
        issueBuilder.setJobSender(issueUploader);

        // Runs the user's before-sending callback when an issue is created. Any exception it
        // throws is caught and printed, so a faulty callback does not abort issue creation.
        issueBuilder.setOnIssueCreateListener(new IssueBuilder.OnIssueCreateListener() {

            @Override
            public void onIssueCreate() {
                KLog.i("Initializer:" + Thread.currentThread().toString());
                if (platformConfiguration.getBeforeSendingCallback() != null) {
                    try {
                        platformConfiguration.getBeforeSendingCallback().run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        // Runs the after-sending callback once an issue is sent, with the same catch-and-print
        // guard.
        issueUploader.setOnIssueSentListener(new IssueUploader.OnIssueSentListener() {
            @Override
            public void onIssueSent() {
                KLog.i("Initializer:", Thread.currentThread().toString());
                if (platformConfiguration.getAfterSendingCallback() != null) {
                    try {
                        platformConfiguration.getAfterSendingCallback().run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Ui receives the exception appendix requests and the start and finish events of each
        // upload job.
        issueBuilder.setExceptionAppendixHandler(ui);
        issueUploader.setOnJobFinishedListener(ui);
        issueUploader.setOnJobStartListener(ui);

        // The loader reports back through onLocationUpdate; updateLocation only asks it for a
        // location while location tracking is on.
        locationLoader = new LocationLoader(platformConfiguration, this);
        updateLocation();

    }

    /**
     * Starts the remote data loading with this instance as its settings resolver. Stored issues
     * are then resent only if the network check passes; otherwise they stay on disk.
     */
    private void initData() {
        dataLoader = new DataLoader(platformConfiguration, environment, this);
        dataLoader.setUserData(userData);
        dataLoader.start();
        if (isOkToSend()) {
            issueStore.resendAll();
        }
    }

    /**
     * Updates the configuration first so that currentInvocationEvent returns the new value, then
     * passes the event and the fromStart flag to the UI.
     */
    private void setInvokeEvent(int invocationEvent, boolean fromStart) {
        platformConfiguration.setInvokeEvent(invocationEvent);
        ui.setInvokeEvent(invocationEvent, fromStart);
    }

    @Override
    public void invoke() {
        // Passes the one-shot event, which is outside the None..Bubble range that the constructor
        // checks, with fromStart false, to the UI only: the service goes back to the configured event
        // after the one-shot, so the configuration keeps it.
        ui.setInvokeEvent(SdkConfig.BTGInvocationEventOneshot, false);
    }

    @Override
    public void sendFeedback(String feedback) {
        issueBuilder.onFeedback(feedback);
    }

    @Override
    public void sendException(Throwable exception) {
        issueBuilder.onException(exception);
    }

    @Override
    public void log(String log) {
        bugtagsLog.add(log);
    }

    @Override
    public void setUserData(String key, String value) {
        userData.put(key, value);
    }

    @Override
    public void removeUserData(String key) {
        userData.remove(key);
    }

    @Override
    public void removeAllUserData() {
        userData.clear();
    }

    @Override
    public void setTrackingConsoleLog(boolean enabled) {
        platformConfiguration.setTrackingConsoleLog(enabled);
    }

    /**
     * Enables or disables the handler at once, and stores the flag so that the configuration
     * matches the handler.
     */
    @Override
    public void setTrackingCrashes(boolean enabled) {
        if (enabled) {
            ExceptionHandler.enable(this);
        } else {
            ExceptionHandler.disable(this);
        }
        platformConfiguration.setTrackingCrashLog(enabled);
    }

    /**
     * Turning tracking off also drops the steps already recorded. The lifecycle hooks check this
     * flag on every call.
     */
    @Override
    public void setTrackingUserSteps(boolean enabled) {
        platformConfiguration.setTrackingUserSteps(enabled);
        if (!enabled) {
            userStep.clear();
        }
    }

    @Override
    public void setInvokeEvent(int invocationEvent) {
        setInvokeEvent(invocationEvent, false);
    }

    @Override
    public int currentInvocationEvent() {
        return platformConfiguration.getInvokeEvent();
    }

    @Override
    public void setBeforeSendingCallback(PlatformCallback callback) {
        platformConfiguration.setBeforeSendingCallback(callback);
    }

    @Override
    public void setAfterSendingCallback(PlatformCallback callback) {
        platformConfiguration.setAfterSendingCallback(callback);
    }

    @Override
    public void setUploadDataOnlyViaWiFi(boolean enabled) {
        platformConfiguration.setOnlyViaWifi(enabled);
    }

    /**
     * Records the user step only while tracking is on, but always notifies the UI.
     */
    @Override
    public void onResume(Activity activity) {
        if (platformConfiguration.isTrackingUserSteps()) {
            userStep.onActivityResumed(activity);
        }
        ui.onActivityResumed(activity);
    }

    @Override
    public void onPause(Activity activity) {
        if (platformConfiguration.isTrackingUserSteps()) {
            userStep.onActivityPaused(activity);
        }
        ui.onActivityPaused(activity);
    }

    /**
     * Fragment events only feed user steps; the UI is not told.
     */
    @Override
    public void onResume(Fragment fragment) {
        if (platformConfiguration.isTrackingUserSteps()) {
            userStep.onFragmentResumed(fragment);
        }
    }

    @Override
    public void onPause(Fragment fragment) {
        if (platformConfiguration.isTrackingUserSteps()) {
            userStep.onFragmentPaused(fragment);
        }
    }

    /**
     * Touches reach touchDelegate, and through it userStep, only while user-step tracking is on.
     */
    @Override
    public void onDispatchTouchEvent(Activity activity, MotionEvent ev) {
        if (platformConfiguration.isTrackingUserSteps()) {
            touchDelegate.onDispatchTouchEvent(activity, ev);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ScreenShooter.onDrawFrame(gl);
    }

    /**
     * Returns true only when all three hold: reports are not anonymous, no access token is stored
     * (null or empty), and the network is enabled. For example, an anonymous configuration returns
     * false whatever the token.
     */
    @Override
    public boolean isLoginNeeded() {
        return !platformConfiguration.isAnonymousReport() && TextUtils.isEmpty(SdkConfig.getAccessToken()) && platformConfiguration.isNetworkEnabled();
    }

    @Override
    public boolean isEnableUserSignIn() {
        return uiConfiguration.isEnableUserSignIn();
    }

    /**
     * Checks in this order: a null context (warns, returns false), the network flag, connectivity,
     * and then the Wi-Fi-only setting. For example, a device connected only over mobile data with
     * Wi-Fi-only set returns false, while the same device without that setting returns true.
     */
    @Override
    public boolean isOkToSend() {
        if (platformConfiguration.getContext() == null) {
            KLog.w("Bugtags context should not be null!");
            return false;
        }
        if (!platformConfiguration.isNetworkEnabled()) {
            return false;
        }
        KLog.v("isOnlyViaWifi:", platformConfiguration.isOnlyViaWifi());
        if (Reachability.isConnected(platformConfiguration.getContext())) {
            KLog.v("is connected!");
            if (platformConfiguration.isOnlyViaWifi()) {
                boolean isConnectedWifi = Reachability.isConnectedWifi(platformConfiguration.getContext());
                KLog.v("isConnectedWifi:", isConnectedWifi);
                return isConnectedWifi;
            } else {
                KLog.v("not only wifi!");
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Resends only the issues that failed before, whereas initData resends the whole store.
     */
    @Override
    public void resendIssue() {
        if (isOkToSend()) {
            issueStore.resendError();
        }
    }

    @Override
    public void addTap(View tap) {
        userStep.onTap(tap);
    }

    @Override
    public void postIssue(Issue issue) {
        issueBuilder.onSingle(issue);
    }

    /**
     * Always builds a single-type issue and reports the result to the listener.
     */
    @Override
    public void buildIssueAsync(CommonListener onBuildListener) {
        issueBuilder.buildOneAsync(Issue.ISSUE_TYPE_SINGLE, onBuildListener);
    }

    /**
     * Clears all five collectors, including the user data, which removeAllUserData also clears.
     */
    @Override
    public void clearLogs() {
        consoleLog.clear();
        bugtagsLog.clear();
        userStep.clear();
        userData.clear();
        networkLog.clear();
    }

    @Override
    public void updateLocation() {
        if (platformConfiguration.isTrackingLocation()) {
            locationLoader.updateLocation();
        }
    }

    @Override
    public void reloadInitData(Response.Listener<JsonData> dataListener, Response.ErrorListener errorListener) {
        dataLoader.loadAppInitRemote(dataListener, errorListener);
    }

    /**
     * Reloads with no listeners, so the result is only applied inside DataLoader.
     */
    @Override
    public void reloadInitData() {
        reloadInitData(null, null);
    }

    @Override
    public void reloadMembersData() {
        dataLoader.loadMembersRemote();
    }

    /**
     * Ignores a null location, and also any update that arrives before initEnv has created the
     * environment.
     */
    @Override
    public void onLocationUpdate(Location location) {
        if (environment != null && location != null) {
            environment.getDevice().setLongitude(location.getLongitude());
            environment.getDevice().setLatitude(location.getLatitude());
        }

    }

    /**
     * Called from DataLoader. Changes the mode only while the current event is Bubble: for
     * example, with Bubble (2) and an update of 1 the event becomes Shake, but with Shake as the
     * current event the update is ignored.
     */
    @Override
    public void onInvocationModeUpdate(int invocationMode) {
        if (Bugtags.BTGInvocationEventBubble == platformConfiguration.getInvokeEvent()) {
            KLog.w("change mode from:", platformConfiguration.getInvokeEvent(), " to:", invocationMode);
            setInvokeEvent(invocationMode, false);
        }
    }

    @Override
    public void onSetupAvatar(String avatar) {
        ui.setupAvatar(avatar);
    }

    @Override
    public void onSetDisablePlugins(JsonData jsonData) {
        pluginMgr.setDisabledPluginIds(jsonData);
    }

    /**
     * Sets the same six headers on every request, read from SdkConfig at request time. The sign
     * header is produced by NativeAppKeySign from the app key.
     */
    @Override
    public void onResolveHeader(CachedStringRequest request) {
        request.setHeader("uuid", SdkConfig.getUuid());
        request.setHeader("access-token", SdkConfig.getAccessToken());
        request.setHeader("sdk-version", SdkConfig.getSdkVersion());
        request.setHeader("os-type", String.valueOf(SdkConfig.getOsType()));
        request.setHeader("lang", SdkConfig.getLang());
        request.setHeader("sign", NativeAppKeySign.encrypt(SdkConfig.getAppKey()));
    }

    /**
     * Called by ExceptionHandler for uncaught exceptions and passes the thread along with the
     * throwable to the issue builder.
     */
    @Override
    public void onExceptionRaised(Thread thread, Throwable throwable) {
        issueBuilder.onExceptionRaised(thread, throwable);
    }

    @Override
    public boolean registerPlugin(IPlugin plugin) {
        return pluginMgr.registerPlugin(plugin);
    }

    @Override
    public void unregisterPlugin(IPlugin plugin) {
        pluginMgr.unregisterPlugin(plugin);
    }

    @Override
    public BugtagsRemoteConfig getRemoteConfig() {
        return dataLoader.getRemoteConfig();
    }

    /**
     * Only reloads the initial data, with no listeners.
     */
    @Override
    public void sync() {
        reloadInitData();
    }

    /**
     * Called by IssueBuilder, which is set up in initModule. Console output is included only while
     * console tracking is on; otherwise an empty string is passed. The other four logs are always
     * captured.
     */
    @Override
    public void assembleLog(Log log) {
        String consoleLog = "";
        if (platformConfiguration.isTrackingConsoleLog()) {
            consoleLog = this.consoleLog.get();
        }
        log.captureState(consoleLog, bugtagsLog.get(), userStep.get(), userData.get(), networkLog.get());
    }
}
