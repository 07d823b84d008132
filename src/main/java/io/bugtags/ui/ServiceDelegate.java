/*
 * Carries out the commands UiService receives, keeping the floating-button manager and the active
 * invocation event. Each command arrives as an Intent whose start_type picks the action. Setting
 * the invocation event works at any time, but every other command is ignored until the floating
 * button is built. Invocation events are built once per event id, cached in a sparse array and
 * reused; switching calls onExit on the old event and onEnter on the new one. Configuration
 * changes recompute display metrics, refresh the button window and update the SDK language.
 */
package io.bugtags.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.SparseArray;

import io.bugtags.boost.DisplayCompat;
import io.bugtags.boost.KLog;
import io.bugtags.platform.biz.SdkConfig;
import io.bugtags.ui.fab.FabManager;
import io.bugtags.ui.fab.invoke.InvocationEvent;
import io.bugtags.ui.fab.invoke.InvocationEventBubble;
import io.bugtags.ui.fab.invoke.InvocationEventNone;
import io.bugtags.ui.fab.invoke.InvocationEventOneshot;
import io.bugtags.ui.fab.invoke.InvocationEventShake;

class ServiceDelegate {

    private Service bugtagsService;
    private FabManager fabManager;
    /**
     * The event id in force starts at 0, so a request for id 0 is ignored until another id has
     * been set.
     */
    private int currentEvent;
    /**
     * Null until the first setEvent that builds an event; the resume, pause, lock, unlock and
     * reset commands call it directly.
     */
    private InvocationEvent currentInvocationEvent;
    /**
     * Cache keyed by event id, so switching back to an earlier event reuses that same instance and
     * its state.
     */
    private final SparseArray<InvocationEvent> invocations = new SparseArray<>();

    ServiceDelegate(Service service) {
        bugtagsService = service;
        fabManager = new FabManager(service);
    }

    void onCreate() {
    }

    void onDestroy() {
    }

    void onConfigurationChanged(Configuration newConfig) {
        DisplayCompat.calculate(bugtagsService);
        if (fabManager.isFabBuilt()) {
            fabManager.updateWindow();
        }

        // Only a non-null locale updates the SDK language; otherwise the previous value stays.
        if (newConfig.locale != null) {
            SdkConfig.setLang(newConfig.locale.toString());
        }
    }

    void onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            int type = intent.getIntExtra(UiConsts.START_TYPE_KEY, 0);
            KLog.i("onStartCommand type is: " + type);
            if (type == UiConsts.START_TYPE_SET_INVOCATION) {
                if (intent.hasExtra(UiConsts.INVOCATION_EVENT_TYPE_KEY)) {
                    // The -1 default is used only when the extra is missing, and hasExtra has
                    // already ruled that out.
                    int evt = intent.getIntExtra(UiConsts.INVOCATION_EVENT_TYPE_KEY, -1);
                    boolean fromStart = intent.getBooleanExtra(UiConsts.INVOCATION_EVENT_START_TYPE_KEY, false);
                    setEvent(evt, fromStart);
                }
            }
            // Everything below needs the floating button, so logo updates and lifecycle commands
            // sent before it is built are dropped.
            if (!fabManager.isFabBuilt()) {
                return;
            }
            // The logo command has no case in the switch and is handled here instead. A null URL
            // leaves the logo unchanged.
            if (type == UiConsts.START_TYPE_UPDATE_LOGO && intent.getStringExtra(UiConsts.UPDATE_LOGO_URL_KEY) != null) {
                fabManager.setLogoUrl(intent.getStringExtra(UiConsts.UPDATE_LOGO_URL_KEY));
            }
            switch (type) {
                case UiConsts.START_TYPE_RESUME:
                    currentInvocationEvent.onResume();
                    break;
                case UiConsts.START_TYPE_PAUSE:
                    currentInvocationEvent.onPause();
                    break;
                case UiConsts.START_TYPE_RESET:
                    onReset();
                    break;
                case UiConsts.START_TYPE_LOCK:
                    currentInvocationEvent.onLock();
                    break;
                case UiConsts.START_TYPE_UNLOCK:
                    currentInvocationEvent.onUnlock();
                    break;
                case UiConsts.START_TYPE_SHOW_PROGRESS:
                    fabManager.toggleProgressBar(true);
                    break;
                case UiConsts.START_TYPE_HIDE_PROGRESS:
                    fabManager.toggleProgressBar(false);
                    break;
                case UiConsts.START_TYPE_CAPTURE_PLUS:
                    fabManager.onCapturePlus(intent.getStringExtra(UiConsts.CAPTURE_PLUS_KEY));
                default:
                    break;
            }
        }
    }

    private void setEvent(int event, boolean fromStart) {
        if (event != currentEvent) {
            // Looked up or built before currentEvent changes, so this is the instance for the
            // outgoing id. It is null when that id has no event class.
            InvocationEvent lastInvocationEvent = buildEvent(currentEvent, fabManager, bugtagsService);
            currentEvent = event;
            currentInvocationEvent = buildEvent(currentEvent, fabManager, bugtagsService);
            // The old event exits after the new one exists but before the new one enters, and the
            // new one receives the old one in onEnter.
            if (lastInvocationEvent != null) {
                lastInvocationEvent.onExit();
            }
            currentInvocationEvent.onEnter(lastInvocationEvent);
            // A switch made at startup enters without resuming. Any other switch, including one
            // made from onReset, resumes at once.
            if (!fromStart) {
                currentInvocationEvent.onResume();
            }
        }
    }

    private void onReset() {
        currentInvocationEvent.onReset();
        // After a reset the event may name a successor. A different event is switched to by its
        // id, while getting the same event back means no change.
        InvocationEvent nextEvent = currentInvocationEvent.nextEvent();
        if (nextEvent != currentInvocationEvent) {
            setEvent(nextEvent.getEvent(), false);
        }
    }

    private InvocationEvent buildEvent(int evt, FabManager fabMgr, Service service) {
        InvocationEvent invocationEvent = invocations.get(evt);
        // An unknown id produces no instance and nothing is cached, so null is returned.
        if (invocationEvent == null) {
            switch (evt) {
                case SdkConfig.BTGInvocationEventNone:
                    invocationEvent = new InvocationEventNone(fabMgr, service);
                    break;
                case SdkConfig.BTGInvocationEventShake:
                    invocationEvent = new InvocationEventShake(fabMgr, service);
                    break;
                case SdkConfig.BTGInvocationEventBubble:
                    invocationEvent = new InvocationEventBubble(fabMgr, service);
                    break;
                case SdkConfig.BTGInvocationEventOneshot:
                    invocationEvent = new InvocationEventOneshot(fabMgr, service);
                    break;
                default:
                    break;
            }
            if (invocationEvent != null) {
                // Each instance is given its id so that getEvent can report it; onReset relies on
                // that value.
                invocationEvent.setEvent(evt);
                invocations.put(evt, invocationEvent);
            }
        }
        return invocationEvent;
    }
}
