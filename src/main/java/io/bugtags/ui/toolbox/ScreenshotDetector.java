package io.bugtags.ui.toolbox;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.bugtags.boost.KLog;

import java.io.File;
import java.util.Locale;

/**
 * Watches the external image store and reports each new system screenshot once, as an absolute
 * file path. Reading the store needs the storage (or media images) permission; without it nothing
 * is reported.
 */
public class ScreenshotDetector {
    /**
     * An image older than this (in seconds) when the change arrives is not a fresh screenshot.
     */
    private static final long MAX_AGE_SECONDS = 10;

    private ContentResolver contentResolver;
    private ContentObserver contentObserver;
    private ScreenshotDetectorListener listener;
    private String lastPath;

    public ScreenshotDetector() {
    }

    public void setScreenshotDetectorListener(ScreenshotDetectorListener listener) {
        this.listener = listener;
    }

    public void onCreate(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
        // Changes are delivered on the main thread, so the listener is called there too.
        contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewestImage();
            }
        };
    }

    public void onStart() {
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
    }

    private void checkNewestImage() {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
            if (isNewScreenshot(path, dateAdded)) {
                // One screenshot fires several changes (insert, then update); report it once.
                lastPath = path;
                if (listener != null) {
                    listener.onScreenshotTaken(new File(path).getAbsolutePath());
                }
            }
        } catch (SecurityException e) {
            KLog.w("screenshot detector: no permission to read images", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isNewScreenshot(String path, long dateAdded) {
        if (path == null || path.equals(lastPath)) {
            return false;
        }
        if (!path.toLowerCase(Locale.US).contains("screenshot")) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        return Math.abs(now - dateAdded) <= MAX_AGE_SECONDS;
    }

    public interface ScreenshotDetectorListener {
        /**
         * @param screenshotPath the absolute path of the screenshot file
         */
        void onScreenshotTaken(String screenshotPath);
    }
}
