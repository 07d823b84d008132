/*
 * Android service that hands its lifecycle, configuration changes and start commands to a
 * ServiceDelegate created in onCreate.
 */
package io.bugtags.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class UiService extends Service {

    protected ServiceDelegate serviceDelegate;

    @Override public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is driven only by startService commands.
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        serviceDelegate = new ServiceDelegate(this);
        serviceDelegate.onCreate();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        serviceDelegate.onConfigurationChanged(newConfig);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        serviceDelegate.onStartCommand(intent, flags, startId);
        // If the process is killed, the system does not recreate the service until a new command
        // is sent.
        return Service.START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        serviceDelegate.onDestroy();
    }
}
