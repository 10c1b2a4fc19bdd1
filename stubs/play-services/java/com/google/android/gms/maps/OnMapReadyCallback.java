// Stand-in for Google Play services' maps OnMapReadyCallback: receives the map of a SupportMapFragment.
package com.google.android.gms.maps;

/**
 * Receives the map asked for with {@link SupportMapFragment#getMapAsync}.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
