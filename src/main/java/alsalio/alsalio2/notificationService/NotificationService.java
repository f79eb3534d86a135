/*
 * Receives push messages for the logged-in user, turns them into an Alarm and shows an alarm
 * notification that offers chart and validation actions. handleIntent checks that the message is
 * for this user and parses its "info" JSON. For open single alarms it asks the server for sensor
 * details and then alarm details before notifying. Closed single alarms get their closed-alarm
 * list first, and multiple validations are notified at once. handleIntent fills the chartIntent
 * and validationIntent fields that handleNotification later wraps in PendingIntents, so
 * handleNotification must only run after them. handleNotification may raise the alarm volume and
 * lift a priority-only Do Not Disturb filter, then restores both ten seconds later through static
 * fields shared by service instances.
 */
package alsalio.alsalio2.notificationService;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Objects;

import org.json.JSONObject;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.AlarmState;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

/**
 * TargetApi only silences lint for calls above the minimum API level; the code still checks
 * SDK_INT at run time before channel and interruption-filter calls.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationService extends FirebaseMessagingService {

    /**
     * Replaced on each handleIntent and onNewToken call; handleNotification reads its settings for
     * the ringtone and for which tones may raise the volume.
     */
    private User user = new User();
    /**
     * Parsed from "notif_id" and used both as the notification id and as the PendingIntent request
     * code. If a message has no "notif_id", the value parsed for an earlier message on this
     * instance is kept, or 0 if there was none.
     */
    private int notificationId;
    /**
     * Its requests answer through callbacks, so the notification is built later, inside those
     * callbacks, and not during handleIntent itself.
     */
    private ServerConnection serverConnection = new ServerConnection();
    /**
     * Notification stream volume read in handleNotification. A value of 0 is what allows the
     * alarm-volume raise and the Do Not Disturb bypass, and the delayed restore checks it again.
     */
    private int previousVolume = 0;
    // The filter and alarm volume saved before a raise, and whether it waits for its restore, are
    // kept for the process: the system may hand the next message to a new service instance.
    private static Integer previousDND = null;
    /**
     * Ringer mode read in handleNotification; both the raise and the restore skip
     * RINGER_MODE_NORMAL.
     */
    private int currentMode = 0;
    /**
     * Alarm stream volume taken before the raise and written back by the delayed restore. Being
     * static, it outlives the instance that saved it.
     */
    private static int currentAlarmVolume = 0;
    /**
     * Becomes true when the ringer is in vibrate mode. It turns on channel vibration and the
     * default vibrate pattern, and it blocks the volume raise.
     */
    private boolean isVibrationActivated = false;
    /**
     * True from updateVolume's raise until the delayed restore runs. While it is true, a second
     * raise keeps the volume and filter saved by the first one instead of saving the raised
     * values.
     */
    private static boolean isVolumeRaised = false;
    /**
     * Opens the chart for the alarm's sensor; its extras are filled only on the open-alarm path.
     */
    private Intent chartIntent;
    /**
     * Opens the dashboard for validation or details; every path that notifies fills its extras.
     */
    private Intent validationIntent;

    /**
     * Wakes the screen when a message starts the service while the device is not interactive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (!pm.isInteractive()) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE
            // keeps it lit briefly after the lock is released.
            int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock wl = pm.newWakeLock(wakeFlags, "myapp:mywakelocktag");
            // The 1000 ms timeout is a cap; the lock is released on the next line, since the
            // wake-up has already happened on acquire.
            wl.acquire(1000);
            wl.release();
        }
    }

    /**
     * Handles every incoming intent directly instead of through the library's usual message
     * dispatch.
     */
    @Override
    public void handleIntent(Intent intent) {
        // A new token is left to the library, which hands it to onNewToken.
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
            super.handleIntent(intent);
            return;
        }
        // A fresh User is made for each message, so stored user data is loaded whenever that new
        // object has no id.
        user = new User();
        Bundle extras = intent.getExtras();
        // This throws outside the try block below, so a message without extras ends the call with
        // a NullPointerException instead of being logged and dropped.
        Objects.requireNonNull(extras);
        Log.i("NotificationReceived:", extras.toString());
        if (user.getId() == null) {
            user = Utilities.getUserData(getApplicationContext());
        }
        // The user's language is applied before any getString call below, so titles and the type
        // strings compared against are read in that language.
        Utilities.updateLanguage(getApplicationContext(), user.getUserSettings().getLanguage(), user);

        this.chartIntent = new Intent(getApplicationContext(), ChartActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK makes the
        // activity replace any task already open.
        this.chartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        this.validationIntent = new Intent(getApplicationContext(), DashboardActivity.class);
        this.validationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Messages with no "group_topic" key are ignored.
                if (bundle.containsKey("group_topic")) {
                    // Check if the user can see the notification
                    if (Integer.parseInt((String) bundle.getSerializable("group_topic")) == user.getId()) {
                        // A non-numeric id makes parseInt throw; the outer catch then drops the
                        // whole message.
                        String notifId = (String) bundle.getSerializable("notif_id");
                        if (notifId != null) {
                            notificationId = Integer.parseInt(notifId);
                        }
                        String notificationInformation = (String) bundle.getSerializable("info");
                        // A missing or malformed "info" string throws here, and the message is
                        // dropped by the catch.
                        JSONObject info = new JSONObject(notificationInformation);
                        // At least one of sensor_id or notif_type must be present and non-null, or
                        // no notification is built.
                        if ((info.has("sensor_id") && !info.isNull("sensor_id")) || (info.has("notif_type") && !info.isNull("notif_type"))) {
                            Alarm alarmByNotification = new Alarm();
                            alarmByNotification.setNotificationId(notificationId);
                            // Sensor id
                            if (info.has("sensor_id") && !info.isNull("sensor_id")) {
                                // getString also turns a JSON number into text, so both 12 and
                                // "12" give sensor id 12.
                                alarmByNotification.setSensorId(Integer.valueOf(info.getString("sensor_id")));
                            }
                            // Parameter id
                            if (info.has("parameter_id") && !info.isNull("parameter_id")) {
                                Parameter parameter = new Parameter();
                                parameter.setId(Integer.valueOf(info.getString("parameter_id")));
                                alarmByNotification.setParameter(parameter);
                            }
                            // Alarm id
                            if (info.has("original_alarm_id") && !info.isNull("original_alarm_id")) {
                                String formattedAlarmId = info.getString("original_alarm_id");
                                // An id sent with a decimal part keeps only its integer part:
                                // "57.0" splits on "." into "57" and gives 57, while "57" parses
                                // directly to 57.
                                alarmByNotification.setId(formattedAlarmId.contains(".") ? Integer.parseInt(formattedAlarmId.split("\\.")[0]) : Integer.parseInt(info.getString("original_alarm_id")));
                            }
                            // Alarm color
                            if (info.has("alarm_type") && !info.isNull("alarm_type")) {
                                String alarmType = info.getString("alarm_type");
                                // The color set here later picks the title and the channel:
                                // warning and critical map to their own colors, and any other type
                                // gets the no-data color.
                                switch (alarmType) {
                                    case "warning":
                                        alarmByNotification.setAlarmColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWarning));
                                        break;
                                    case "critical":
                                        alarmByNotification.setAlarmColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCritical));
                                        break;
                                    default:
                                        alarmByNotification.setAlarmColor(ContextCompat.getColor(getApplicationContext(), R.color.color_no_data));
                                        break;
                                }
                            }
                            // Alarm validation type
                            Integer nrAlarms = null;
                            if (info.has("notif_type") && !info.isNull("notif_type")) {
                                alarmByNotification.setAlarmType(info.getString("notif_type"));
                                // Single validation
                                if (alarmByNotification.getAlarmType().equals(getString(R.string.notification_type_single_validation))) {
                                    // Sensor name
                                    if (info.has("sensor_desc") && !info.isNull("sensor_desc")) {
                                        alarmByNotification.setSensorName(info.getString("sensor_desc"));
                                    }
                                    // Room name
                                    if (info.has("room_desc") && !info.isNull("room_desc")) {
                                        alarmByNotification.setRoomName(info.getString("room_desc"));
                                    }
                                    if (info.has("parameter_desc") && !info.isNull("parameter_desc")) {
                                        // When no parameter id was sent, the name and unit go into
                                        // a new Parameter that has no id.
                                        if (alarmByNotification.getParameter().getId() == null) {
                                            Parameter param = new Parameter();
                                            alarmByNotification.setParameter(param);
                                        }
                                        alarmByNotification.getParameter().setName(info.getString("parameter_desc"));
                                        if (info.has("parameter_unit") && !info.isNull("parameter_unit")) {
                                            alarmByNotification.getParameter().setUnit(info.getString("parameter_unit"));
                                        }
                                    }
                                } else if (alarmByNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation))) { // Multiple validation
                                    if (info.has("nr_alarms") && !info.isNull("nr_alarms")) {
                                        // getInt also accepts a numeric string, so both 3 and "3"
                                        // give 3.
                                        nrAlarms = info.getInt("nr_alarms");
                                    }
                                }
                                // Alarm comment
                                if (info.has("comment") && !info.isNull("comment")) {
                                    alarmByNotification.setComment(info.getString("comment"));
                                }
                                // User that validated the alarm
                                if (info.has("validated_by") && !info.isNull("validated_by")) {
                                    User userValidation = new User();
                                    userValidation.setName(info.getString("validated_by"));
                                    alarmByNotification.setUser(userValidation);
                                }
                            }
                            // Alarm status
                            if (info.has("status") && !info.isNull("status")) {
                                // valueOf needs the exact enum constant name; any other status
                                // throws IllegalArgumentException, and the message is dropped.
                                alarmByNotification.setStatus(AlarmState.valueOf(info.getString("status")));
                            }
                            // Routes the alarm to one of three paths: open non-multiple alarms
                            // fetch sensor and alarm details, closed single validations fetch
                            // closed-alarm details, and multiple validations notify at once.
                            if (!alarmByNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation)) && !alarmByNotification.getStatus().equals(AlarmState.closed)) {
                                // Get sensor details to create the intents
                                serverConnection.getSensorById(getApplicationContext(), user, alarmByNotification.getSensorId(), sensorResult -> {
                                    Sensor sensorById;
                                    if (sensorResult != null && sensorResult.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                        sensorById = sensorResult.get(DashboardActivity.REQUEST_RESULT_OK);
                                        // Disabled sensors produce no notification and no log
                                        // entry.
                                        if (sensorById.isEnable()) {
                                            alarmByNotification.setId(alarmByNotification.getId());
                                            alarmByNotification.setSensorId(sensorById.getId());
                                            alarmByNotification.setSensorName(sensorById.getFullDescription());
                                            alarmByNotification.setSensorPollingTime(sensorById.getPollingTime());
                                            alarmByNotification.setOrganizationName(sensorById.getOrganizationDescription());
                                            alarmByNotification.setServiceName(sensorById.getServiceDescription());
                                            alarmByNotification.setRoomName(sensorById.getRoomDescription());
                                            // Swaps in the sensor's full Parameter whose id
                                            // matches the one from the message, so the chart gets
                                            // units and settings; if none matches, the partial one
                                            // stays.
                                            for (Parameter parameter : sensorById.getParameters().getParameters()) {
                                                if (parameter.getId().equals(alarmByNotification.getParameter().getId())) {
                                                    alarmByNotification.setParameter(parameter);
                                                    break;
                                                }
                                            }
                                            // The second request runs only after the sensor is
                                            // known. It fills the live values and color that the
                                            // notification and both activities show.
                                            serverConnection.getAlarmDetails(getApplicationContext(), user, alarmByNotification, alarmResult -> {
                                                if (alarmResult != null) {
                                                    Alarm alarmDetails;
                                                    if (alarmResult.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                                        alarmDetails = alarmResult.get(DashboardActivity.REQUEST_RESULT_OK);
                                                        alarmByNotification.getParameter().setColorAlarmStatus(alarmDetails.getParameter().getColorAlarmStatus());
                                                        alarmByNotification.getParameter().setLastValue(alarmDetails.getParameter().getLastValue());
                                                        alarmByNotification.getParameter().setLastDate(alarmDetails.getParameter().getLastDate());
                                                        alarmByNotification.getParameter().setLastErrorEvent(alarmDetails.getParameter().getLastErrorEvent());
                                                        alarmByNotification.setResolutionTime(alarmDetails.getResolutionTime());
                                                        alarmByNotification.setValue(alarmDetails.getValue());
                                                        alarmByNotification.setOccurrenceDate(alarmDetails.getOccurrenceDate());
                                                        // The server's color replaces the one taken from
                                                        // alarm_type, so it decides the notification title
                                                        // and the channel.
                                                        alarmByNotification.setAlarmColor(alarmDetails.getAlarmColor());
                                                        if (alarmDetails.getParameter().isUnderAlarm()) {
                                                            alarmByNotification.getParameter().setUnderAlarm(true);
                                                        }
                                                        // Add intent extras to pass to these activities
                                                        this.validationIntent.putExtra("notificationID", alarmByNotification.getNotificationId());
                                                        this.validationIntent.putExtra("user", user);
                                                        this.validationIntent.putExtra("alarmByNotification", alarmByNotification);
                                                        // Only the chart intent carries the sensor; the
                                                        // validation intent carries the alarm and the user.
                                                        this.chartIntent.putExtra("notificationID", alarmByNotification.getNotificationId());
                                                        this.chartIntent.putExtra("sensor", sensorById);
                                                        this.chartIntent.putExtra("user", user);
                                                        this.chartIntent.putExtra("alarm", alarmByNotification);
                                                        // Passing null for nrAlarms is fine here, because
                                                        // only the multiple-validation title reads it.
                                                        handleNotification(alarmByNotification, null);
                                                    } else {
                                                        // A failed alarm-details request shows a toast
                                                        // instead of a notification.
                                                        Toast.makeText(getApplicationContext(), R.string.error_get_widgets, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // When the sensor request fails, nothing is shown to the
                                        // user; only this log entry is written.
                                        Log.i("Error", "Impossible to get sensor details");
                                    }
                                });
                            } else {
                                // Alarm closed
                                if (alarmByNotification.getAlarmType().equals(getString(R.string.notification_type_single_validation)) && alarmByNotification.getStatus().equals(AlarmState.closed)) {
                                    // Get alarm details and sensor name from alarms closed
                                    serverConnection.getDetailsAlarmClosed(getApplicationContext(), user, alarmByNotification.getSensorId(), alarmByNotification.getId(), closedAlarmResult -> {
                                        if (closedAlarmResult != null && closedAlarmResult.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                            Alarms alarms = closedAlarmResult.get(DashboardActivity.REQUEST_RESULT_OK);
                                            // On this path the notificationId field is passed,
                                            // which holds the same value already set on the alarm.
                                            this.validationIntent.putExtra("notificationID", notificationId);
                                            this.validationIntent.putExtra("user", user);
                                            this.validationIntent.putExtra("alarmByNotification", alarmByNotification);
                                            // The list of closed alarms goes with the alarm so the
                                            // dashboard can show its details.
                                            this.validationIntent.putExtra("alarms", alarms);
                                            handleNotification(alarmByNotification, null);
                                        } else {
                                            Log.i("Error", "Impossible to get alarm details");
                                        }
                                    });
                                } else {
                                    // Multiple validation
                                    if (alarmByNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation))) {
                                        // A multiple validation needs no server call, so its
                                        // notification is built at once with the nrAlarms count.
                                        this.validationIntent.putExtra("notificationID", notificationId);
                                        this.validationIntent.putExtra("user", user);
                                        this.validationIntent.putExtra("alarmByNotification", alarmByNotification);
                                        handleNotification(alarmByNotification, nrAlarms);
                                    }
                                }
                            }
                        }
                    }
                    // Runs for every message that has a group_topic, whether or not it was
                    // addressed to this user.
                    Log.i("Intent", (String) bundle.getSerializable("gcm.notification.click_action"));
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure above ends here, so that message shows no notification.
            e.printStackTrace();
        }
    }

    /**
     * Only logs the message; the notification work is done in handleIntent.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.i("NotificationReceived:", remoteMessage.toString());
    }

    @Override
    public void onNewToken(String registration_id) {
        // The new token is sent to the server only if a user is stored; otherwise it is not sent
        // at all.
        user = Utilities.getUserData(getApplicationContext());
        if (user.getId() != null) {
            Utilities.sendRegistrationToServer(getApplicationContext(), user, registration_id);
        }
    }

    /**
     * Builds the sound, title and text, may raise the alarm volume, creates both channels and
     * posts the notification. It reads the chartIntent and validationIntent that handleIntent
     * filled, and nrAlarms is used only in the multiple-validation title.
     */
    private void handleNotification(Alarm alarmNotification, Integer nrAlarms) {
        // Ringtone
        String selectedRingtone = user.getUserSettings().getRingtone();
        // The ringtone setting holds either this default URI as a string or a tone title. Any
        // other value starts a lookup by title, and the default is kept when the lookup fails.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!selectedRingtone.equals(notification.toString())) {
            String selectedRingtoneUri = null;
            RingtoneManager ringtoneManager = new RingtoneManager(getApplicationContext());
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = ringtoneManager.getCursor();
            // Get the notification ringtones URIs
            while (cursor.moveToNext()) {
                String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String notificationUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                String fullUri = notificationUri + "/" + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                if (notificationTitle.equals(selectedRingtone)) {
                    selectedRingtoneUri = fullUri;
                    break;
                }
            }
            cursor.close();
            // If the ringtone was not found, retrieve it from the external storage
            if (selectedRingtoneUri == null && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ContentResolver cr = getContentResolver();
                Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String selection = null;
                cursor = cr.query(uri, null, selection, null, null);
                if (cursor != null) {
                    // Look up the ringtone among the audio files
                    while (cursor.moveToNext()) {
                        String notificationTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                        // Here the stored value is the DATA column, a file path, and it is later
                        // parsed as the sound URI.
                        String fullUri = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        if (notificationTitle.equals(selectedRingtone)) {
                            selectedRingtoneUri = fullUri;
                            break;
                        }
                    }
                    cursor.close();
                }
            }
            if (selectedRingtoneUri != null) {
                notification = Uri.parse(selectedRingtoneUri);
            }
        }
        // If the alarm has no color available, show the notification by validation option
        String notificationTitle = getString(R.string.alarm_tab);
        if (alarmNotification.getAlarmColor() != null) {
            String alarmSeverity = getString(alarmNotification.getStatus().getValue());
            if (alarmNotification.getAlarmColor().equals(ContextCompat.getColor(getApplicationContext(), R.color.colorWarning))) {
                alarmSeverity = getResources().getString(R.string.dashboard_value_with_unit, getString(R.string.alarm_tab), getString(R.string.warning));
            } else if (alarmNotification.getAlarmColor().equals(ContextCompat.getColor(getApplicationContext(), R.color.colorCritical))) {
                alarmSeverity = getResources().getString(R.string.dashboard_value_with_unit, getString(R.string.alarm_tab), getString(R.string.critical));
            }
            // A warning color gives alarmSeverity = alarm_tab plus warning through
            // dashboard_value_with_unit; that text and the status text then fill
            // dashboard_sensor_location. With any other color, the status text alone is used for
            // alarmSeverity.
            notificationTitle = getString(R.string.dashboard_sensor_location, alarmSeverity, getString(alarmNotification.getStatus().getValue()));
            // If the alarm is a severity change, the message is different
            if (alarmNotification.getAlarmType().equals("severity")) {
                String previousSeverity = getString(R.string.critical);
                String currentSeverity = getString(R.string.warning);
                if (notificationTitle.contains(getString(R.string.critical))) {
                    previousSeverity = getString(R.string.warning);
                    currentSeverity = getString(R.string.critical);
                }
                notificationTitle = getString(R.string.notification_severity_change, previousSeverity, currentSeverity);
            }
        } else {
            // Without a color, the title names the validating user, so getUser() must have been
            // set from "validated_by".
            String alarmStatus = getString(alarmNotification.getStatus().getValue());
            if (alarmNotification.getAlarmType().equals(getString(R.string.notification_type_single_validation))) {
                notificationTitle = getString(R.string.notification_alarm_validated_by, alarmStatus, alarmNotification.getUser().getName());
            } else if (alarmNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation))) {
                notificationTitle = getString(R.string.notification_several_alarms_validated_by, nrAlarms, alarmStatus, alarmNotification.getUser().getName());
            }
        }
        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Read the ringer mode and the notification volume
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The ringer mode and volume are read every time, because they can change between
            // messages.
            currentMode = audioManager.getRingerMode();
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                isVibrationActivated = true;
            }
            this.previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }
        // Raise the alarm volume when the notification volume is 0, the phone is not in vibration mode and the ringer mode is not normal
        boolean volumeUpdated = false;
        // The raise happens only when notification sounds are muted (volume 0) and the phone is
        // not in vibrate mode.
        if (audioManager != null && this.previousVolume == 0 && !isVibrationActivated) {
            // While an earlier raise waits for its restore, the volume saved before it is kept.
            if (!isVolumeRaised)
                currentAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // With both tones enabled, any alarm raises the volume. Otherwise the title must
            // contain the critical or warning word of a tone the user enabled. None of these
            // branches applies in normal ringer mode.
            if ((user.getUserSettings().isCriticalToneEnable() && user.getUserSettings().isWarningToneEnable() && this.currentMode != AudioManager.RINGER_MODE_NORMAL)) {
                updateVolume(mNotificationManager, audioManager);
                volumeUpdated = true;
            } else if ((notificationTitle.contains(getString(R.string.critical)) && user.getUserSettings().isCriticalToneEnable()) && this.currentMode != AudioManager.RINGER_MODE_NORMAL) {
                updateVolume(mNotificationManager, audioManager);
                volumeUpdated = true;
            } else if ((notificationTitle.contains(getString(R.string.warning)) && user.getUserSettings().isWarningToneEnable()) && this.currentMode != AudioManager.RINGER_MODE_NORMAL) {
                updateVolume(mNotificationManager, audioManager);
                volumeUpdated = true;
            }
        }

        // Both PendingIntents use the notification id as request code but target different
        // activities, so they stay separate. FLAG_UPDATE_CURRENT puts this message's extras into
        // any earlier one that has the same id.
        PendingIntent mainIntent = PendingIntent.getActivity(getApplicationContext(), alarmNotification.getNotificationId(), this.chartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent secundaryIntent = PendingIntent.getActivity(getApplicationContext(), alarmNotification.getNotificationId(), this.validationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Channels ID/Name
        String channelId = "Warning";
        // Only the critical color picks the Critical channel; warning, no-data and uncolored
        // alarms all use Warning.
        if (alarmNotification.getAlarmColor() != null && alarmNotification.getAlarmColor().equals(ContextCompat.getColor(getApplicationContext(), R.color.colorCritical))) {
            channelId = "Critical";
        }
        // Channels exist only from API 26; on older versions the builder's sound and priority
        // apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setFlags(4)
                    .build();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Once a channel with this id exists, creating it again updates only its name and
            // description. The sound, vibration, lights and Do Not Disturb bypass set here take
            // effect only the first time it is created.
            NotificationChannel notificationChannel = new NotificationChannel("Warning", getString(R.string.warning), importance);
            notificationChannel.enableLights(true);
            if ((this.isVibrationActivated)) {
                notificationChannel.enableVibration(true);
            }
            notificationChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWarning));
            notificationChannel.setDescription(getString(R.string.warning));
            notificationChannel.setSound(notification, audioAttributes);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            // The Warning channel bypasses Do Not Disturb only if it is first created while the
            // notification volume is 0 and warning tones are enabled.
            if (this.previousVolume == 0 && user.getUserSettings().isWarningToneEnable()) {
                // Let the channel bypass Do Not Disturb
                notificationChannel.setBypassDnd(true);
            }
            NotificationChannel criticalNotificationChannel = new NotificationChannel("Critical", getString(R.string.critical), importance);
            criticalNotificationChannel.enableLights(true);
            if (this.isVibrationActivated) {
                criticalNotificationChannel.enableVibration(true);
            }
            criticalNotificationChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCritical));
            criticalNotificationChannel.setDescription(getString(R.string.critical));
            criticalNotificationChannel.setSound(notification, audioAttributes);
            criticalNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            criticalNotificationChannel.setShowBadge(true);
            // The same rule holds for the Critical channel, using the critical-tone setting.
            if (this.previousVolume == 0 && user.getUserSettings().isCriticalToneEnable()) {
                criticalNotificationChannel.setBypassDnd(true);
            }
            // Both channels are registered on every call, whichever one this notification uses.
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
                mNotificationManager.createNotificationChannel(criticalNotificationChannel);
            }
        }
        // Notification text
        String contentText;
        // If the alarm was validated by multiple validation or by a user, the message is changed
        if (alarmNotification.getAlarmType().equals(getString(R.string.notification_type_single_validation)) || alarmNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation))) {
            // Validated alarms show the validation comment; other alarms show the sensor name and
            // parameter name.
            contentText = getString(R.string.notification_text_alarms, alarmNotification.getComment());
        } else {
            contentText = getString(R.string.notification_text, alarmNotification.getSensorName(), alarmNotification.getParameter().getName());
        }
        // Assign the channel to the notificationBuilder
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(notificationTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setAutoCancel(true)
                .setSound(notification)
                .setPriority(Notification.PRIORITY_MAX);
        // Add options to the notification according to the notification type
        if (alarmNotification.getStatus().equals(AlarmState.closed) || alarmNotification.getAlarmType().equals(getString(R.string.notification_type_multiple_validation))) {
            mNotifyBuilder.addAction(R.drawable.ic_eye, getString(R.string.notification_details_option), secundaryIntent);
        } else {
            mNotifyBuilder.addAction(R.drawable.ic_stats, getString(R.string.notification_chart_option), mainIntent);
            mNotifyBuilder.addAction(R.drawable.ic_check, getString(R.string.notification_validation_option), secundaryIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mNotifyBuilder.setPriority(5);
        }
        if (this.isVibrationActivated) {
            mNotifyBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        if (mNotificationManager != null) {
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            mNotificationManager.notify(alarmNotification.getNotificationId(), mNotifyBuilder.build());
            // On Xiaomi devices, also play the ringtone directly
            if (android.os.Build.MANUFACTURER.toLowerCase().equals("xiaomi") && this.previousVolume != 0) {
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                AudioAttributes audio = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                r.setAudioAttributes(audio);
                r.play();
            }
        }
        if (volumeUpdated) {
            // The restore is posted to the main looper and runs after 10000 ms, reading the fields
            // as they stand at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Restore the alarm volume
                    if (previousVolume == 0 && currentMode != AudioManager.RINGER_MODE_NORMAL) {
                        // Writes back the alarm volume saved before the first raise, not any
                        // raised value.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentAlarmVolume, 0);
                    }
                    // Restore the interruption filter saved before it was changed
                    if (previousDND != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mNotificationManager != null && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED)) {
                        mNotificationManager.setInterruptionFilter(previousDND);
                    }
                    // Clearing the flag lets the next raise save fresh volume and filter values.
                    isVolumeRaised = false;
                }
            }, 10000);
        }
    }

    /**
     * Sets the alarm stream to its maximum when the notification volume is 0, lifts a
     * priority-only Do Not Disturb filter when the policy permission is granted, and fires an
     * AlarmReceiver broadcast.
     */
    private void updateVolume(NotificationManager mNotificationManager, AudioManager audioManager) {
        if (audioManager != null) {
            if (this.previousVolume == 0) {
                // Jumps straight to the stream maximum, for example 7 on a device whose alarm
                // stream range is 0 to 7.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NOTIFICATION_POLICY) == PackageManager.PERMISSION_GRANTED) {
                    // The filter is saved before any change so the delayed restore can put it
                    // back; while an earlier raise waits for its restore, the one saved is kept.
                    if (!isVolumeRaised)
                        previousDND = mNotificationManager.getCurrentInterruptionFilter();
                    // Only the priority-only filter is changed; the other filters are left as they
                    // are.
                    if (mNotificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                        // Let every notification through while the priority-only mode is on
                        mNotificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    }
                }
                // Set even when the filter could not be saved, so the restore then skips the
                // filter and writes back only the volume.
                isVolumeRaised = true;
            }
            Intent myAlarm = new Intent(getBaseContext(), AlarmReceiver.class);
            // Request code 0 with no extras gives the same PendingIntent on every call, so each
            // set replaces any broadcast not yet delivered.
            PendingIntent recurringAlarm = PendingIntent.getBroadcast(getBaseContext(), 0, myAlarm, 0);
            Calendar updateTime = Calendar.getInstance();
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The trigger time is the current time, so the broadcast is due at once, and
            // RTC_WAKEUP wakes the device for it.
            alarms.set(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis(), recurringAlarm);
        }
    }
}
