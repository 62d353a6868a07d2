/*
 * Wraps the system LocationManager for the GPS and network providers. getCurrentLocation reads a
 * last known fix. startSearching registers this object for live updates, which onLocationChanged
 * forwards to every added listener until stopSearching is called. Listeners can only be added, not
 * removed.
 */
package com.prisalor.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the device's location and hands its changes to the added listeners while searching.
 */
public class LocationFinder implements LocationListener {

    /**
     * GPS comes first in both lookups.
     */
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager mLocationManager;
    private final List<LocationListener> mListeners = new ArrayList<LocationListener>();

    public LocationFinder(final Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getCurrentLocation() {
        for (String provider : PROVIDERS) {
            // The GPS fix is returned whenever one exists, even if the network fix is newer; null
            // when neither provider has one.
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }

        return null;
    }

    public void addLocationListener(final LocationListener listener) {
        mListeners.add(listener);
    }

    public void startSearching() {
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                // A minimum time and distance of 0 ask for every update; a provider that is
                // disabled now is skipped and is not watched if it is enabled later.
                mLocationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    public void stopSearching() {
        // One call unregisters this object from every provider it was registered with.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationListener listener : mListeners) {
            listener.onLocationChanged(location);
        }
    }
}
