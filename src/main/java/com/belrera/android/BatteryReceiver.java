/*
 * Pauses the community refresh alarm when the system reports low battery, and restores it with the
 * same arguments used at login once the battery is okay again. Other actions are ignored.
 */
package com.belrera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BatteryReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String TAG = "BatteryReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
			SequenceApplication.getInstance().sleepUpdateAlarm(context, context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM");
		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
			SequenceApplication.getInstance().resetUpdateAlarm(context, true, context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM", "liveIntervalList", false);
		}                

	}
}
