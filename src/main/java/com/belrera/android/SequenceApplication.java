/*
 * Application-wide singleton that sets up shared resources at process start. These are the game
 * tones, a partial wake lock, two notification channels, a lazily built thread pool and image
 * cache, and a list of low-memory listeners. onCreate also registers screen and battery receivers,
 * schedules the community sync through resetUpdateAlarm, and starts two post-service requests
 * below API 26. Scheduling runs from resetUpdateAlarm through a battery check to setAlarm,
 * directly or via sleepUpdateAlarm. setAlarm then uses PeriodicSyncManager on API 26 and later, or
 * a repeating AlarmManager broadcast below that, and only for a logged-in user. Preference changes
 * reach onSharedPreferenceChanged, which reschedules or cancels that sync.
 */
package com.belrera.android;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.belrera.android.library.UserFunctions;

import greendroid.image.ImageCache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class SequenceApplication extends Application
  implements SharedPreferences.OnSharedPreferenceChangeListener
{	
	public static final String TAG = SequenceApplication.class.getSimpleName();
		/**
		 * The sync action keys are the values placed in the "proposed_messages" extra of the
		 * post-service intents.
		 */
		protected static final int COMMUNITY_JOB_ID = 10, TOPTEN_JOB_ID = 20, CHAT_JOB_ID = 30;
	protected static final String COMMUNITY_SYNC_ACTION = "CommunityUpdateWithProfile",
	TOPTEN_SYNC_ACTION = "TopTenUpdateWithPhoto", CHAT_SYNC_ACTION = "ChatUpdate";
	private static SequenceApplication singleton;
	/**
	 * These are action suffixes. The community alarm action is formed by prefixing
	 * getPackageName() to ACTION_REFRESH_COMMUNITY_ALARM.
	 */
	public static final String GAME_UPDATE = ".GAME_UPDATE";
	public static final String HAND_UPDATE = ".HAND_UPDATE";
	public static final String DATABASE_UPDATE_INTENT = ".DATABASE_UPDATE";
	public static final String COMMUNITY_UPDATE_INTENT = ".COMMUNITY_UPDATE";
	public static final String PROGRESS_UPDATE_INTENT = ".PROGRESS_UPDATE";
	public static final String SEND_COMPLETE_INTENT = ".SEND_COMPLETE";
	public static final String STORAGE_ALERT_INTENT = ".STORAGE_ALERT";
	public static final String NEW_CHAT_INTENT = ".NEW_CHAT";
	public static final String ADMIN_RESULT_INTENT = ".ADMIN_RESULT_UPDATE";
	public static final String USER_SEARCH_RESULT = ".USER_SEARCH_RESULT";
	public static final String ZERO_GAMES_INTENT = ".ZERO_GAMES";
	public static final String ACTION_REFRESH_COMMUNITY_ALARM = ".ACTION_REFRESH_COMMUNITY_ALARM";
	public static final String ACTION_REFRESH_GAME_ALARM = ".ACTION_REFRESH_GAME_ALARM";
	public static final String ACTION_LOGOUT = ".ACTION_LOGOUT";
	/**
	 * Intervals are in milliseconds, so INTERVAL_10 is 10000 ms. A value of 0 makes setAlarm
	 * cancel the schedule instead of setting it.
	 */
	public static final long INTERVAL_NEVER = 0;
	public static final long INTERVAL_10 = 1000*10;
	public static final long INTERVAL_30 = 1000*30;
	public boolean updateInProgress = false, playingComputer = false, gameUpdateOn = false;
	private final static int CORE_POOL_SIZE = 5;
	/**
	 * These are resolved by name from string resources in onCreate. All four lookups share one try
	 * block, so the first failing name leaves that class and any later ones null.
	 */
	public static Class<?> computerGameClass;
	public static Class<?> postServiceClass;
	public static Class<?> syncClass;
	public static Class<?> gameBoardClass;
	private ExecutorService mExecutorService;
	private ImageCache mImageCache;
	/**
	 * Weak references mean registering a listener does not keep it alive. Cleared entries are
	 * pruned in onLowMemory and unregisterOnLowMemoryListener.
	 */
	private ArrayList<WeakReference<OnLowMemoryListener>> mLowMemoryListeners;
	public static final String VERSION_KEY = "PREFS_VERSION_KEY";
	public static final int NO_TEAM = 0, GREEN_TEAM = 2, BLUE_TEAM = 1, RED_TEAM = 3;
	public static NotificationChannel notificationChannel;
	public static String notificationChannelId;
	public static NotificationChannel silentNotificationChannel;
	public static String silentNotificationChannelId;

	private SharedPreferences prefs;
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private SoundPool soundPool;
	/**
	 * Each holds a sound id returned by SoundPool.load in onCreate and is meant to be passed to
	 * playSound.
	 */
	public int placeChipTone, removeChipTone, wildTone, newMoveTone, newHandTone,
    sequenceTone, gameOverTone;
	ConnectivityManager connectivity;
	NetworkInfo activeNetwork;
	BatteryManager batteryManager;
	Intent battery;
	String conService;

	public boolean isUpdateInProgress()
	{
		return updateInProgress;
	}

	public boolean isGameUpdateOn() {
		return gameUpdateOn;
	}

	public void setUpdateInProgress(boolean inProgress) {
		updateInProgress = inProgress;
	}

	public boolean isPlayingComputer() {
		return playingComputer;
	}

	public void setPlayingComputer(boolean playingComputer) {
		this.playingComputer = playingComputer;
	}


	/**
	 * Returns null until onCreate has stored the instance.
	 */
	public static SequenceApplication getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
		notificationChannelId = getString(R.string.NOTIFICATION_CHANNEL_ID);
		silentNotificationChannelId = getString(R.string.SILENT_NOTIFICATION_CHANNEL_ID);
		// Notification channels exist only from API 26, so they are created only there.
		if(Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel(notificationChannel, notificationChannelId, getString(R.string.NOTIFICATION_CHANNEL_NAME), getString(R.string.NOTIFICATION_CHANNEL_DESC));
			createSilentNotificationChannel(silentNotificationChannel, silentNotificationChannelId, getString(R.string.SILENT_NOTIFICATION_CHANNEL_NAME), getString(R.string.SILENT_NOTIFICATION_CHANNEL_DESC));
		}
		mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
		try {
			computerGameClass = Class.forName(getString(R.string.computerGameClassPath));
			postServiceClass = Class.forName(getString(R.string.postServiceClassPath));
			gameBoardClass = Class.forName(getString(R.string.gameBoardClassPath));
			syncClass = Class.forName(getString(R.string.syncServiceClassPath));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);		
	    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
	    soundPool = buildSoundPool();
	    newMoveTone = soundPool.load(this, R.raw.camera_focus, 1);
	    newHandTone = soundPool.load(this, R.raw.camera_click, 1);
	    placeChipTone = soundPool.load(this, R.raw.keypressreturn, 1);
	    removeChipTone = soundPool.load(this, R.raw.pixiedust, 1);
	    wildTone = soundPool.load(this, R.raw.tada, 1);
	    sequenceTone = soundPool.load(this, R.raw.tinkerbell, 1);
	    // With readAgain false, the XML defaults are written only if they have not been applied
	    // before, so later reads find stored values.
	    PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
	    prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    prefs.registerOnSharedPreferenceChangeListener(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		BroadcastReceiver screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
		batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		BroadcastReceiver batteryReceiver = new BatteryReceiver();
		registerReceiver(batteryReceiver, batteryFilter);
		IntentFilter batteryStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the last sticky battery broadcast; resetUpdateAlarm reads it
		// again each time.
		battery = registerReceiver(null, batteryStatusFilter);

			// Cached here and kept current by the gameUpdatePreference branch of the listener.
			gameUpdateOn = prefs.getBoolean("gameUpdatePreference", false);
			if (prefs.getBoolean("syncPreference", true)) {
				// At startup the schedule is set with runNow true; later rescheduling from
				// preference changes passes false.
				resetUpdateAlarm(this, true,
								getPackageName() + ACTION_REFRESH_COMMUNITY_ALARM, "liveIntervalList", true);
			}
		int oldVersion = prefs.getInt(VERSION_KEY, -1);
		int newVersion = 0;
		try {
			// If the lookup fails, newVersion stays 0 and that 0 is what gets stored below.
			newVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			Intent communityServiceIntent = new Intent(this, postServiceClass);
			Object[] proposedKeys = {COMMUNITY_SYNC_ACTION};
			communityServiceIntent.putExtra("proposed_messages", (Serializable) proposedKeys);
			// The post service is started only below API 26, and any exception from startService
			// is discarded.
			if(Build.VERSION.SDK_INT < 26) {
				try {
					startService(communityServiceIntent);
				} catch (Exception e) {
				}
			}
			Intent topTenServiceIntent = new Intent(this, postServiceClass);
			Object[] topTenKeys = {TOPTEN_SYNC_ACTION};
			topTenServiceIntent.putExtra("proposed_messages", (Serializable) topTenKeys);
			if(Build.VERSION.SDK_INT < 26) {
				try {
					startService(topTenServiceIntent);
				} catch (Exception e) {
				}
			}
		// The current version code is written on every launch.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(VERSION_KEY, newVersion);
		editor.apply();
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		boolean isVibrator = vibrator.hasVibrator();
		// On a device without a vibrator the vibrate preference is forced off.
		if(!isVibrator) {
			editor = prefs.edit();
			editor.putBoolean("vibratePreference", false);
			editor.apply();
		}
	}
	/**
	 * tone is an id from SoundPool.load, and the two volumes are for the left and right channels.
	 * A loop of 0 plays once and -1 repeats, while rate scales playback speed, with 1 as normal.
	 */
	public void playSound(int tone, float volume1, float volume2, int priority, int loop, float rate) {
		soundPool.play(tone, volume1, volume2, priority, loop, rate);
	}
	/**
	 * Ignores changes from other preference files. An interval change reschedules without running
	 * now, unless sync is off. Turning sync off cancels the schedule.
	 */
	@Override
	public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
       String key) {
	 // Only the default preferences are handled. An interval change reschedules only while
	 // syncPreference, which defaults to true, is on.
	 if (sharedPreferences.equals(prefs)&&key.equals("gameUpdatePreference")){
		 gameUpdateOn = prefs.getBoolean("gameUpdatePreference", false);
	 }
	 else {
		if (sharedPreferences.equals(prefs)&&key.equals("liveIntervalList")&&prefs.getBoolean("syncPreference", true)) {
		 resetUpdateAlarm(this, true,
		                 getPackageName() + ACTION_REFRESH_COMMUNITY_ALARM, "liveIntervalList",
		                 false);
		}
	 }
	 // Turning sync on reschedules with runNow false, so the first run waits one interval.
	 if (sharedPreferences.equals(prefs)&&key.equals("syncPreference")) {
		 if (getPrefs().getBoolean("syncPreference", true)){
			resetUpdateAlarm(this, true,
			                getPackageName() + ACTION_REFRESH_COMMUNITY_ALARM, "liveIntervalList",
			                false);
		}else{
			cancelUpdateAlarm(this, getPackageName() + ACTION_REFRESH_COMMUNITY_ALARM);
		}
	 }
	}

	public PowerManager getPowerManager(){
		return powerManager;
	}
	public SharedPreferences getPrefs(){
		return prefs;
	}
	public PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}

	public void sleepUpdateAlarm(Context context, String ALARM_ACTION) {
			if(isConnected()){
					// Long.valueOf throws NumberFormatException on a non-numeric stored string.
					// Any non-zero interval becomes one day: "30000" becomes 86400000, and "-1"
					// also becomes 86400000. "0" stays 0, so setAlarm cancels.
					long interval = Long.valueOf(prefs.getString("liveIntervalList", getString(R.string.intervalDefaultString)));
					if(interval!=INTERVAL_NEVER){
						interval=24*60*60*1000;
					}
					setAlarm(context, interval, ALARM_ACTION, false);
			}
	}
	public void resetUpdateAlarm(Context context, boolean requireConnection, String ALARM_ACTION, String intervalKey, boolean runNow) {
			// isConnected always returns true, so requireConnection does not change the result.
			if(!requireConnection||isConnected()){
					resetUpdateAlarm (context, ALARM_ACTION, intervalKey, runNow);
			}
	}
	public boolean isConnected()
	{
		return true;
	}

	public void resetUpdateAlarm(Context context, String ALARM_ACTION, String intervalKey, boolean runNow) {
			// Both values come from the latest battery broadcast. EXTRA_PLUGGED is 0 when on
			// battery.
			battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int health = battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			int status = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			long interval = Long.valueOf(prefs.getString(intervalKey, getString(R.string.intervalDefaultString)));
			// Full interval when the battery is healthy, the device is plugged in, or updates are off
			if ((health == BatteryManager.BATTERY_HEALTH_GOOD)
							|| (status != 0)||(interval == INTERVAL_NEVER)) {
				// -1 maps to 30 minutes (1800000 ms). For example, with health OVERHEAT, the
				// device unplugged and an interval of 30000, the else branch runs and
				// sleepUpdateAlarm sets one day instead.
				if(interval==-1)interval=30*60*1000;
				setAlarm(context, interval, ALARM_ACTION, runNow);
			} else {
					sleepUpdateAlarm(context, ALARM_ACTION);
			}
	}
	/**
	 * If no user is logged in, nothing is scheduled or cancelled. runNow is passed on only in the
	 * API 26+ branch.
	 */
	public void setAlarm(Context context, long interval, String ALARM_ACTION, boolean runNow) {
			UserFunctions userFunctions = new UserFunctions();
			if (userFunctions.isUserLoggedIn(getApplicationContext()))
			{

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (interval == INTERVAL_NEVER) {
						cancelUpdateAlarm(context, ALARM_ACTION);
					} else {
						// Hands the interval, action and runNow to
						// PeriodicSyncManager.schedulePeriodicJobs.
						PeriodicSyncManager.schedulePeriodicJobs(this, interval, ALARM_ACTION, runNow);
					}
				}	else{
					alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent communitySyncBroadcastIntent = new Intent(ALARM_ACTION);
					// Each call rebuilds the PendingIntent for this action with request code 0,
					// and FLAG_CANCEL_CURRENT cancels any existing one first.
					pendingIntent = PendingIntent.getBroadcast(context, 0, communitySyncBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					if (interval == INTERVAL_NEVER) {
									alarmManager.cancel(pendingIntent);
					} else {
						// The first broadcast comes one interval from now on the elapsed-realtime
						// clock, which counts sleep and wakes the device. Inexact repeating lets
						// the system batch deliveries.
						long time = SystemClock.elapsedRealtime() + interval;
						alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, interval, pendingIntent);
					}
				}
		}
	}

	public void cancelUpdateAlarm(Context context, String ALARM_ACTION)
	{
			if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
					// On API 26 and later, cancellation goes through SyncJobSchedule.cancelJobs
					// with the action string.
					SyncJobSchedule.cancelJobs(context, ALARM_ACTION);
			}else{
					alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					Intent communityBroadcastIntent = new Intent(ALARM_ACTION);
					pendingIntent = PendingIntent.getBroadcast(context, 0, communityBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					try {
									alarmManager.cancel(pendingIntent);
					}
					catch (Exception e) {
									e.printStackTrace();
					}
			}
	}
	// Access thread pool
	public ExecutorService getExecutor() {
		// Created on first call as a fixed pool of five threads named by sThreadFactory.
		if (mExecutorService == null) {
			mExecutorService = Executors.newFixedThreadPool(CORE_POOL_SIZE, sThreadFactory);
		}
		return mExecutorService;
	}
	public ImageCache getImageCache() {
		if (mImageCache == null) {
			// Created on first call and then reused.
			mImageCache = new ImageCache(this);
		}
		return mImageCache;
	}
	public Class<?> getHomeActivityClass() {
		return null;
	}
	public Intent getMainApplicationIntent() {
		return null;
	}
	public void registerOnLowMemoryListener(OnLowMemoryListener onLowMemoryListener) {
		if (onLowMemoryListener != null) {
			mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(onLowMemoryListener));
		}
	}

	public void unregisterOnLowMemoryListener(OnLowMemoryListener onLowMemoryListener) {
		// Removes every entry for this listener along with any cleared references. The index
		// advances only when an entry is kept, because remove shifts later entries down. For
		// example, unregistering A from [A, cleared, B] removes index 0 twice and leaves [B].
		if (onLowMemoryListener != null) {
			int i = 0;
			while (i < mLowMemoryListeners.size()) {
				final OnLowMemoryListener listener = mLowMemoryListeners.get(i).get();
				if (listener == null || listener == onLowMemoryListener) {
					mLowMemoryListeners.remove(i);
				} else {
					i++;
				}
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Uses the same index loop: cleared references are dropped, and each live listener is
		// called once.
		int i = 0;
		while (i < mLowMemoryListeners.size()) {
			final OnLowMemoryListener listener = mLowMemoryListeners.get(i).get();
			if (listener == null) {
				mLowMemoryListeners.remove(i);
			} else {
				listener.onLowMemoryReceived();
				i++;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool buildSoundPool() {
		SoundPool pool;
		// From API 21 the builder allows up to 25 streams tagged as game sonification. Older
		// devices get 2 streams on the music stream with srcQuality 0.
		if (Build.VERSION.SDK_INT >= 21 ) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_GAME)
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.build();
			pool = new SoundPool.Builder()
							.setMaxStreams(25)
							.setAudioAttributes(audioAttributes)
							.build();
		} else {
			pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}

		return pool;
	}
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(NotificationChannel notificationChannel, String channelId, String name, String description) {
		if(Build.VERSION.SDK_INT >= 26) {
			// Default importance with a blue light and vibration. Creating a channel whose id
			// already exists leaves its importance and user settings as they are.
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.setLightColor(Color.BLUE);
			channel.enableVibration(true);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	@TargetApi(Build.VERSION_CODES.O)
	private void createSilentNotificationChannel(NotificationChannel notificationChannel, String silentChannelId, String name, String description) {
		if(Build.VERSION.SDK_INT >= 26) {
			// Low importance with lights and vibration off, for notifications meant to arrive
			// quietly.
			NotificationChannel channel = new NotificationChannel(silentChannelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setDescription(description);
			channel.enableLights(false);
			channel.enableVibration(false);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

public interface OnLowMemoryListener {
		public void onLowMemoryReceived();
	}

	/**
	 * Thread numbers start at 1, and the atomic counter keeps names distinct when threads are
	 * created concurrently.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);
		public Thread newThread(Runnable r) {
			return new Thread(r, "GreenDroid thread #" + mCount.getAndIncrement());
		}
	};
}
