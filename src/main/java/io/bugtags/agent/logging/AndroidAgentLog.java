package io.bugtags.agent.logging;

import android.util.Log;

public class AndroidAgentLog implements AgentLog {
    private static final String TAG = "bugtags.agent";

    /**
     * 4 enables every level. verbose logs only at exactly 4, and a negative level silences
     * everything.
     */
    private int level = 4;

    public void verbose(String msg) {
        if (level == 4) Log.v(TAG, msg);
    }

    public void debug(String msg) {
        if (level >= 3) Log.d(TAG, msg);
    }

    public void info(String msg) {
        if (level >= 2) Log.i(TAG, msg);
    }

    public void warning(String msg) {
        if (level >= 1) Log.w(TAG, msg);
    }

    public void error(String msg) {
        if (level >= 0) Log.e(TAG, msg);
    }

    public void error(String msg, Throwable throwable) {
        if (level >= 0) Log.e(TAG, msg, throwable);
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }
}
