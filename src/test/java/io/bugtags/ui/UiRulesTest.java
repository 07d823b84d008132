/*
 * Exercises the SDK's service and fragment stack without starting the SDK. Intents built here go
 * straight to BugtagsService.onStartCommand, and private fields of its delegate are read by
 * reflection to see the current invocation event and the bubble's view. The fragment test drives a
 * KFragmentActivity with Probe fragments that log each back press, pause and unveil, and compares
 * the whole log in order.
 */
package io.bugtags.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import io.bugtags.library.BugtagsActivity;
import io.bugtags.library.BugtagsService;
import io.bugtags.platform.AgentImpl;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.fab.FabMenu;
import io.bugtags.ui.fab.FabWindowManager;
import io.bugtags.ui.fab.invoke.InvocationEventBubble;
import io.bugtags.ui.fab.invoke.InvocationEventOneshot;
import io.bugtags.ui.toolbox.fragment.KFragment;
import io.bugtags.ui.toolbox.fragment.KFragmentActivity;
import io.bugtags.ui.toolbox.fragment.LifeCyclePacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the bubble and the report screen rest on: the service's invocation events, the bubble's
 * lock, and the fragment stack's back and results. No SDK start: the agent is the null one.
 */
@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    private BugtagsService service;
    private View fab;

    @Before
    public void setUp() {
        // Runs before each test, since the static agent would otherwise carry over from the
        // previous test.
        AgentImpl.setImpl(null);
    }

    @Test
    public void serviceSwitchesEventsAndGoesBackAfterTheOneShot() throws Exception {
        startService();
        // The mode set by event 1 is kept, to check that it comes back once the one-shot ends.
        event(1, false);
        Object shake = current();
        // Event 99 gives the one-shot mode, which broadcasts the report command at once and shows
        // the bubble.
        event(99, false);
        assertTrue(current() instanceof InvocationEventOneshot);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("one-shot starts a report", SdkConfig.getHoverCmdFabReport(), broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(View.VISIBLE, fab.getVisibility());
        // RESET ends the one-shot and restores the event set before it, along with that event's
        // bubble visibility (hidden here).
        send(UiConsts.START_TYPE_RESET);
        assertSame(shake, current());
        assertEquals(View.GONE, fab.getVisibility());

        // The same round with event 2: after RESET, the bubble mode is back and the bubble stays
        // visible.
        event(2, false);
        event(99, false);
        send(UiConsts.START_TYPE_RESET);
        assertTrue(current() instanceof InvocationEventBubble);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void bubbleLockKeepsItsVisibility() throws Exception {
        startService();
        event(2, false);
        assertEquals("a window type apps may add on Android 8+", WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) fab.getLayoutParams()).type);
        // While locked, the bubble stays hidden even through RESUME; UNLOCK then applies the
        // pending show.
        send(UiConsts.START_TYPE_LOCK);
        assertEquals(View.GONE, fab.getVisibility());
        send(UiConsts.START_TYPE_RESUME);
        assertEquals("show waits for the unlock", View.GONE, fab.getVisibility());
        send(UiConsts.START_TYPE_UNLOCK);
        assertEquals(View.VISIBLE, fab.getVisibility());

        // A PAUSE before the lock is remembered as well, so UNLOCK restores the hidden state, not
        // a visible bubble.
        send(UiConsts.START_TYPE_PAUSE);
        send(UiConsts.START_TYPE_LOCK);
        send(UiConsts.START_TYPE_UNLOCK);
        assertEquals(View.GONE, fab.getVisibility());
    }

    @Test
    public void menuEstimateForgetsARemovedItem() {
        // getExpectedHeight must forget the 90 px item once it is removed, which leaves only the
        // 40 px one.
        FabMenu menu = new FabMenu(RuntimeEnvironment.getApplication());
        View tall = new View(menu.getContext());
        menu.addItem(tall, new ViewGroup.LayoutParams(40, 90));
        menu.addItem(new View(menu.getContext()), new ViewGroup.LayoutParams(40, 40));
        menu.removeItem(tall);
        assertEquals(40, menu.getExpectedHeight());
    }

    @Test
    public void fragmentStackAsksTheTopOnBackAndHandsResultsDown() {
        Probe.events.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugtagsActivity.class).putExtra("type", 0);
        KFragmentActivity activity = Robolectric.buildActivity(BugtagsActivity.class, intent).setup().get();
        // Request codes 1 and 2 are how the pushed Probes are named in the event log.
        activity.pushFragmentToPushStack(Probe.class, null, false, 1);
        activity.pushFragmentToPushStack(Probe.class, null, false, 2);
        // First back: the top Probe (2) is asked and returns false, so nothing pops. Second back:
        // 2 returns true, is paused and popped, and 1 is unveiled with a null packet.
        Probe.swallowBack = true;
        activity.onBackPressed();
        Probe.swallowBack = false;
        activity.onBackPressed();

        activity.pushFragmentToPushStack(Probe.class, null, false, 3);
        Bundle data = new Bundle();
        data.putString("des", "ui");
        Probe top = Probe.created.get(Probe.created.size() - 1);
        // A packet from the top Probe (request 3) with result 200 and des "ui". Popping it pauses
        // 3 and unveils 1 with "3:200:ui".
        LifeCyclePacket packet = LifeCyclePacket.create(top, null, data, 3, false);
        packet.resultCode = 200;
        activity.popTopFragment(packet);
        assertFalse(activity.isFinishing());
        // Back on the last fragment pops it too; the stack is then empty, and the activity
        // finishes.
        activity.onBackPressed();
        assertEquals(Arrays.asList("2 back", "2 back", "2 paused", "1 unveiled null", "3 paused", "1 unveiled 3:200:ui",
                "1 back", "1 paused"), Probe.events);
        assertTrue("the empty stack finishes", activity.isFinishing());
    }

    /** Records what the stack asks of it, named by its request code. */
    public static class Probe extends KFragment {
        /**
         * Static because the stack creates Probes itself. events is cleared at the test's start,
         * but created is not, so the test reads its last entry.
         */
        static final List<String> events = new ArrayList<String>();
        static final List<Probe> created = new ArrayList<Probe>();
        static boolean swallowBack;

        @Override
        protected int getLayoutId() {
            return R.layout.btg_fragment_guide;
        }

        @Override
        protected void onInit(ViewGroup root, Bundle savedInstanceState) {
            created.add(this);
        }

        @Override
        public boolean onBackPressed() {
            events.add(requestCode + " back");
            // Returning false (swallowBack set) keeps this fragment on the stack; returning true
            // lets the stack pop it.
            return !swallowBack;
        }

        @Override
        public void onPause() {
            super.onPause();
            events.add(requestCode + " paused");
        }

        @Override
        public void onUnveiled(LifeCyclePacket packet) {
            // The packet is null when a fragment is unveiled by a plain back press.
            events.add(requestCode + " unveiled " + (packet == null ? null
                    : ((Probe) packet.from).requestCode + ":" + packet.resultCode + ":" + packet.data.getString("des")));
        }
    }

    private void startService() {
        service = Robolectric.buildService(BugtagsService.class).create().get();
    }

    private void event(int event, boolean fromStart) throws Exception {
        Intent intent = new Intent().putExtra(UiConsts.START_TYPE_KEY, UiConsts.START_TYPE_SET_INVOCATION)
                .putExtra(UiConsts.INVOCATION_EVENT_TYPE_KEY, event)
                .putExtra(UiConsts.INVOCATION_EVENT_START_TYPE_KEY, fromStart);
        service.onStartCommand(intent, 0, 0);
        // The bubble view sits two private fields deep (fabManager, then fabWindowManager) and is
        // re-read after every event call.
        fab = ((FabWindowManager) field(field(service.serviceDelegate, "fabManager"), "fabWindowManager")).getFabView();
    }

    private void send(int type) {
        service.onStartCommand(new Intent().putExtra(UiConsts.START_TYPE_KEY, type), 0, 0);
    }

    private Object current() throws Exception {
        return field(service.serviceDelegate, "currentInvocationEvent");
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so each field named here must be
        // declared there rather than inherited.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
