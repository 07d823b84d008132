/*
 * Watches the public Pictures/Screenshots directory for files being created and logs the event
 * code and path of each one. The observer sits in a static field so it stays reachable while it
 * watches. init starts watching right away, and the context argument is not used.
 */
package io.bugtags.boost;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;

/**
 * Detect file change actively!
 */

public class FileDetector {

    private static FileObserver sFileObserver;

    public static void init(Context context) {
        final String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/Screenshots/";
        KLog.i("FileDetector", "dir:" + dir);
        // Only CREATE events are requested, so other changes in the directory produce no callback.
        sFileObserver = new FileObserver(dir, FileObserver.CREATE) {
            @Override
            public void onEvent(int e, String path) {
                KLog.i("e:", e, " path:", path);
            }
        };
        sFileObserver.startWatching();
    }
}
