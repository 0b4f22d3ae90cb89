package com.belrera.android;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * SequenceApplication as a device runs it: the sticky battery broadcast that it reads on start is
 * sent, and no screen of an earlier test still gets local broadcasts (Robolectric keeps the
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
