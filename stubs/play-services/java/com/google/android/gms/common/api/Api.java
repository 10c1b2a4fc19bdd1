// Stand-in for Google Play services' Api: a token naming an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

/**
 * An API that a {@link GoogleApiClient.Builder} can add. It carries nothing: every API of the
 * stand-in works without being added.
 */
public final class Api {
}
