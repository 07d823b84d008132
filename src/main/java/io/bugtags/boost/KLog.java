package io.bugtags.boost;

import android.util.Log;

/**
 * The SDK's log. The arguments of one call are concatenated into one line, as string
 * concatenation would do it; a Throwable adds its stack trace.
 * Levels: 0 shows e, 1 also w (the default), 2 also i, 3 also d, 4 also v; a negative level
 * shows nothing.
 */
public class KLog {

    private static final String TAG = "Bugtags";

    private static volatile int sLevel = 1;

    public static void level(int level) {
        sLevel = level;
    }

    public static void v(Object... args) {
        if (sLevel >= 4) Log.v(TAG, join(args));
    }

    public static void d(Object... args) {
        if (sLevel >= 3) Log.d(TAG, join(args));
    }

    public static void i(Object... args) {
        if (sLevel >= 2) Log.i(TAG, join(args));
    }

    public static void w(Object... args) {
        if (sLevel >= 1) Log.w(TAG, join(args));
    }

    public static void e(Object... args) {
        if (sLevel >= 0) Log.e(TAG, join(args));
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : arg);
        }
        return sb.toString();
    }
}
