// Stand-in for Google Play services' maps UiSettings: the map's control settings.
package com.google.android.gms.maps;

/**
 * Settings of a map's controls. The plain map has no controls, so they are only kept.
 */
public final class UiSettings {

    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }
}
