/*
 * Schedules two repeating sync jobs through SyncJobSchedule, community with profile and top ten
 * with photo, using the same interval, sync class and runNow flag. It acts only when the action is
 * the package's ACTION_REFRESH_COMMUNITY_ALARM; any other action schedules nothing.
 */
package com.belrera.android;

import android.content.Context;

/**
 * PeriodicSyncManager
 *   schedules the periodic community and top ten sync jobs.
 *
 */

public class PeriodicSyncManager {

        private static final String TAG = "PeriodicSyncManager";

        public static void schedulePeriodicJobs(Context context, long interval, String ALARM_ACTION,
                                            boolean runNow) {
        if (ALARM_ACTION.equals(context.getPackageName() + ".ACTION_REFRESH_COMMUNITY_ALARM")) {
            SyncJobSchedule.scheduleJob(context, SequenceApplication.COMMUNITY_JOB_ID, "CommunityUpdateWithProfile",
                    SequenceApplication.syncClass, true, runNow, interval);
            SyncJobSchedule.scheduleJob(context, SequenceApplication.TOPTEN_JOB_ID, "TopTenUpdateWithPhoto",
                    SequenceApplication.syncClass, true, runNow, interval);
        }
    }
}
