/*
 * On each alarm broadcast, starts the post service twice, first with a CommunityUpdateWithProfile
 * request and then with a TopTenUpdateWithPhoto request. This happens only when the sync
 * preference is on or the screen is on, and the preference counts as on when it was never set. A
 * wake lock is acquired before each start and is released here only if that start throws.
 */
package com.belrera.android;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.io.Serializable;

public class CommunityAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "CommunityAlarmReceiver";
	private static final int MOVE_NOTIFICATION_ID = 1;
	Intent postIntent;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        postIntent = new Intent(context, SequenceApplication.postServiceClass);

        Object[] proposedMessages = {"CommunityUpdateWithProfile"};
        // The request list goes in as an Object array under proposed_messages; arrays are
        // Serializable, and the cast selects the Serializable overload of putExtra.
        postIntent.putExtra("proposed_messages", (Serializable) proposedMessages);

        boolean isSyncOn = SequenceApplication.getInstance().getPrefs().getBoolean("syncPreference",true);
        boolean isScreenOn = isScreenOn();
        if (isSyncOn || isScreenOn) {
            SequenceApplication.getInstance().getWakeLock().acquire();
            try {
                context.startService(postIntent);
            }
            catch (Exception e) {
                SequenceApplication.getInstance().getWakeLock().release();
            }
            // check for photos
            postIntent = new Intent(context, SequenceApplication.postServiceClass);
            SequenceApplication.getInstance().getWakeLock().acquire();
            Object[] proposedPhotoMessages = {"TopTenUpdateWithPhoto"};
            postIntent.putExtra("proposed_messages", (Serializable) proposedPhotoMessages);
            try {
                context.startService(postIntent);
            }
            catch (Exception e) {
                SequenceApplication.getInstance().getWakeLock().release();
            }
        }
    }

    @TargetApi(20)
    private boolean isScreenOn() {
        boolean result;
        PowerManager pm = SequenceApplication.getInstance().getPowerManager();
        // API 20 and later use isInteractive; older releases use isScreenOn, which the inner check
        // always allows on that branch.
        if (Build.VERSION.SDK_INT >= 20) {
            result = pm.isInteractive();
        } else {
            result = false;
            if (Build.VERSION.SDK_INT < 20) {
                result = pm.isScreenOn();
            }
        }
        return result;
    }

}
