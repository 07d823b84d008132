/*
 * Calls Bugtags.onDrawFrame on a background thread with a proxy GL10 that reports a fixed viewport
 * and records every glReadPixels call. It checks that one frame is read and then kept until a
 * screenshot capture asks for a fresh one. A second test adds a full-screen view with the SDK's
 * tag to the window manager and checks that Falcon's screenshot leaves it out until the tag is
 * cleared. The rendering flag, glThread and reads are shared between the test thread and the GL
 * thread; the @After method stops the thread and resets ScreenShooter's static frame fields.
 */
package io.bugtags;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import io.bugtags.boost.Falcon;
import io.bugtags.example.ExampleActivity;
import io.bugtags.example.Host;
import io.bugtags.library.Bugtags;
import io.bugtags.platform.issue.ScreenShooter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * GL content in screenshots, and the Falcon rule that the SDK's own windows stay out of
 * them. Robolectric's default (legacy) graphics copy a bitmap's transparent pixels over what is
 * below instead of blending, so the GL frame cannot show through the windows in the file here;
 * the test asserts what the app's GL sees instead: frames are read at its viewport and a capture
 * asks for a fresh one.
 */
public class GlScreenTest extends BugtagsTestCase {
    /**
     * Written by the GL thread and read by the test thread, hence a copy-on-write list; each entry
     * is the first six glReadPixels arguments as text.
     */
    private final List<String> reads = new CopyOnWriteArrayList<String>();
    /**
     * volatile so the GL thread's loop sees the stop written by stopRendering.
     */
    private volatile boolean rendering;
    private Thread glThread;

    /** Stops the GL thread and forgets its frame, which would otherwise make later captures wait for one. */
    @After
    public void stopRendering() throws Exception {
        // The flag is cleared before join so the loop can end; join makes sure no frame arrives
        // after the fields below are reset.
        rendering = false;
        if (glThread != null) {
            glThread.join();
        }
        for (String name : new String[]{"sLastDrawFrameTime", "sLastGlFrame"}) {
            Field field = ScreenShooter.class.getDeclaredField(name);
            field.setAccessible(true);
            // The long field goes back to 0 and the frame field to null.
            field.set(null, field.getType() == long.class ? (Object) 0L : null);
        }
    }

    @Test
    public void captureWhileGlRendersReadsAFreshFrameOfTheViewport() throws Exception {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        host.run();
        // Calls other than these two do nothing and return null.
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("glGetIntegerv") && (Integer) args[0] == GL11.GL_VIEWPORT) {
                    // Writes four ints at the caller's offset: x 8, y 4, width 64, height 48, so a
                    // read of the viewport must start with these values.
                    System.arraycopy(new int[]{8, 4, 64, 48}, 0, (int[]) args[1], (Integer) args[2], 4);
                } else if (method.getName().equals("glReadPixels")) {
                    reads.add(Arrays.asList(args).subList(0, 6).toString());
                    ByteBuffer buffer = (ByteBuffer) args[6];
                    // Sets the first three bytes of every 4-byte pixel to one fixed colour and
                    // leaves the fourth byte as it was.
                    for (int i = 0; i < buffer.capacity(); i += 4) {
                        buffer.put(i, (byte) 0xe0).put(i + 1, (byte) 0x20).put(i + 2, (byte) 0x10);
                    }
                }
                return null;
            }
        });
        rendering = true;
        glThread = new Thread() {
            @Override
            public void run() {
                // One frame about every 5 ms until the flag is cleared; an interrupt also ends the
                // loop.
                while (rendering) {
                    Bugtags.onDrawFrame(gl);
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        glThread.start();
        // Waits up to 5000 ms for the first frame read.
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return reads.size() == 1;
            }
        }, 5000));
        // About 100 ms is some twenty more frames; a count that is still 1 shows that frames are
        // not read on every draw.
        Thread.sleep(100);
        assertEquals("the kept frame serves until a capture asks", 1, reads.size());

        Bitmap shot = capture(activity);
        assertEquals(2, reads.size());
        // The second read uses the viewport from glGetIntegerv and asks for RGBA unsigned bytes.
        assertEquals("[8, 4, 64, 48, " + GL10.GL_RGBA + ", " + GL10.GL_UNSIGNED_BYTE + "]", reads.get(1));
        // The shot is as wide as the decor view, not the 64-pixel GL viewport.
        assertEquals(activity.getWindow().getDecorView().getWidth(), shot.getWidth());
    }

    @Test
    public void falconLeavesOutTheRootsTaggedAsTheSdkOwn() throws Exception {
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        View overlay = new View(activity);
        overlay.setBackgroundColor(Color.GREEN);
        // This tag string is what marks the window root as the SDK's own.
        overlay.setTag("X-COM-BUGTAGS-FAB-VIEW-TAG");
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(overlay, new WindowManager.LayoutParams(-1, -1,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        // Runs pending work so the full-screen translucent overlay window exists before the shot.
        host.run();
        Bitmap tagged = Falcon.takeScreenshotBitmap(activity);
        // The centre pixel falls inside the full-screen overlay, so it is green only if the
        // overlay was drawn.
        int x = tagged.getWidth() / 2, y = tagged.getHeight() / 2;
        assertNotEquals(Color.GREEN, tagged.getPixel(x, y));
        // Without the tag the same overlay counts as an app window and shows in the next shot.
        overlay.setTag(null);
        assertEquals(Color.GREEN, Falcon.takeScreenshotBitmap(activity).getPixel(x, y));
    }

    private Bitmap capture(Activity activity) throws Exception {
        // A one-element array lets the listener hand the path out; String.valueOf turns a null
        // path into "null", so the wait still ends.
        final String[] path = new String[1];
        ScreenShooter.captureScreen(activity, new ScreenShooter.OnScreenCapListener() {
            @Override
            public void onScreenCapReady(String filePath) {
                path[0] = String.valueOf(filePath);
            }
        });
        assertTrue(host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return path[0] != null;
            }
        }, 10000));
        // Decodes the file the capture wrote; BitmapFactory returns null if it cannot read it.
        return BitmapFactory.decodeFile(path[0]);
    }
}
