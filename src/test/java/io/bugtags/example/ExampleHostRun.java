/*
 * Runs the example host under Robolectric with ExampleApp as the Application. It builds
 * ExampleActivity and drives a Host until GlobalVar has members, then prints the applied state and
 * the windows the window manager holds, and sends a feedback. Service starts and main-looper tasks
 * only happen inside Host runs, while HTTP goes on in other threads, so each wait is a
 * Host.runUntil with its own timeout.
 */
package io.bugtags.example;

import android.view.View;
import android.view.WindowManager;

import io.bugtags.library.Bugtags;
import io.bugtags.platform.biz.GlobalVar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Context;

/**
 * Launcher of the example host (README): runs ExampleApp and ExampleActivity under Robolectric
 * against the backend named by -Dbugtags.host and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleHostRun {
    @Test
    public void run() throws Exception {
        final Host host = new Host(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // runUntil's boolean is not checked, so after 15000 ms without members the run goes on and
        // prints null members.
        host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return GlobalVar.getsInstance().getMember() != null;
            }
        }, 15000);
        System.out.println("example: init applied: members " + GlobalVar.getsInstance().getMember()
                + ", remote config welcome=" + Bugtags.remoteConfig().getString("welcome"));
        System.out.println("example: invocation event " + Bugtags.currentInvocationEvent()
                + ", service " + (host.service == null ? "not started" : "running"));
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists every view added through the window manager, which is
        // where windows the SDK adds on its own show up.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            System.out.println("example: window " + view.getClass().getSimpleName() + " tag=" + view.getTag()
                    + " shown=" + (view.getVisibility() == View.VISIBLE) + " size=" + view.getWidth() + "x" + view.getHeight());
        }
        Bugtags.sendFeedback("Feedback from the example host");
        // A condition that never holds makes runUntil a plain 3000 ms pump of the looper and of
        // started services, which gives the feedback time to go out.
        host.runUntil(new Host.Condition() {
            @Override
            public boolean holds() {
                return false;
            }
        }, 3000);
        System.out.println("example: feedback sent; activity " + activity.getClass().getSimpleName() + " resumed");
    }
}
