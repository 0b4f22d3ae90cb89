package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' Status: whether a call succeeded.
 */
public final class Status {
	private final boolean success;

	public Status(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
