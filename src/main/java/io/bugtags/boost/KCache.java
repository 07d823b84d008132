/*
 * Builds cache directory paths under the app's cache directory, in a bugtags folder with one
 * subfolder per kind of content. The paths are only strings, and nothing is created on disk here.
 * init must run before any path is requested, or getRootDir throws.
 */
package io.bugtags.boost;

import android.content.Context;

public class KCache {
    private static final String CACHE_ROOT_DIR = "bugtags";

    public enum SubDir {
        IMG("img"),
        API("api"),
        CAPTURE("capture"),
        ISSUE("issue"),
        ;

        private String mDir;

        private SubDir(String dir) {
            mDir = dir;
        }

        public String absoluteDir() {
            // Resolves the root on every call, e.g. a cache dir of /data/x/cache gives
            // /data/x/cache/bugtags/img for IMG.
            return String.format("%s/%s", getRootDir(), mDir);
        }
    }

    private static String mRootDir;

    /**
     * Must be called before any cache directory is requested.
     * @param context
     */
    public static void init(Context context) {
        // Reads the context's cache directory once. Calling init again replaces the root for all
        // later path lookups.
        mRootDir = String.format("%s/%s", context.getCacheDir().getAbsolutePath(), CACHE_ROOT_DIR);
    }

    public static String getImgDir() {
        return SubDir.IMG.absoluteDir();
    }

    public static String getApiDir() {
        return SubDir.API.absoluteDir();
    }

    public static String getIssueDir() {
        return SubDir.ISSUE.absoluteDir();
    }

    public static String getCaptureDir() {
        return SubDir.CAPTURE.absoluteDir();
    }

    public static String getRootDir() {
        if (mRootDir == null) {
            throw new RuntimeException("KCache should be init before usage:");
        }
        return mRootDir;
    }
}
