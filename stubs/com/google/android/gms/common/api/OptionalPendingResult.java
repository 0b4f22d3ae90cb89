package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' OptionalPendingResult: a PendingResult whose result may be
 * read at once.
 */
public class OptionalPendingResult<R> extends PendingResult<R> {

	public OptionalPendingResult(R result) {
		super(result);
	}

	public boolean isDone() {
		return true;
	}

	public R get() {
		return result;
	}

	public R await() {
		return result;
	}
}
