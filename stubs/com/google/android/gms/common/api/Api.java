package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' Api: names an API a GoogleApiClient is built with, and the
 * type of its options.
 */
public final class Api<O> {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
