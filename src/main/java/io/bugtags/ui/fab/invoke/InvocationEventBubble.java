/*
 * A mode that keeps the floating button on screen. Entering builds it, resuming rebuilds and shows
 * it, and pausing or exiting hides it. Reset, lock and unlock pass straight to the FabManager.
 */
package io.bugtags.ui.fab.invoke;

import android.app.Service;

import io.bugtags.ui.fab.FabManager;

public class InvocationEventBubble extends InvocationEvent {

    public InvocationEventBubble(FabManager fabManager, Service service) {
        super(fabManager, service);
    }

    @Override
    public void onEnter(InvocationEvent lastEvent) {
        fabManager.ensureFabBuild();
    }

    @Override
    public void onExit() {
        fabManager.hide();
    }

    @Override
    public void onResume() {
        fabManager.ensureFabRebuild();
        fabManager.show();
    }

    @Override
    public void onPause() {
        fabManager.hide();
    }

    @Override
    public void onReset() {
        fabManager.reset();
    }

    /**
     * Returns itself, so this mode stays in place once entered.
     */
    @Override
    public InvocationEvent nextEvent() {
        return this;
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
