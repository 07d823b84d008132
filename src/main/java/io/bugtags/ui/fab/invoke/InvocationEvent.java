/*
 * Abstract base for the floating-button invocation modes. Each subclass answers enter, exit,
 * resume, pause, reset, lock and unlock calls by driving the shared FabManager. nextEvent tells
 * the caller which mode follows this one, and event holds an int the caller sets.
 */
package io.bugtags.ui.fab.invoke;

import android.app.Service;

import io.bugtags.ui.fab.FabManager;

public abstract class InvocationEvent {
    protected FabManager fabManager;
    protected Service service;
    protected int event;

    public InvocationEvent(FabManager fabManager, Service service) {
        this.fabManager = fabManager;
        this.service = service;
    }

    public abstract void onEnter(InvocationEvent lastEvent);

    public abstract void onExit();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onReset();

    public abstract InvocationEvent nextEvent();

    public abstract void onLock();
    
    public abstract void onUnlock();
    
    public void setEvent(int event) {
        this.event = event;
    }
    
    public int getEvent() {
        return event;
    }
}
