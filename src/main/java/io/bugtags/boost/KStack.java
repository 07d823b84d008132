/*
 * Logs the current thread's stack at warning level, one frame per line, skipping the first three
 * frames.
 */
package io.bugtags.boost;

public class KStack {

    public static void printCallStack() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        int i = 0;
        for (StackTraceElement st : sts) {
            i++;
            if (i <= 3) continue;
            KLog.w(st);
        }
    }

}
