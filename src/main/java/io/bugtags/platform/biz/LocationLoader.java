/*
 * Fetches a coarse, low-power location and hands it to a LocationUpdateListener. updateLocation
 * first reports the last known fix of the best enabled provider, if there is one, then asks for a
 * single fresh update. The fresh fix is reported too, so a caller can get two callbacks from one
 * call. Each call cancels the listener left by the previous call before it registers a new one.
 */
package io.bugtags.platform.biz;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import io.bugtags.boost.KLog;
import io.bugtags.platform.PlatformConfiguration;

public class LocationLoader {

    LocationUpdateListener locationUpdateListener;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private PlatformConfiguration platformConfiguration;

    public LocationLoader(PlatformConfiguration platformConfiguration, LocationUpdateListener locationUpdateListener) {
        this.platformConfiguration = platformConfiguration;
        this.locationUpdateListener = locationUpdateListener;
    }

    public void updateLocation() {
        // Any exception, for example when location permission is missing or no provider is
        // enabled, ends the call without a callback.
        try {
            // locationManager is null only before the first call; removing the old listener stops
            // repeated calls from stacking pending updates.
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }

            locationManager = (LocationManager) platformConfiguration.getContext().getSystemService(Context.LOCATION_SERVICE);

            locationListener = new LocationListener() {

                public void onLocationChanged(Location location) {
                    if (location != null && locationUpdateListener != null) {
                        locationUpdateListener.onLocationUpdate(location);
                    }
                    KLog.i(location);
                    // The listener unregisters itself after the first callback, including one with
                    // a null location.
                    locationManager.removeUpdates(locationListener);
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    KLog.i(provider);
                }

                public void onProviderEnabled(String provider) {
                    KLog.i(provider);
                }

                public void onProviderDisabled(String provider) {
                    KLog.i(provider);
                }
            };

            String provider = getProviderName(platformConfiguration.getContext());
            KLog.i("provider:", provider);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && locationUpdateListener != null) {
                locationUpdateListener.onLocationUpdate(location);
            }
            // A null Looper delivers the callback on the calling thread's looper, so this must run
            // on a thread that has one.
            locationManager.requestSingleUpdate(provider, locationListener, null);

        } catch (Exception e) {
        }
    }

    /**
     * Picks among enabled providers only, preferring low power and coarse accuracy and allowing
     * cost; the result may be null when no provider is enabled.
     */
    private String getProviderName(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        return locationManager.getBestProvider(criteria, true);
    }

    public interface LocationUpdateListener {
        void onLocationUpdate(Location location);
    }
}
