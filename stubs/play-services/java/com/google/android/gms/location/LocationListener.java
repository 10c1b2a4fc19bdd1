// Stand-in for Google Play services' location LocationListener: receives fused location updates.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the locations asked for with
 * {@link FusedLocationProviderApi#requestLocationUpdates}.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
