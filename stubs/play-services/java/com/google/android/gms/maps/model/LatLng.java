// Stand-in for Google Play services' maps LatLng: a latitude/longitude pair in degrees.
package com.google.android.gms.maps.model;

/**
 * A point in degrees. As in the real class, latitude is clamped to [-90, 90] and longitude is
 * wrapped into [-180, 180).
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    /**
     * @return e.g. "lat/lng: (38.5,-121.7)", as the real class writes it
     */
    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
