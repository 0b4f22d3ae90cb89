/*
 * Rebuilds the community refresh alarm with the same arguments used after login and when the
 * battery recovers, whatever broadcast arrives; each receipt stores the application singleton in a
 * field first.
 */
package com.belrera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//defines a broadcast receiver that resets the community refresh alarm
public class BootReceiver extends BroadcastReceiver {

	private SequenceApplication sequence;

	private static final String TAG = "BootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		
		sequence = SequenceApplication.getInstance();
		sequence.resetUpdateAlarm(context, true, context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM", "liveIntervalList", false);
		
	}

}
