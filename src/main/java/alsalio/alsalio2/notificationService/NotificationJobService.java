/*
 * Each run of the scheduled job starts NotificationService from a new background thread and then
 * reports the job finished. Starting the service happens off the main thread, so the job stays
 * open until jobFinished is called.
 */
package alsalio.alsalio2.notificationService;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class NotificationJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("Job: ", "Started");
        doBackgroundWork(params);
        // Returning true tells the system work continues on the thread until jobFinished.
        return true;
    }

    private void doBackgroundWork(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), NotificationService.class);
                // If a plain start throws, API 26 and later retry with startForegroundService;
                // older versions retry startService.
                try{
                    startService(intent);
                }
                catch(Exception e){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    }
                    else {
                        startService(intent);
                    }
                }
                // False requests no retry of this run; the periodic schedule still repeats.
                jobFinished(params, false);
            }
        }).start();
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("Job: ", "Cancelled before completion");
        // Returning true asks the system to reschedule the job after an early stop.
        return true;
    }
}
