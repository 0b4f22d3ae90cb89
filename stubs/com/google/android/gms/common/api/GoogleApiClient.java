package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * STAND-IN for Google Play services' GoogleApiClient: holds the context and the options of the
 * one API added (sign-in); the stand-in APIs read them. There is no service to connect to, so
 * connecting succeeds at once.
 */
public class GoogleApiClient {
	private final Context context;
	private final Object options;

	private GoogleApiClient(Context context, Object options) {
		this.context = context;
		this.options = options;
	}

	public Context getContext() {
		return context;
	}

	public Object getOptions() {
		return options;
	}

	public ConnectionResult blockingConnect() {
		return new ConnectionResult(true);
	}

	public void disconnect() {
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private Object options;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder enableAutoManage(android.support.v4.app.FragmentActivity activity, OnConnectionFailedListener listener) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			this.options = options;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, options);
		}
	}
}
