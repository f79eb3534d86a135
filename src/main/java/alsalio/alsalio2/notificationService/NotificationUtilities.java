/*
 * Builds an Alarm from a push message. The optional "notif_id" entry becomes the notification id,
 * and the JSON under "info" supplies the sensor, parameter and alarm ids plus an optional value,
 * timestamp, alarm type and status. The timestamp is moved into the current user's time zone
 * through ChartUtilities. The alarm type becomes a color resolved from the app's resources, and
 * the status is mapped onto AlarmState. Parsing stops at the first exception, so one bad field
 * loses the whole alarm.
 */
package alsalio.alsalio2.notificationService;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.AlarmState;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ChartUtilities;

/**
 * Static helper that turns a pushed message's data map into an Alarm and returns it, or null when
 * the message gives none.
 */
public class NotificationUtilities {

    /**
     * context is used only to resolve colors, and currentUser only when a timestamp is present. In
     * that case its user settings must be reachable; otherwise the NullPointerException is caught
     * and null is returned.
     */
    public static Alarm parseNotificationMessage(Context context, RemoteMessage remoteMessage, User currentUser){
        Integer notificationId;

        if (remoteMessage != null){
            try{
                Map<String,String> remoteMessageNotificationMap = remoteMessage.getData();
                // The JSON payload is the "info" entry of the data map; without it the parsing
                // below throws and ends up in the catch below.
                String data = remoteMessageNotificationMap.get("info");

                if (remoteMessageNotificationMap.get("notif_id") != null) {
                    // A non-numeric notif_id such as "abc" throws NumberFormatException here, so
                    // even a valid info payload yields null.
                    notificationId = Integer.valueOf(remoteMessageNotificationMap.get("notif_id"));
                } else {
                    notificationId = null;
                }

                JSONObject obj = new JSONObject(data);
                // All three ids are required; if any is missing or JSON null, no Alarm is built
                // and null is returned.
                if (obj.has("sensor_id") && !obj.isNull("sensor_id") &&
                        obj.has("parameter_id") && !obj.isNull("parameter_id") &&
                        obj.has("original_alarm_id") && !obj.isNull("original_alarm_id")) {
                    Alarm alarm = new Alarm();

                    alarm.setNotificationId(notificationId);

                    // Integer.valueOf accepts only whole-number text. A JSON number 7 reads as "7"
                    // and parses, while 7.5 reads as "7.5" and throws, which ends in null.
                    Integer sensorId = Integer.valueOf(obj.getString("sensor_id"));
                    alarm.setSensorId(sensorId);

                    Parameter associatedParameter = new Parameter();
                    associatedParameter.setId(Integer.valueOf(obj.getString("parameter_id")));
                    alarm.setParameter(associatedParameter);

                    String alarmIdString = obj.getString("original_alarm_id");
                    // Only the text before the first dot is kept, so "42.0" splits into "42" and
                    // "0" and gives id 42. A text like ".5" splits to an empty first part, and
                    // parseInt throws.
                    if (alarmIdString.contains(".")) {
                        String[] alarmIdSplitted = alarmIdString.split("\\.");
                        alarm.setId(Integer.parseInt(alarmIdSplitted[0]));
                    } else {
                        alarm.setId(Integer.parseInt(obj.getString("original_alarm_id")));
                    }

                    if (obj.has("value") && !obj.isNull("value"))
                        alarm.setValue(obj.getString("value"));

                    if (obj.has("timestamp") && !obj.isNull("timestamp")) {
                        String alarmDate;
                        // The fraction after the first dot is dropped before conversion, so a
                        // timestamp text ending in ".250" is passed on without that part.
                        if (obj.getString("timestamp").contains(".")) {
                            String[] alarmDateSplitted = obj.getString("timestamp").split("\\.");
                            alarmDate = ChartUtilities.convertDateIntoUserTimeZone(currentUser.getUserSettings().getTimeZone(),
                                    alarmDateSplitted[0],false);
                        } else {
                            alarmDate = ChartUtilities.convertDateIntoUserTimeZone(currentUser.getUserSettings().getTimeZone(),
                                    obj.getString("timestamp"),false);
                        }
                        alarm.setOccurrenceDate(alarmDate);
                    }
                    if (obj.has("alarm_type") && !obj.isNull("alarm_type")){
                        // Only the exact texts "warning" and "critical" get their own colors. Any
                        // other value falls to the no-data color, and a missing key leaves the
                        // color unset.
                        switch (obj.getString("alarm_type")){
                            case "warning":{
                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorWarning));
                                break;
                            }
                            case "critical":{
                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorCritical));
                                break;
                            }
                            default:{
                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.color_no_data));
                                break;
                            }
                        }
                    }

                    if (obj.has("notif_type") && !obj.isNull("notif_type")) {
                        obj.getString("notif_type").equals("severity");
                    }

                    if (obj.has("status") && !obj.isNull("status")){
                        // valueOf needs the exact, case-sensitive constant name. An unknown status
                        // throws IllegalArgumentException, so the alarm is discarded and null is
                        // returned.
                        alarm.setStatus(AlarmState.valueOf(obj.getString("status")));
                    }

                    return alarm;
                }

            }catch (Exception e){
                // Every parse failure is only printed, and the caller gets null.
                e.printStackTrace();
            }


        }

        // Reached for a null message and when a required id is missing or JSON null.
        return null;
    }
}
