/*
 * Builds a settings screen from two preference XML resources and keeps some rows in step with the
 * stored values. While the fragment is resumed it listens for preference changes: toggling the
 * vibrate switch gives a short buzz, and changing the sync switch re-runs setPreferenceVisibility.
 * That method enables the live interval list only while sync is on and enables the vibrate row
 * only when the device has a vibrator. On API 26 and later it also takes the vibrate and sound
 * rows out of the sync category.
 */
package com.belrera.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;

public class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "PrefsFragment";
	/**
	 * Set in onCreate, so the listener and setPreferenceVisibility need onCreate to have run
	 * first.
	 */
	private Vibrator vibrator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferences();
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// Registered in onResume and removed in onPause, so changes are handled only while the
		// screen is in the foreground.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// Runs on every resume, so the rows match values that changed while the screen was hidden.
		setPreferenceVisibility(prefs);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any exception from either branch is caught and discarded, so an error never leaves the
		// listener.
		try {
			if ("vibratePreference".equals(key)) {
				// Buzzes for 250 ms on every change of the switch, whether it was turned on or
				// off.
				vibrator.vibrate(250);
			} else if ("syncPreference".equals(key)) {
				setPreferenceVisibility(sharedPreferences);
			}
		}
		catch (Exception e) {}
	}

	protected void addPreferences() {
		// The rows from custom_prefs are added first, so they appear above those from prefs.
		addPreferencesFromResource(R.xml.custom_prefs);
		addPreferencesFromResource(R.xml.prefs);
	}

	/**
	 * Each key must exist with the cast type (vibrate and sound only until API 26 removes them). Sync defaults to on here, as in the application
	 * listener. From API 26 the vibrate and sound rows are always removed from syncCategory.
	 */
	public void setPreferenceVisibility(SharedPreferences sharedPreferences) {
		boolean isVibrator = vibrator.hasVibrator();
		PreferenceCategory syncCategory = (PreferenceCategory) this.findPreference("syncCategory");
		ListPreference liveListPref = (ListPreference) this.findPreference("liveIntervalList");
		SwitchPreference vibrateSwitchPref = (SwitchPreference) this.findPreference("vibratePreference");
		RingtonePreference soundPref = (RingtonePreference) this.findPreference("notificationSoundPreference");
		// The interval list is enabled exactly when sync is on. For example, turning sync off
		// disables the list but keeps its stored value.
		if (sharedPreferences.getBoolean("syncPreference", true)) {
			liveListPref.setEnabled(true);
		} else {
			liveListPref.setEnabled(false);
		}
		// From API 26 an earlier call (the first onResume) has already removed these rows.
		if (vibrateSwitchPref == null) {
			return;
		}
		if (isVibrator) {
			vibrateSwitchPref.setEnabled(true);
		} else {
			vibrateSwitchPref.setEnabled(false);
		}
		if(Build.VERSION.SDK_INT >= 26) {
			syncCategory.removePreference(vibrateSwitchPref);
			vibrateSwitchPref.setEnabled(false);
			vibrateSwitchPref.setShouldDisableView(true);
			syncCategory.removePreference(vibrateSwitchPref);
			soundPref.setEnabled(false);
			soundPref.setShouldDisableView(true);
			syncCategory.removePreference(soundPref);
		}
	}
}
