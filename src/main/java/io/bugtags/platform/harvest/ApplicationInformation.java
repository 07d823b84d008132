/*
 * Gathers the app's identity from the Context once, at construction, and lets the caller add the
 * invocation event, version overrides, start options and a state snapshot through setters before
 * the report is written. toStream writes a flat object with the nested options and state inside
 * it. parse reads the same keys back and rebuilds the nested objects, so an instance written by
 * toStream and parsed again carries the same values. A setter called after toStream affects only
 * later writes.
 */
package io.bugtags.platform.harvest;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.boost.KLog;
import io.bugtags.platform.PlatformOptions;

import java.io.IOException;

/**
 * The app's part of a report: package, name and version (from the PackageManager unless the start
 * options override them), the invocation event, the start options and the latest
 * ApplicationState.
 */
public class ApplicationInformation implements JsonStream.Streamable, JsonStream.Deserializable {
    /**
     * Fields start as "" so that a missing label or version name is written as an empty string,
     * not null.
     */
    private String mPackageName = "";
    private String mAppName = "";
    private String mVersionName = "";
    /**
     * Left at 0 when the package lookup below fails.
     */
    private int mVersionCode;
    /**
     * Stays 0 unless setInvokeEvent is called; the value's meaning belongs to the caller.
     */
    private int mInvokeEvent;
    private PlatformOptions mBugtagsOptions;
    private ApplicationState mAppState;

    public ApplicationInformation(Context applicationContext) {
        mPackageName = applicationContext.getPackageName();
        PackageManager packageManager = applicationContext.getPackageManager();
        ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();
        // Both the ApplicationInfo and its label are checked, so either being null leaves the name
        // "".
        if (applicationInfo != null) {
            CharSequence label = applicationInfo.loadLabel(packageManager);
            if (label != null) {
                mAppName = label.toString();
            }
        }
        // A failed lookup of the app's own package is only logged: the version name stays "" and
        // the code stays 0.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mPackageName, 0);
            if (packageInfo.versionName != null) {
                mVersionName = packageInfo.versionName;
            }
            mVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            KLog.w("Package info not found:", mPackageName);
        }
    }

    /**
     * Used before parse().
     */
    public ApplicationInformation() {
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setInvokeEvent(int invokeEvent) {
        mInvokeEvent = invokeEvent;
    }

    /**
     * Replaces whatever the PackageManager reported, so it must be called before toStream to take
     * effect.
     */
    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    public void setBugtagsOptions(PlatformOptions options) {
        mBugtagsOptions = options;
    }

    public void setAppState(ApplicationState appState) {
        mAppState = appState;
    }

    /**
     * "options" and "state" are written only when set.
     */
    @Override
    public void toStream(JsonStream stream) throws IOException {
        stream.beginObject();
        stream.name("package_name").value(mPackageName);
        stream.name("app_name").value(mAppName);
        stream.name("version_name").value(mVersionName);
        stream.name("version_code").value(mVersionCode);
        stream.name("invoke_event").value(mInvokeEvent);
        if (mBugtagsOptions != null) {
            stream.name("options").value(mBugtagsOptions);
        }
        if (mAppState != null) {
            stream.name("state").value(mAppState);
        }
        stream.endObject();
    }

    @Override
    public void parse(JsonData data) {
        // Every field is overwritten, so an instance can be parsed more than once without keeping
        // old values.
        mPackageName = data.optString("package_name");
        mAppName = data.optString("app_name");
        mVersionName = data.optString("version_name");
        mVersionCode = data.optInt("version_code");
        mInvokeEvent = data.optInt("invoke_event");
        // Reset first so that options from an earlier parse do not survive when the key is absent.
        mBugtagsOptions = null;
        if (data.has("options")) {
            // Rebuilt from the nested object that toStream writes under "options".
            mBugtagsOptions = new PlatformOptions();
            mBugtagsOptions.parse(data.optJson("options"));
        }
        mAppState = null;
        if (data.has("state")) {
            mAppState = new ApplicationState();
            mAppState.parse(data.optJson("state"));
        }
    }
}
