/*
 * Checks that a boot-completed broadcast sent to the app's own package makes the
 * manifest-registered receiver schedule exactly one JobScheduler job. The job has id 123, runs
 * NotificationJobService, and is periodic and persisted. It runs only while the device is charging
 * and on an unmetered network.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alsalio.alsalio2.notificationService.NotificationJobService;

@RunWith(RobolectricTestRunner.class)
public class NotifServiceReceiverTest {

    @Test
    public void bootSchedulesThePeriodicNotificationJob() {
        Context app = RuntimeEnvironment.getApplication();
        // The system's broadcast after boot reaches the manifest's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Under the paused looper the broadcast reaches the receiver only when the main looper is
        // idled, so the job exists only after this call.
        shadowOf(Looper.getMainLooper()).idle();

        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one pending job means the boot path scheduled nothing besides the notification
        // job.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(123, job.getId());
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
        assertTrue(job.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    }
}
