// Stand-in for Google Play services' maps CameraUpdate: where to move a map's camera.
package com.google.android.gms.maps;

/**
 * A camera move, made by {@link CameraUpdateFactory}. The plain map shows its description.
 */
public final class CameraUpdate {

    /**
     * The camera target and how the camera frames it, e.g. "lat/lng: (38.5,-121.7), zoom 15.0".
     */
    final String mDescription;

    CameraUpdate(String description) {
        mDescription = description;
    }
}
