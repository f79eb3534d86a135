/*
 * On any broadcast, schedules NotificationJobService as a persisted periodic job that runs only
 * while charging and on an unmetered network, then logs whether scheduling succeeded.
 */
package alsalio.alsalio2.notificationService;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotifServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = new ComponentName(context, NotificationJobService.class);
        // The fixed id 123 means each new schedule replaces the earlier job; the period 5 * 60 *
        // 1000 is 300000 ms, five minutes.
        JobInfo info = new JobInfo.Builder(123, componentName)
                .setRequiresCharging(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true)
                .setPeriodic(5 * 60 * 1000)
                .build();

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // schedule returns RESULT_SUCCESS or RESULT_FAILURE.
        int resultCode = scheduler.schedule(info);
        if (resultCode == JobScheduler.RESULT_SUCCESS) {
            Log.d("TAG", "Job scheduled");
        } else {
            Log.d("TAG", "Job scheduling failed");
        }
    }
}
