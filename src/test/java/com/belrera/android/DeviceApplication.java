package com.belrera.android;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * SequenceApplication on a device as Android runs it: the system keeps a sticky battery broadcast,
 * which SequenceApplication reads on start and Robolectric does not send. Set in
 * robolectric.properties.
 */
public class DeviceApplication extends SequenceApplication {

	@Override
	public void onCreate() {
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0)
				.putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		super.onCreate();
	}
}
