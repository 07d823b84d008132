/*
 * Holds the text logs captured for an issue plus optional crash and thread logs, and converts them
 * to and from one JSON object. captureState sets all five text logs at once, while crash and
 * thread logs are attached separately and written only when set.
 */
package io.bugtags.platform.harvest;

import io.bugtags.boost.JsonData;
import io.bugtags.boost.JsonStream;
import io.bugtags.platform.harvest.log.CrashLog;
import io.bugtags.platform.harvest.log.ThreadLog;

import java.io.IOException;

public class Log implements JsonStream.Streamable, JsonStream.Deserializable {
    private String mConsoleLog;
    private String mBtgLog;
    private String mUserStep;
    private String mUserData;
    private String mNetworkLog;
    private CrashLog mCrashLog;
    private ThreadLog mThreadLog;

    public void captureState(String consoleLog, String btgLog, String userStep, String userData, String networkLog) {
        this.mConsoleLog = consoleLog;
        this.mBtgLog = btgLog;
        this.mUserStep = userStep;
        this.mUserData = userData;
        this.mNetworkLog = networkLog;
    }

    public void setCrashLog(CrashLog crashLog) {
        this.mCrashLog = crashLog;
    }

    public void setThreadLog(ThreadLog threadLog) {
        this.mThreadLog = threadLog;
    }

    @Override
    public void toStream(JsonStream writer) throws IOException {
        writer.beginObject();
        writer.name("console_log").value(mConsoleLog);
        writer.name("btg_log").value(mBtgLog);
        writer.name("user_step").value(mUserStep);
        writer.name("user_data").value(mUserData);
        // Crash and thread logs are left out of the JSON when null, and parse mirrors this by
        // creating them only when their key is present.
        if (mCrashLog != null) {
            writer.name("crash_log").value(mCrashLog);
        }
        writer.name("network_log").value(mNetworkLog);
        if (mThreadLog != null) {
            writer.name("thread_log").value(mThreadLog);
        }
        writer.endObject();
    }

    @Override
    public void parse(JsonData jsonData) {
        // Unlike Environment.parse and Issue.parse, there is no null check here, so jsonData must
        // not be null.
        mConsoleLog = jsonData.optString("console_log");
        mBtgLog = jsonData.optString("btg_log");
        mUserStep = jsonData.optString("user_step");
        mUserData = jsonData.optString("user_data");
        // A missing key leaves the current crash or thread log as it was rather than clearing it,
        // so on a fresh Log they stay null.
        if (jsonData.has("crash_log")) {
            mCrashLog = new CrashLog();
            mCrashLog.parse(jsonData.optJson("crash_log"));
        }
        if (jsonData.has("thread_log")) {
            mThreadLog = new ThreadLog();
            mThreadLog.parse(jsonData.optJson("thread_log"));
        }
        mNetworkLog = jsonData.optString("network_log");
    }
}
