/*
 * Reports the external storage state as two checks: readable when mounted or mounted read-only,
 * writable only when fully mounted.
 */
package io.bugtags.boost;

import android.os.Environment;

public class BuildUtils {

    /**
     * True when the external storage is mounted, read-only or not.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * A read-only mount counts as not writable here, though it is readable.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
