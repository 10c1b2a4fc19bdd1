// Stand-in for Google Play services' maps MarkerOptions: the position, title and icon of a marker to add.
package com.google.android.gms.maps.model;

/**
 * Describes a marker for {@code GoogleMap.addMarker}; the marker copies the values when added.
 */
public final class MarkerOptions {

    LatLng mPosition;
    String mTitle;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
