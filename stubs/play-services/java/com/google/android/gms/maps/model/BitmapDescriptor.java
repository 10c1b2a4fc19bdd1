// Stand-in for Google Play services' maps BitmapDescriptor: names a marker icon.
package com.google.android.gms.maps.model;

/**
 * A marker icon, made by {@link BitmapDescriptorFactory}. The plain map keeps it but draws no icons.
 */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
