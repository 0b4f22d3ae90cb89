package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' Api: an API a GoogleApiClient is built with, typed by its
 * options.
 */
public final class Api<O> {
}
