package io.bugtags.platform.issue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import io.bugtags.boost.Async;
import io.bugtags.boost.Falcon;
import io.bugtags.boost.IoUtils;
import io.bugtags.boost.KCache;
import io.bugtags.boost.KLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Takes the screenshot of a report: the activity's windows (without the SDK's bubble windows),
 * laid over the last GL frame when the app feeds onDrawFrame(), saved as a JPEG file in the
 * capture cache dir.
 */
public class ScreenShooter {
    private static final int JPEG_QUALITY = 85;
    /**
     * The app counts as feeding GL frames when onDrawFrame() ran within this time.
     */
    private static final long GL_FEEDING_WINDOW_MS = 1000;
    /**
     * How long a capture waits on the main thread for the GL thread to read a fresh frame.
     */
    private static final long GL_FRAME_WAIT_MS = 300;
    /**
     * How long a caller off the main thread waits for the listener. A crash on a background
     * thread may end the process as soon as the caller returns, so the file is saved first.
     */
    private static final long OFF_MAIN_WAIT_MS = 3000;

    private static final Object sGlLock = new Object();
    /**
     * The last frame read on the GL thread; written under sGlLock.
     */
    private static volatile Bitmap sLastGlFrame;
    /**
     * Set by a capture, cleared by the GL thread once it has read a frame.
     */
    private static volatile boolean sGlFrameRequested;
    private static final long NEVER = Long.MIN_VALUE;
    /**
     * Time (nowMillis()) of the last onDrawFrame() call, NEVER before the first one.
     */
    private static volatile long sLastDrawFrameTime = NEVER;

    public interface OnScreenCapListener {
        /**
         * @param filePath absolute path of the JPEG file, or null when the capture failed
         */
        void onScreenCapReady(String filePath);
    }

