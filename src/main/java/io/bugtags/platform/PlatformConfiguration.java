/*
 * Mutable holder for the global settings a started component receives: application context, app
 * key, invoke event, the options object and flags taken from it. The four-argument constructor
 * copies six flags out of the options once, and the setters here change only this object, not the
 * options. The no-argument constructor leaves every field at its default: null references, false
 * flags and zero numbers. Network use stays off until setNetworkEnabled(true), and each
 * isNetworkEnabled call made while it is off logs a warning.
 */
package io.bugtags.platform;

import android.app.Application;

import io.bugtags.boost.KLog;

/**
 * Platform global configuration
 */
public class PlatformConfiguration {
    private Application context;
    private String appKey;

    /**
     * The UI activity and service classes are set by neither constructor and stay null until their
     * setters run.
     */
    private Class uiActivityClass;
    private Class uiServiceClass;
    private PlatformOptions platformOptions;

    private boolean trackingLocation;

    private boolean trackingConsoleLog;
    private boolean trackingCrashLog;
    private boolean trackingUserSteps;

    private boolean crashWithScreenshot;
    private boolean onlyViaWifi;
    /**
     * Off unless setAnonymousReport(true) is called; neither constructor touches it.
     */
    private boolean anonymousReport = false; // 是否匿名上报
    private int invokeEvent;
    /**
     * Both sending callbacks stay null until set; the constructor does not copy any callback from
     * the options.
     */
    private PlatformCallback beforeSendingCallback;
    private PlatformCallback afterSendingCallback;

    /**
     * False in both constructors; only setNetworkEnabled turns it on.
     */
    private boolean networkEnabled = false;

    /**
     * The constructor does not fill this from the options, so it stays 0 until setLogLevel is
     * called.
     */
    private int logLevel;

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getInvokeEvent() {
        return invokeEvent;
    }

    public void setInvokeEvent(int invokeEvent) {
        this.invokeEvent = invokeEvent;
    }

    public PlatformOptions getPlatformOptions() {
        return platformOptions;
    }

    public Class getUiActivityClass() {
        return uiActivityClass;
    }

    public void setUiActivityClass(Class uiActivityClass) {
        this.uiActivityClass = uiActivityClass;
    }

    public void setUiServiceClass(Class uiServiceClass) {
        this.uiServiceClass = uiServiceClass;
    }

    public Class getUiServiceClass() {
        return uiServiceClass;
    }

    public PlatformConfiguration() {
    }

    /**
     * platformOptions must be non-null because its getters are called directly; context, appKey
     * and invokeEvent are stored as given, without checks.
     */
    public PlatformConfiguration(Application context, String appKey, int invokeEvent, PlatformOptions platformOptions) {
        this.context = context;
        this.appKey = appKey;
        this.invokeEvent = invokeEvent;
        this.platformOptions = platformOptions;
        // The flags are copied as the options report them now; for example, calling
        // setTrackingCrashLog(true) on this object later changes only this object, and the options
        // keep their own value.
        setTrackingConsoleLog(platformOptions.isTrackingConsoleLog());
        setTrackingCrashLog(platformOptions.isTrackingCrashLog());
        setTrackingUserSteps(platformOptions.isTrackingUserSteps());
        setTrackingLocation(platformOptions.isTrackingLocation());
        setCrashWithScreenshot(platformOptions.isCrashWithScreenshot());
        setOnlyViaWifi(platformOptions.isUploadDataOnlyViaWiFi());
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public boolean isNetworkEnabled() {
        // Warns on every call that finds networking off, so repeated checks repeat the log line.
        if (!this.networkEnabled) {
            KLog.w("Bugtags SDK network is disabled, may be you are using debug sdk!");
        }
        return this.networkEnabled;
    }

    public void setTrackingCrashLog(boolean trackingCrashLog) {
        this.trackingCrashLog = trackingCrashLog;
    }

    public boolean isTrackingCrashLog() {
        return this.trackingCrashLog;
    }

    public void setTrackingConsoleLog(boolean trackingConsoleLog) {
        this.trackingConsoleLog = trackingConsoleLog;
    }

    public boolean isTrackingConsoleLog() {
        return this.trackingConsoleLog;
    }

    public void setTrackingUserSteps(boolean trackingUserSteps) {
        this.trackingUserSteps = trackingUserSteps;
    }

    public boolean isTrackingUserSteps() {
        return this.trackingUserSteps;
    }

    /**
     * Is tracking the current location
     */
    public boolean isTrackingLocation() {
        return trackingLocation;
    }

    /**
     * Private, so the location and screenshot flags can only come from the options at construction
     * and cannot be changed from outside afterwards.
     */
    private void setTrackingLocation(boolean trackingLocation) {
        this.trackingLocation = trackingLocation;
    }

    /**
     * Is crash with screenshot
     */
    public boolean isCrashWithScreenshot() {
        return crashWithScreenshot;
    }

    private void setCrashWithScreenshot(boolean crashWithScreenshot) {
        this.crashWithScreenshot = crashWithScreenshot;
    }

    /**
     * Set whether data is uploaded only via wifi
     */
    public void setOnlyViaWifi(boolean onlyViaWifi) {
        this.onlyViaWifi = onlyViaWifi;
    }

    /**
     * Starts from the options' upload-only-via-WiFi value and can later be changed through
     * setOnlyViaWifi.
     */
    public boolean isOnlyViaWifi() {
        return onlyViaWifi;
    }

    public void setAfterSendingCallback(PlatformCallback afterSendingCallback) {
        this.afterSendingCallback = afterSendingCallback;
    }

    public PlatformCallback getAfterSendingCallback() {
        return afterSendingCallback;
    }

    /**
     * Set before sending callback
     */
    public void setBeforeSendingCallback(PlatformCallback beforeSendingCallback) {
        this.beforeSendingCallback = beforeSendingCallback;
    }

    public PlatformCallback getBeforeSendingCallback() {
        return beforeSendingCallback;
    }

    public void setAnonymousReport(boolean anonymousReport) {
        this.anonymousReport = anonymousReport;
    }

    /**
     * Null when the no-argument constructor was used.
     */
    public Application getContext() {
        return context;
    }

    public boolean isAnonymousReport() {
        return anonymousReport;
    }
}
