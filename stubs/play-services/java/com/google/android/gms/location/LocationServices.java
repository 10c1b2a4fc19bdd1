// Stand-in for Google Play services' LocationServices: the fused location API, handed on to the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the location APIs.
 */
public final class LocationServices {

    public static final Api API = new Api();

    /**
     * Reads the platform's {@link LocationManager} of the client's context, over all enabled
     * providers. Without location permission (a SecurityException) there is no location.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new PlatformLocationApi();

    private LocationServices() {
    }

    private static final class PlatformLocationApi implements FusedLocationProviderApi {

        /**
         * The platform listener registered for each of the app's listeners.
         */
        private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<>();

        private static LocationManager getLocationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = getLocationManager(client);
            Location newest = null;
            try {
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                        newest = location;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            return newest;
        }

        /**
         * Registers, on the main looper, one platform listener on every enabled provider that hands
         * each fix on to the app's listener. A listener asked for again replaces its old request.
         * The client must be connected, or this throws IllegalStateException.
         */
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("The client is not connected.");
            }
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            mForwarders.put(listener, forwarder);
            LocationManager manager = getLocationManager(client);
            try {
                for (String provider : manager.getProviders(true)) {
                    manager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                // No permission, no updates.
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = mForwarders.remove(listener);
            if (forwarder != null) {
                getLocationManager(client).removeUpdates(forwarder);
            }
        }
    }
}
