package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' PendingResult: the result of a call, handed to the
 * callback as soon as it is set.
 */
public class PendingResult<R> {
	protected final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(result);
	}
}
