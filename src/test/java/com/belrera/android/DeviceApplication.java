package com.belrera.android;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * SequenceApplication on a device as Android runs it: the system keeps a sticky battery broadcast,
 * which SequenceApplication reads on start and Robolectric does not send; and each start is a new
 * process, so no screen of an earlier test still gets local broadcasts (Robolectric keeps the
 * support library's LocalBroadcastManager from test to test). Set in robolectric.properties.
 */
public class DeviceApplication extends SequenceApplication {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0)
				.putExtra(BatteryManager.EXTRA_LEVEL, 100)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		super.onCreate();
	}
}
