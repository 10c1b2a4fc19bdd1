// Stand-in for Google Play services' LocationRequest: the default request, updates from every enabled provider.
package com.google.android.gms.location;

/**
 * Asks for location updates. The stand-in has only the default request: every fix of every
 * enabled provider.
 */
public final class LocationRequest {
}
