/*
 * Feeds data messages straight into NotificationService.handleIntent, the way the system hands
 * them over, and checks what reaches the NotificationManager shadow. It covers the title, text,
 * channel and actions of new-alarm and validation notifications, the dashboard dialogs a Validate
 * action opens, and the alarm volume and interruption filter a critical alarm raises and later
 * restores. It also checks that a message on another user's topic posts nothing. Each test first
 * stores the signed-in account through the StandIn rule. posted waits on the main looper, because
 * a notification appears only after work delivered there.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.notificationService.NotificationService;
import alsalio.alsalio2.sensor.Sensor;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * The service, the shadows and the assertions all use this application context, so they see
     * the same system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;
    private ShadowNotificationManager notifications;
    private NotificationService service;

    @Before
    public void startTheService() {
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
        // create() runs only onCreate; the tests then call handleIntent directly rather than going
        // through a start command.
        service = Robolectric.buildService(NotificationService.class).create().get();
    }

    /** A data message as the system hands it to the service. */
    private void deliver(String topic, int notifId, JSONObject info) {
        // Every extra is text, as in a real data message: notif_id is turned into a string and
        // info into JSON text, and notif_id becomes the id the notification is posted under, which
        // posted relies on.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789012")
                .putExtra("group_topic", topic)
                .putExtra("notif_id", String.valueOf(notifId))
                .putExtra("info", info.toString()));
    }

    private Notification posted(int notifId) throws InterruptedException {
        // Waits until an entry with this id exists, idling the main looper in between, and fails
        // after ten seconds.
        MainLooperWait.until(() -> notifications.getNotification(notifId) != null, 10_000);
        return notifications.getNotification(notifId);
    }

    private static String title(Notification notification) {
        // A notification without a title throws a NullPointerException here instead of comparing
        // as null; text behaves the same.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newAlarmPostsItsSensorAndParameterAndItsValidateActionOpensTheValidationDialog() throws Exception {
        standIn.storeTheAccount("ana@north.example", false);
        // Seed alarm 1: Temperature of the vaccine fridge (sensor 1000), open, critical now.
        deliver("1", 7, new JSONObject().put("sensor_id", 1000).put("parameter_id", 1).put("original_alarm_id", "1.0")
                .put("alarm_type", "critical").put("notif_type", "new_alarm").put("status", "open"));

        // The title joins the alarm type and status, and the text joins the sensor and parameter
        // descriptions, giving "Alarm Critical - Open" and "Vaccine fridge - Temperature" for this
        // message.
        Notification notification = posted(7);
        assertEquals("Alarm Critical - Open", title(notification));
        assertEquals("Vaccine fridge - Temperature", text(notification));
        // The channel is named after the alarm type, and the critical channel carries lights in
        // the critical colour and the default notification sound.
        assertEquals("Critical", notification.getChannelId());
        NotificationChannel channel = notificationManager.getNotificationChannel("Critical");
        assertTrue(channel.shouldShowLights());
        assertEquals(ContextCompat.getColor(app, R.color.colorCritical), channel.getLightColor());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertEquals(2, notification.actions.length);
        assertEquals("Chart", notification.actions[0].title.toString());
        assertEquals("Validate", notification.actions[1].title.toString());
        // getSavedIntent exposes the intent wrapped in the PendingIntent without sending it, so
        // the Chart extras can be read directly.
        Intent chart = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(1000, ((Sensor) chart.getSerializableExtra("sensor")).getId().intValue());
        // original_alarm_id arrives as the text "1.0" yet yields alarm id 1, so a decimal form is
        // accepted.
        assertEquals(1, ((Alarm) chart.getSerializableExtra("alarm")).getId());

        // The user taps Validate: the system starts the dashboard with the action's intent.
        notification.actions[1].actionIntent.send();
        // Sending the PendingIntent only records the start on the application's shadow, so the
        // dashboard is built here from that recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(DashboardActivity.class, started).setup();
        // The dashboard shows the validation dialog through the main looper, so it exists only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Vaccine fridge Temperature",
                ((TextView) dialog.findViewById(R.id.dialog_alarm_validation_title)).getText().toString());
        // The alarm's value appears with two decimals and its unit.
        assertEquals("10.20 ºC", ((TextView) dialog.findViewById(R.id.alarm_value)).getText().toString());
        // Opening the validation dialog also cancels notification 7.
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void aSecondAlarmWhileTheVolumeIsRaisedLeavesTheVolumeAndFilterToRestore() throws Exception {
        standIn.storeTheAccount("ana@north.example", false);
        // A silent phone in priority-only mode, its notification volume at 0 and its alarm volume at 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NOTIFICATION_POLICY);
        // Android lets an app change the interruption filter only with notification policy access,
        // so both the permission and the shadow's access flag are granted.
        notifications.setNotificationPolicyAccessGranted(true);
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);

        // Two critical alarms within ten seconds raise the alarm volume and lift priority-only mode;
        // the second comes to a new service, as the system starts one when the first has stopped.
        for (int notifId : new int[] {40, 41}) {
            // A fresh service for each message, so the second alarm is handled by an instance that
            // did not raise the volume itself.
            service = Robolectric.buildService(NotificationService.class).create().get();
            deliver("1", notifId, new JSONObject().put("sensor_id", 1000).put("parameter_id", 1).put("original_alarm_id", "1")
                    .put("alarm_type", "critical").put("notif_type", "new_alarm").put("status", "open"));
            posted(notifId);
        }
        // While both alarms are recent, the alarm stream sits at its maximum and every
        // interruption is let through.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.getCurrentInterruptionFilter());

        // Advancing the main looper's clock by twenty seconds runs the delayed restore; the values
        // set at the start return, not the maximum the first alarm had already raised.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notificationManager.getCurrentInterruptionFilter());
    }

    @Test
    public void anAuditedUsersValidateAsksThePasswordBeforeTheValidationDialog() throws Exception {
        // Stored with true, the account is the audited user's, whose Validate first asks for the
        // password.
        standIn.storeTheAccount("bruno@south.example", true);
        // Seed alarm 8: Temperature of bruno's cold store (sensor 2001), open, critical.
        deliver("2", 8, new JSONObject().put("sensor_id", 2001).put("parameter_id", 6).put("original_alarm_id", "8")
                .put("alarm_type", "critical").put("notif_type", "new_alarm").put("status", "open"));

        posted(8).actions[1].actionIntent.send();
        Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.insert_password), shadowOf(passwordDialog).getMessage().toString());
        ((EditText) ((ViewGroup) passwordDialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("south-2024");
        // The validation dialog appears only after the password check's answer comes back through
        // the main looper, hence the wait until a different dialog is the latest.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until(() -> ShadowDialog.getLatestDialog() != passwordDialog, 10_000);

        assertEquals("Cold store Temperature", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_alarm_validation_title)).getText().toString());
    }

    @Test
    public void validationMessagesArePostedAndAnotherUsersTopicIsIgnored() throws Exception {
        standIn.storeTheAccount("ana@north.example", false);
        // Bruno's topic (user 2): nothing for ana.
        deliver("2", 30, new JSONObject().put("notif_type", "multiple_validation").put("status", "closed")
                .put("nr_alarms", 2).put("validated_by", "Bruno Costa").put("comment", "Checked"));
        // Seed alarm 4 (relative humidity of the vaccine fridge) was solved by ana: its history comes along.
        deliver("1", 31, new JSONObject().put("sensor_id", 1000).put("parameter_id", 2).put("original_alarm_id", "4")
                .put("notif_type", "single_validation").put("status", "closed").put("validated_by", "Ana Silva")
                .put("comment", "Sensor checked on site").put("sensor_desc", "Vaccine fridge").put("room_desc", "Fridge room")
                .put("parameter_desc", "Relative humidity").put("parameter_unit", "%"));
        // A multiple-validation message carries no sensor, only the number of alarms solved and
        // who solved them.
        deliver("1", 32, new JSONObject().put("notif_type", "multiple_validation").put("status", "closed")
                .put("nr_alarms", 3).put("validated_by", "Ana Silva").put("comment", "All checked"));

        // A closed status shows as "Solved" in the title and the comment becomes the text; the
        // single Details action carries the alarm history.
        Notification single = posted(31);
        assertEquals("Alarm set to Solved by Ana Silva", title(single));
        assertEquals("Comment: Sensor checked on site", text(single));
        assertEquals(1, single.actions.length);
        assertEquals("Details", single.actions[0].title.toString());
        Alarms history = (Alarms) shadowOf(single.actions[0].actionIntent).getSavedIntent().getSerializableExtra("alarms");
        // The Details intent holds the alarms collection, two entries for this seeded parameter.
        assertEquals(2, history.getAlarms().size());

        Notification multiple = posted(32);
        // nr_alarms goes into the title as the count.
        assertEquals("3 alarms set to Solved by Ana Silva", title(multiple));
        assertEquals("Comment: All checked", text(multiple));
        assertEquals("Details", multiple.actions[0].title.toString());

        // Checked after 31 and 32 were posted, which gives message 30, delivered first, time to be
        // handled.
        assertNull(notifications.getNotification(30));
    }
}
