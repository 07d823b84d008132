/*
 * A temporary mode that remembers the mode active before it and hands that mode back from
 * nextEvent. Entering builds the button and marks the FabManager as in one-shot. Resuming rebuilds
 * the button but shows it only in report mode.
 */
package io.bugtags.ui.fab.invoke;

import android.app.Service;

import io.bugtags.ui.fab.FabManager;

public class InvocationEventOneshot extends InvocationEvent {

    //prev event
    private InvocationEvent lastEvent;

    public InvocationEventOneshot(FabManager fabManager, Service service) {
        super(fabManager, service);
    }

    @Override
    public void onEnter(InvocationEvent lastEvent) {
        fabManager.ensureFabBuild();
        fabManager.setInOneshot(true);
        // Stored so nextEvent can return to it; until onEnter runs, nextEvent returns null.
        this.lastEvent = lastEvent;
    }

    @Override
    public void onExit() {
        fabManager.hide();
    }

    @Override
    public void onResume() {
        fabManager.ensureFabRebuild();
        if (fabManager.inReportMode()) {
            fabManager.show();
        }
    }

    @Override
    public void onPause() {
        fabManager.hide();
    }

    @Override
    public void onReset() {
        fabManager.reset();
    }

    @Override
    public InvocationEvent nextEvent() {
        return lastEvent;
    }

    @Override
    public void onLock() {
        fabManager.lock();
    }
    
    @Override
    public void onUnlock() {
        fabManager.unLock();
    }

}
