package com.belrera.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	@SuppressWarnings("unused")
	private static final String TAG = "ScreenReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Screen off slows the community refresh alarm, as low battery does. Screen on resets it
		// with the same arguments used after login and boot.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			SequenceApplication.getInstance().sleepUpdateAlarm(context, context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM");
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			SequenceApplication.getInstance().resetUpdateAlarm(context, true, context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM", "liveIntervalList", false);
		}
	}
}
