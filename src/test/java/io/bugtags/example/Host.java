package io.bugtags.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import io.bugtags.library.BugtagsService;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the OS's part under Robolectric, which records and does not perform it: creates the SDK's
 * service and feeds it each recorded service intent, and builds each recorded activity.
 */
public class Host {
    private final Application app;
    public BugtagsService service;
    public final List<Activity> activities = new ArrayList<Activity>();
    private int startId;

    public Host(Application app) {
        this.app = app;
    }

    /** Runs what is due on the main looper and what the OS was asked to start. */
    public void run() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(BugtagsService.class, intent).create().get();
                }
                service.onStartCommand(intent, 0, ++startId);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    continue; // a browser or a permission request: nothing for the host to build
                }
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                more = true;
            }
            if (!more) {
                return;
            }
        }
    }

    /** Runs the host until the condition holds; HTTP goes on on real threads meanwhile. */
    public boolean runUntil(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            run();
            if (condition.holds()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(25);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
