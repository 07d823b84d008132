/*
 * A mode that listens for device shakes through the seismic ShakeDetector, using the service's
 * sensor manager. Resuming rebuilds the button, starts the detector and shows the button only in
 * report mode. Pausing stops the detector and hides the button. A heard shake only sets the
 * FabManager's shake flag.
 */
package io.bugtags.ui.fab.invoke;

import android.app.Service;
import android.content.Context;
import android.hardware.SensorManager;

import com.squareup.seismic.ShakeDetector;
import io.bugtags.ui.fab.FabManager;

public class InvocationEventShake extends InvocationEvent implements ShakeDetector.Listener  {
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;

    public InvocationEventShake(FabManager fabManager, Service service) {
        super(fabManager, service);

        sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(this);
    }

    @Override
    public void onEnter(InvocationEvent lastEvent) {
        fabManager.ensureFabBuild();
    }

    @Override
    public void onExit() {
        // Exit only stops listening; unlike pause, it leaves the button's visibility alone.
        shakeDetector.stop();
    }

    @Override
    public void onResume() {
        fabManager.ensureFabRebuild();
        // Any exception from starting the detector is only printed, so the button can still be
        // shown below.
        try {
            shakeDetector.start(sensorManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fabManager.inReportMode()) {
            fabManager.show();
        }
    }

    @Override
    public void onPause() {
        try {
            shakeDetector.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fabManager.hide();
    }

    @Override
    public void onReset() {
        fabManager.reset();
    }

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

    @Override
    public void hearShake() {
        fabManager.setInShake(true);
    }
}
