// Stand-in for Google Play services' maps CameraUpdateFactory: makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Makes {@link CameraUpdate}s.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng + ", zoom " + zoom);
    }

    /**
     * Targets the middle of the bounds, fitted into a view of width x height pixels less padding.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraUpdate(center + ", fitting " + bounds.southwest + " to " + bounds.northeast
                + " into " + width + "x" + height + " px, padding " + padding);
    }
}
