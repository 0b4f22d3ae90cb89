package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' Status: the result of a finished call.
 */
public final class Status {
}
