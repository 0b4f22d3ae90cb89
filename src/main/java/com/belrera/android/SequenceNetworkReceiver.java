/*
 * Broadcast receiver that, on each delivery, stores the application singleton in a field and reads
 * the intent's no-connectivity extra, defaulting to false.
 */
package com.belrera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class SequenceNetworkReceiver extends BroadcastReceiver {
	private static final String TAG = "SequenceNetworkReceiver";
	private SequenceApplication sequence;

	@Override
	public void onReceive(Context context, Intent intent) {
		sequence = SequenceApplication.getInstance();
		intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}

}
