// Stand-in for Google Play services' maps Marker: a marker on a GoogleMap, with an id, a position and a title.
package com.google.android.gms.maps.model;

/**
 * A marker added to a map. It is made by {@code GoogleMap.addMarker}, which passes the map's own
 * actions for remove() and showInfoWindow().
 */
public final class Marker {

    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private final Runnable mRemove;
    private final Runnable mShowInfoWindow;

    /**
     * Called by the map only. Copies the position and title of the options.
     */
    public Marker(String id, MarkerOptions options, Runnable remove, Runnable showInfoWindow) {
        mId = id;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mRemove = remove;
        mShowInfoWindow = showInfoWindow;
    }

    /**
     * @return an id unique on its map, e.g. "m0"
     */
    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public void remove() {
        mRemove.run();
    }

    public void showInfoWindow() {
        mShowInfoWindow.run();
    }
}
