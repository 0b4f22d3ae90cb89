/*
 * A JobService runs each scheduled sync job on a background AsyncTask. onStartJob wraps the job
 * parameters in a SyncAction, stores it in the jobs map under its job id, and starts it on the
 * thread pool. The task reads the "sync_action" extra, shows an ongoing notification, runs a
 * ServerUtils sync if the connection can be prepared, then reports the job finished and removes
 * the notification. onStopJob finds the task by job id and cancels it.
 */
package com.belrera.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.TreeMap;

@TargetApi(Build.VERSION_CODES.O)
public class SyncService extends JobService {
    private static final String TAG = "SyncService";


    protected final static int SERVICE_NOTIFICATION_ID = 2;

    protected NotificationManager mNM;
    /**
     * Maps each job id to its task. A new job with the same id replaces the entry. The map is
     * created in onCreate and set to null in onDestroy.
     */
    protected TreeMap<Integer, SyncAction> jobs;

    @Override
    public void onCreate() {
        // Create a notification manager of type NotificationManager
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        jobs = new TreeMap<Integer, SyncAction>();
    }

    @Override
    public void onDestroy() {
        jobs = null;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        int jobId = params.getJobId();

        SyncAction syncAction = new SyncAction(this, params);
        jobs.put(jobId,syncAction);

        // The thread pool executor lets tasks for different jobs run in parallel instead of one by
        // one on AsyncTask's serial default.
        syncAction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returning true keeps the job active after this method returns, until the task calls
        // jobFinished.
        return true;
        //return true if there's more work to be done with this job.
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            int jobId = params.getJobId();
            // cancel the running task

            SyncAction syncAction = jobs.get(jobId);

            // doInBackground checks for cancellation only once, at its start, so a task already
            // past that check runs on to its own jobFinished call.
            syncAction.cancel(true);

            // Passing true asks the system to reschedule the job. If no task is stored for this
            // id, the exception is swallowed and true is still returned.
            jobFinished(params, true);
            hideNotification();
        } catch (Exception e) {
        }
        return true;
    }

    class SyncAction extends AsyncTask<Void,Void,Void> {
        private final JobParameters mParams;
        private ServerUtils serverUtils;

        SyncAction(Context context, JobParameters params) {
            mParams = params;
            serverUtils = createServerUtils();
        }

        @Override
        protected Void doInBackground(Void... v) {
            // A task cancelled before it starts skips the sync and the notification entirely.
            boolean isCancelled = isCancelled();

            if (!isCancelled) {

                PersistableBundle jobExtras = mParams.getExtras();
                String syncAction = jobExtras.getString("sync_action");

                // The one-element array matches the shape of the "proposed_messages" extra built
                // in the DbHelper.onUpgrade methods.
                Object[] objects = new Object[1];
                objects[0] = syncAction;

                sendServiceNotification(SERVICE_NOTIFICATION_ID, getString(R.string.msgServiceNotificationTitle), getString(R.string.msgServiceNotificationMessage));

                // If prepareConnection fails, the sync is skipped but the job is still reported
                // finished below, with no reschedule.
                if (serverUtils.prepareConnection()) {
                    serverUtils.syncData(objects, null, false);
                }

                // false tells the system the work is done and the job should not be rescheduled.
                jobFinished(mParams, false);
                hideNotification();
            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Overridable factory, so a subclass can supply its own ServerUtils for SyncAction.
     */
    protected ServerUtils createServerUtils() {
        return new ServerUtils(this);
    }

        /**
         * The notification is always posted under SERVICE_NOTIFICATION_ID, so all running jobs
         * share one entry, and hideNotification removes it for every job. Tapping it opens
         * HomeActivity.
         */
        protected void sendServiceNotification(int id, String notificationName, String notificationMessage) {

            Intent intentList = new Intent(this, HomeActivity.class);
            intentList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingListIntent = PendingIntent.getActivity(this,
                    -1, intentList, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder mBuilder = new Notification.Builder(this,SequenceApplication.silentNotificationChannelId);

            mBuilder.setSmallIcon(R.drawable.ic_stat_jgw)
                    .setTicker(getString(R.string.msgNotificationTicker))
                    .setContentTitle(notificationName)
                    .setContentText(notificationMessage)
                    .setContentIntent(pendingListIntent)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());

            // Ongoing stops the user from swiping the notification away while the sync runs. It is
            // removed only by hideNotification.
            mBuilder.setOngoing(true);

            mNM.notify(SERVICE_NOTIFICATION_ID,mBuilder.build());
        }
    private void hideNotification() {
        mNM.cancel(SERVICE_NOTIFICATION_ID);
    }
}
