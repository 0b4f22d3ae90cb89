package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' ResultCallback: receives a finished call's result.
 */
public interface ResultCallback<R> {
	void onResult(R result);
}