    /**
     * Draws the screenshot on the main thread (posted there when called elsewhere) and writes it
     * on the Async thread, where the listener is then called. The listener is always called once,
     * with null on any failure.
     */
    public static void captureScreen(final Activity activity, final OnScreenCapListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            captureOnMainThread(activity, listener);
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final OnScreenCapListener doneListener = new OnScreenCapListener() {
            @Override
            public void onScreenCapReady(String filePath) {
                try {
                    listener.onScreenCapReady(filePath);
                } finally {
                    done.countDown();
                }
            }
        };
        boolean posted = new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                captureOnMainThread(activity, doneListener);
            }
        });
        if (!posted) {
            // The main looper is quitting.
            doneListener.onScreenCapReady(null);
            return;
        }
        try {
            done.await(OFF_MAIN_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void captureOnMainThread(Activity activity, final OnScreenCapListener listener) {
        Bitmap bitmap = null;
        try {
            bitmap = takeScreenshot(activity);
        } catch (Throwable e) {
            KLog.e("Screenshot failed:", e);
        }
        if (bitmap == null) {
            listener.onScreenCapReady(null);
            return;
        }
        final Bitmap shot = bitmap;
        Async.run(new Runnable() {
            @Override
            public void run() {
                String filePath = null;
                try {
                    filePath = writeJpeg(shot);
                } catch (Throwable e) {
                    KLog.e("Screenshot not saved:", e);
                }
                shot.recycle();
                listener.onScreenCapReady(filePath);
            }
        });
    }

    /**
     * Main thread only. Returns null when Falcon cannot draw the windows.
     */
    private static Bitmap takeScreenshot(Activity activity) {
        Bitmap windows = Falcon.takeScreenshotBitmap(activity);
        if (windows == null) {
            return null;
        }
        Bitmap glFrame = fetchGlFrame();
        if (glFrame == null) {
            return windows;
        }
        // The GL surface shows through the transparent hole its SurfaceView leaves in the window,
        // so the frame goes below the windows.
        Bitmap merged = Bitmap.createBitmap(windows.getWidth(), windows.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        int[] location = new int[2];
        View glView = findGlSurfaceView(activity.getWindow().getDecorView());
        if (glView != null) {
            glView.getLocationOnScreen(location);
        }
        canvas.drawBitmap(glFrame, location[0], location[1], null);
        canvas.drawBitmap(windows, 0, 0, null);
        windows.recycle();
        return merged;
    }

    /**
     * Returns the kept GL frame, or null when the app never fed one. While the app is feeding
     * frames, asks the GL thread for a fresh one and waits a little for it.
     */
    private static Bitmap fetchGlFrame() {
        synchronized (sGlLock) {
            long lastDraw = sLastDrawFrameTime;
            if (lastDraw != NEVER && nowMillis() - lastDraw < GL_FEEDING_WINDOW_MS) {
                sGlFrameRequested = true;
                long deadline = nowMillis() + GL_FRAME_WAIT_MS;
                long left = GL_FRAME_WAIT_MS;
                while (sGlFrameRequested && left > 0) {
                    try {
                        sGlLock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                    left = deadline - nowMillis();
                }
            }
            return sLastGlFrame;
        }
    }

    /**
     * A monotonic clock that keeps running in real time, whatever the main looper does, so the
     * wait above always ends.
     */
    private static long nowMillis() {
        return System.nanoTime() / 1000000L;
    }

    private static View findGlSurfaceView(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof GLSurfaceView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findGlSurfaceView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the bitmap could not be encoded; the empty file is then deleted.
     */
    private static String writeJpeg(Bitmap bitmap) throws IOException {
        String filePath = ensureNewFile();
        boolean written = false;
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
        } finally {
            IoUtils.closeQuietly(out);
            if (!written) {
                new File(filePath).delete();
            }
        }
        return written ? filePath : null;
    }

    /**
     * Creates a new, empty, uniquely named .jpg file in the capture cache dir (KCache must be
     * initialised) and returns its absolute path.
     */
    public static String ensureNewFile() throws IOException {
        File dir = new File(KCache.getCaptureDir());
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create capture dir " + dir);
        }
        return File.createTempFile("capture_", ".jpg", dir).getAbsolutePath();
    }

    /**
     * Called by the app on its GL thread, after drawing each frame. The framebuffer is read only
     * when a capture asks for it, or once when no frame is kept yet, so the GL thread stays fast.
     */
    public static void onDrawFrame(GL10 gl) {
        sLastDrawFrameTime = nowMillis();
        if (!sGlFrameRequested && sLastGlFrame != null) {
            return;
        }
        Bitmap frame = null;
        try {
            int[] viewport = new int[4];
            gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
            if (viewport[2] > 0 && viewport[3] > 0) {
                frame = readFrame(gl, viewport[0], viewport[1], viewport[2], viewport[3]);
            }
        } catch (Throwable e) {
            KLog.e("GL frame not read:", e);
        }
        synchronized (sGlLock) {
            if (frame != null) {
                sLastGlFrame = frame;
            }
            sGlFrameRequested = false;
            sGlLock.notifyAll();
        }
    }

    /**
     * Reads the RGBA framebuffer, whose rows run bottom-up, into an opaque top-down ARGB bitmap.
     */
    private static Bitmap readFrame(GL10 gl, int x, int y, int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        IntBuffer ints = buffer.asIntBuffer();
        int[] pixels = new int[width * height];
        ints.get(pixels);
        // Read little-endian, each pixel is 0xAABBGGRR. Rows are swapped pairwise to flip the
        // image; the middle row of an odd height is converted in place.
        for (int top = 0, bottom = height - 1; top <= bottom; top++, bottom--) {
            int topRow = top * width;
            int bottomRow = bottom * width;
            for (int col = 0; col < width; col++) {
                int topPixel = pixels[topRow + col];
                int bottomPixel = pixels[bottomRow + col];
                pixels[topRow + col] = abgrToOpaqueArgb(bottomPixel);
                pixels[bottomRow + col] = abgrToOpaqueArgb(topPixel);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * The GL surface is shown opaque, so its alpha is dropped: a framebuffer cleared with alpha 0
     * would otherwise come out transparent.
     */
    private static int abgrToOpaqueArgb(int abgr) {
        return 0xff000000 | ((abgr & 0xff) << 16) | (abgr & 0xff00) | ((abgr >> 16) & 0xff);
    }
}
