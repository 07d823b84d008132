/*
 * Extends the platform option set with four more settings (a network URL filter, a user sign-in
 * switch, a log level and a capture-plus switch), collected through a fluent Builder and fixed
 * into an options object by build(). The Builder's overrides of inherited setters only delegate to
 * the parent and return this, so chains keep access to the added setters. The options object
 * writes and restores two of its own fields through the onToStream and onParse hooks. Its two
 * static helpers split it into the UI and agent configuration objects that other components
 * consume.
 */
package io.bugtags.library;

import io.bugtags.agent.AgentConfiguration;
import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.platform.PlatformCallback;
import io.bugtags.platform.PlatformOptions;
import io.bugtags.ui.UiConfiguration;

import java.io.IOException;

/**
 * Bugtags options
 */
public class BugtagsOptions extends PlatformOptions {
    /**
     * Copied from the builder and null when no filter was given; a null filter is left out of the
     * serialized form.
     */
    protected String mTrackingNetworkURLFilter;
    protected boolean mEnableUserSignIn;
    private int mLogLevel;
    private boolean mEnableCapturePlus;

    /**
     * Collects settings until build(); each setter changes this same builder and returns it, so
     * one builder can produce several options objects in turn.
     */
    public static class Builder extends PlatformOptions.Builder {
        protected String mTrackingNetworkURLFilter = null;
        /**
         * Sign-in starts enabled and capture-plus starts disabled unless their setters are called.
         */
        protected boolean mEnableUserSignIn = true;
        /**
         * Log level defaults to 1 when logLevel() is never called.
         */
        private int mLogLevel = 1;
        private boolean mEnableCapturePlus = false;

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public BugtagsOptions build() {
            // Each call makes a new options object whose four added fields are copied now, so
            // later builder changes do not reach objects already built.
            return new BugtagsOptions(this);
        }

        public Builder logLevel(int logLevel) {
            this.mLogLevel = logLevel;
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder startAsync(boolean startAsync) {
            super.startAsync(startAsync);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder startCallback(PlatformCallback startCallback) {
            super.startCallback(startCallback);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder trackingConsoleLog(boolean trackingConsoleLog) {
            super.trackingConsoleLog(trackingConsoleLog);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder trackingCrashLog(boolean trackingCrashLog) {
            super.trackingCrashLog(trackingCrashLog);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder trackingUserSteps(boolean trackingUserSteps) {
            super.trackingUserSteps(trackingUserSteps);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder trackingLocation(boolean trackingLocation) {
            super.trackingLocation(trackingLocation);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder crashWithScreenshot(boolean crashWithScreenshot) {
            super.crashWithScreenshot(crashWithScreenshot);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder versionName(String versionName) {
            super.versionName(versionName);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder versionCode(int versionCode) {
            super.versionCode(versionCode);
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public Builder uploadDataOnlyViaWiFi(boolean uploadDataOnlyViaWiFi) {
            super.uploadDataOnlyViaWiFi(uploadDataOnlyViaWiFi);
            return this;
        }

        /**
         * Leaving this null (the default) means the filter is skipped by onToStream and handed to
         * the agent configuration as null.
         */
        public Builder trackingNetworkURLFilter(String trackingNetworkURLFilter) {
            this.mTrackingNetworkURLFilter = trackingNetworkURLFilter;
            return this;
        }

        public Builder enableUserSignIn(boolean enableUserSignIn) {
            this.mEnableUserSignIn = enableUserSignIn;
            return this;
        }

        @Override // io.bugtags.platform.PlatformOptions.Builder
        public PlatformOptions.Builder inTestMode(boolean inTestMode) {
            super.inTestMode(inTestMode);
            return this;
        }

        public Builder enableCapturePlus(boolean enableCapturePlus) {
            this.mEnableCapturePlus = enableCapturePlus;
            return this;
        }
    }

    public BugtagsOptions(Builder builder) {
        // The parent constructor runs first and reads the inherited settings from the same
        // builder; only then are the four added fields copied.
        super(builder);
        this.mTrackingNetworkURLFilter = builder.mTrackingNetworkURLFilter;
        this.mEnableUserSignIn = builder.mEnableUserSignIn;
        this.mEnableCapturePlus = builder.mEnableCapturePlus;
        this.mLogLevel = builder.mLogLevel;
    }

    public int getLogLevel() {
        return this.mLogLevel;
    }

    public boolean isEnableUserSignIn() {
        return this.mEnableUserSignIn;
    }

    public String getTrackingNetworkURLFilter() {
        return this.mTrackingNetworkURLFilter;
    }

    public boolean isEnableCapturePlus() {
        return this.mEnableCapturePlus;
    }

    @Override // io.bugtags.platform.PlatformOptions
    protected void onToStream(JsonStream jss) throws IOException {
        jss.name("enableUserSignIn").value(this.mEnableUserSignIn);
        if (this.mTrackingNetworkURLFilter != null) {
            jss.name("trackingNetworkURLFilter").value(this.mTrackingNetworkURLFilter);
        }
    }

    @Override // io.bugtags.platform.PlatformOptions
    protected void onParse(JsonData data) {
        // The sign-in flag is read on every parse. The filter is replaced only when its key is
        // present, so a parsed object without that key keeps its current filter, matching
        // onToStream, which omits a null filter.
        this.mEnableUserSignIn = data.optBoolean("enableUserSignIn");
        if (data.has("trackingNetworkURLFilter")) {
            this.mTrackingNetworkURLFilter = data.optString("trackingNetworkURLFilter");
        }
    }

    /**
     * Copies the sign-in and capture-plus flags into a new UI configuration; only the two booleans
     * pass across, not the options object.
     */
    public static UiConfiguration formUiConfiguration(BugtagsOptions options) {
        UiConfiguration configuration = new UiConfiguration();
        configuration.setEnableUserSignIn(options.isEnableUserSignIn());
        configuration.setEnableCapturePlus(options.isEnableCapturePlus());
        return configuration;
    }

    /**
     * Builds a new agent configuration that carries only the URL filter, which may be null.
     */
    public static AgentConfiguration formAgentConfiguration(BugtagsOptions options) {
        AgentConfiguration configuration = new AgentConfiguration();
        configuration.setTrackingNetworkURLFilter(options.getTrackingNetworkURLFilter());
        return configuration;
    }
}
