/*
 * A do-nothing mode: every lifecycle callback is empty, so the floating button is never built,
 * shown or hidden while this mode is active.
 */
package io.bugtags.ui.fab.invoke;

import android.app.Service;

import io.bugtags.ui.fab.FabManager;

public class InvocationEventNone extends InvocationEvent {

    public InvocationEventNone(FabManager fabManager, Service service) {
        super(fabManager, service);
    }

    @Override
    public void onEnter(InvocationEvent lastEvent) {

    }

    @Override
    public void onExit() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onReset() {

    }

    /**
     * Returning itself keeps the inert mode in place.
     */
    @Override
    public InvocationEvent nextEvent() {
        return this;
    }

    @Override
    public void onLock() {

    }
    
    @Override
    public void onUnlock() {

    }

}
