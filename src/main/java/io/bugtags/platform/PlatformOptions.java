/*
 * Holds the platform's start-up settings: which data to track, crash screenshots, app version
 * info, Wi-Fi-only upload, async start with its callback, and test mode. Callers fill a Builder,
 * whose constructor sets the defaults, and build() copies its fields into a new instance. An
 * instance can be written out as one JSON object through toStream and filled back through parse,
 * but only the tracking flags, the screenshot flag and the version name and code are carried.
 * Subclasses add their own keys through the onToStream and onParse hooks.
 */
package io.bugtags.platform;

import android.os.Debug;
import android.text.TextUtils;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;

import java.io.IOException;

public class PlatformOptions implements JsonStream.Streamable, JsonStream.Deserializable {
    protected boolean mTrackingConsoleLog;
    protected boolean mTrackingCrashLog;
    protected boolean mTrackingUserSteps;
    protected boolean mTrackingLocation;
    protected boolean mCrashWithScreenshot;
    protected String mVersionName;
    /**
     * Boxed so that null can mean no version code was given, in which case toStream leaves out the
     * build key.
     */
    protected Integer mVersionCode;
    protected boolean mUploadDataOnlyViaWiFi;
    protected boolean mStartAsync;
    protected PlatformCallback mStartCallback;
    protected boolean mInTestMode;

    /**
     * Mutable staging copy of the options whose setters return the builder for chaining; build()
     * snapshots the current values, so later setter calls do not change options already built.
     */
    public static class Builder {
        protected boolean mTrackingConsoleLog;
        protected boolean mTrackingCrashLog;
        protected boolean mTrackingUserSteps;
        protected boolean mTrackingLocation;
        protected boolean mCrashWithScreenshot;
        protected String mVersionName;
        protected Integer mVersionCode;
        protected boolean mUploadDataOnlyViaWiFi;
        protected boolean mStartAsync;
        protected PlatformCallback mStartCallback;
        protected boolean mInTestMode;

        /**
         * Defaults are console, user-step and location tracking on, screenshots and Wi-Fi-only
         * upload off, and version name and code unset; mStartAsync and mInTestMode are not set
         * here, so they start as false.
         */
        public Builder() {
            mTrackingConsoleLog = true;
            // crash tracking is off while a debugger is attached
            mTrackingCrashLog = Debug.isDebuggerConnected() ? false : true;
            mTrackingUserSteps = true;
            mTrackingLocation = true;
            mCrashWithScreenshot = false;
            mUploadDataOnlyViaWiFi = false;
            mVersionName = null;
            mVersionCode = null;
        }

        public Builder startAsync(boolean v) {
            mStartAsync = v;
            return this;
        }

        public Builder startCallback(PlatformCallback cb) {
            mStartCallback = cb;
            return this;
        }

        public PlatformOptions build() {
            return new PlatformOptions(this);
        }

        public Builder trackingConsoleLog(boolean v) {
            mTrackingConsoleLog = v;
            return this;
        }

        public Builder trackingCrashLog(boolean v) {
            mTrackingCrashLog = v;
            return this;
        }

        public Builder trackingUserSteps(boolean v) {
            mTrackingUserSteps = v;
            return this;
        }

        public Builder trackingLocation(boolean v) {
            mTrackingLocation = v;
            return this;
        }

        public Builder crashWithScreenshot(boolean v) {
            mCrashWithScreenshot = v;
            return this;
        }

        public Builder versionName(String v) {
            mVersionName = v;
            return this;
        }

        /**
         * The int is boxed into mVersionCode, so once this is called the code is non-null and the
         * build key will be written.
         */
        public Builder versionCode(int v) {
            mVersionCode = v;
            return this;
        }

        public Builder uploadDataOnlyViaWiFi(boolean v) {
            mUploadDataOnlyViaWiFi = v;
            return this;
        }

        public Builder inTestMode(boolean v) {
            mInTestMode = v;
            return this;
        }
    }

    /**
     * Copies each builder field by hand, so a new option added to Builder must also be copied here
     * or built instances keep Java's default for it.
     */
    public PlatformOptions(Builder builder) {
        mTrackingConsoleLog = builder.mTrackingConsoleLog;
        mTrackingCrashLog = builder.mTrackingCrashLog;
        mTrackingLocation = builder.mTrackingLocation;
        mTrackingUserSteps = builder.mTrackingUserSteps;
        mCrashWithScreenshot = builder.mCrashWithScreenshot;
        mVersionName = builder.mVersionName;
        mVersionCode = builder.mVersionCode;
        mUploadDataOnlyViaWiFi = builder.mUploadDataOnlyViaWiFi;
        mStartAsync = builder.mStartAsync;
        mStartCallback = builder.mStartCallback;
        mInTestMode = builder.mInTestMode;
    }

    public boolean isStartAsync() {
        return mStartAsync;
    }

    public PlatformCallback getStartCallback() {
        return mStartCallback;
    }

    /**
     * Leaves every field at false or null, an empty target for parse to fill.
     */
    public PlatformOptions() {
        
    }

    public boolean isTrackingConsoleLog() {
        return this.mTrackingConsoleLog;
    }

    public boolean isTrackingCrashLog() {
        return this.mTrackingCrashLog;
    }

    public boolean isTrackingUserSteps() {
        return mTrackingUserSteps;
    }

    public boolean isTrackingLocation() {
        return mTrackingLocation;
    }

    public boolean isCrashWithScreenshot() {
        return mCrashWithScreenshot;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public Integer getVersionCode() {
        return mVersionCode;
    }

    public boolean isUploadDataOnlyViaWiFi() {
        return mUploadDataOnlyViaWiFi;
    }

    public boolean isInTestMode() {
        return mInTestMode;
    }

    /**
     * Key names differ from field names: crash tracking goes out as trackingCrashes, location as
     * trackingUserLocation, version name as version and version code as build.
     */
    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("trackingConsoleLog").value(mTrackingConsoleLog);
        stream.name("trackingCrashes").value(mTrackingCrashLog);
        stream.name("trackingUserSteps").value(mTrackingUserSteps);
        stream.name("trackingUserLocation").value(mTrackingLocation);
        stream.name("crashWithScreenshot").value(mCrashWithScreenshot);
        // A null or empty name is left out entirely, so versionName("") produces no version key.
        if (!TextUtils.isEmpty(mVersionName)) stream.name("version").value(mVersionName);
        if (mVersionCode != null) stream.name("build").value(mVersionCode);

        // Runs before endObject so a subclass's extra keys land inside the same JSON object.
        onToStream(stream);
        stream.endObject();
    }

    protected void onToStream(JsonStream stream) throws IOException {

    }

    @Override
    public void parse(JsonData jsonData) {
        mTrackingConsoleLog = jsonData.optBoolean("trackingConsoleLog");
        mTrackingCrashLog = jsonData.optBoolean("trackingCrashes");
        mTrackingUserSteps = jsonData.optBoolean("trackingUserSteps");
        mTrackingLocation = jsonData.optBoolean("trackingUserLocation");
        mCrashWithScreenshot = jsonData.optBoolean("crashWithScreenshot");
        // Version keys are applied only when present; otherwise name and code keep their current
        // values, such as null after the no-arg constructor.
        if (jsonData.has("version")) mVersionName = jsonData.optString("version");
        if (jsonData.has("build")) mVersionCode = jsonData.optInt("build");
        
        onParse(jsonData);
    }

    protected void onParse(JsonData jsonData) {
        
    }

}
