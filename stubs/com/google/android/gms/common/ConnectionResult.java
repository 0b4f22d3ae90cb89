package com.google.android.gms.common;

/**
 * STAND-IN for Google Play services' ConnectionResult: the outcome of connecting a client.
 */
public final class ConnectionResult {
	private final boolean success;

	public ConnectionResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
