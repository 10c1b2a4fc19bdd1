// Stand-in for Google Play services' maps BitmapDescriptorFactory: makes marker icons.
package com.google.android.gms.maps.model;

/**
 * Makes {@link BitmapDescriptor}s.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    /**
     * @param resourceId a drawable resource
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
