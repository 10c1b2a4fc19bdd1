// Stand-in for Google Play services' FusedLocationProviderApi: last location and location updates for a client.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location access through a connected {@link GoogleApiClient}; see {@link LocationServices#FusedLocationApi}.
 */
public interface FusedLocationProviderApi {

    /**
     * @return the newest known location, or null if there is none
     */
    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
