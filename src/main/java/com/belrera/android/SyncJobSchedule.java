/*
 * Schedules and cancels JobScheduler jobs that run a sync service class, passing an action name in
 * the job extras under "sync_action". scheduleJob stores the scheduler, the target component and
 * the built JobInfo in static fields, and createNewJob reads serviceComponent from those fields.
 * cancelJobs only acts on the community refresh action.
 */
package com.belrera.android;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

public class SyncJobSchedule {
    private static final String TAG = "SyncJobSchedule";

    protected static JobScheduler mJobScheduler;
    protected static ComponentName serviceComponent;
    protected static JobInfo mJobInfo;
    protected static boolean jobExists = false;


    @TargetApi(Build.VERSION_CODES.O)
    public static void scheduleJob(Context context, int jobId, String syncAction, Class syncClass, boolean isPeriodic, boolean isFirstTime, long delayInMillis)
    {
        mJobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);

        serviceComponent = new ComponentName(context, syncClass);
        // createNewJob builds the job from the static serviceComponent, so that field must be
        // assigned on the line before.
        mJobInfo = createNewJob(context,jobId,syncAction,isPeriodic,isFirstTime,delayInMillis);
        mJobScheduler.schedule(mJobInfo);
    }


    public static void cancelJobs(Context context, String ALARM_ACTION)
    {
        mJobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);

        // stop community poll update
        if (ALARM_ACTION.equals(context.getPackageName()+".ACTION_REFRESH_COMMUNITY_ALARM")) {
            // Both the community and top-ten jobs are cancelled together; any ALARM_ACTION other
            // than package name plus ".ACTION_REFRESH_COMMUNITY_ALARM" cancels nothing.
            mJobScheduler.cancel(SequenceApplication.COMMUNITY_JOB_ID);
            mJobScheduler.cancel(SequenceApplication.TOPTEN_JOB_ID);
        }
    }

    private static JobInfo createNewJob(Context context, int jobId, String syncAction, boolean isPeriodic, boolean isFirstTime, long delayInMillis)
    {
        PersistableBundle jobExtras = new PersistableBundle();
        jobExtras.putString("sync_action",syncAction);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceComponent);
        builder.setExtras(jobExtras);

        // Every job needs some network connection and a battery that is not low before it runs.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        builder.setRequiresBatteryNotLow(true);

        // A non-periodic job gets no timing constraint here, so delayInMillis is ignored when
        // isPeriodic is false.
        if (isPeriodic) {
            if (isFirstTime == true) {
                builder.setPeriodic(delayInMillis);
            } else {
                // With a flex of 300000 ms, the job may run at any point in the last five minutes
                // of each interval, and it survives reboots; the first-time branch uses the
                // default flex and is not persisted.
                builder.setPeriodic(delayInMillis,300000);
                builder.setPersisted(true);
            }
        }
        return builder.build();
    }

}
