/*
 * Keeps one Pusher connection for the app and turns events on per-service channels into
 * MessageAutoUpdate objects posted to GlobalEventBus. onStartCommand builds and connects the
 * static client, and subscribeChannel then subscribes each service id as a channel and binds two
 * handlers, one for value updates and one for error events. The static client and the static list
 * of subscribed ids are shared by every call, so subscribeChannel does nothing until the service
 * has started once, and unsubscribeChannels both leaves the channels and clears that list.
 */
package alsalio.alsalio2.autoUpdate;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import alsalio.alsalio2.R;
import alsalio.alsalio2.parameter.ErrorEventDetails;
import alsalio.alsalio2.utils.ChartUtilities;
import alsalio.alsalio2.utils.Utilities;

public class AutoUpdateService extends Service {

    /**
     * Static so the static subscribe and unsubscribe methods reach the client the running service
     * created; it stays null until the first start command.
     */
    private static Pusher pusher;
    /**
     * Ids of the channels last subscribed, compared with each new request to decide whether
     * anything needs to change.
     */
    private static ArrayList<Integer> previousChannels = new ArrayList<>();

    public AutoUpdateService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PusherOptions options = new PusherOptions();
        options.setCluster("eu");
        // The cluster resets host and ports, so the configured ones are set after it.
        options.setHost(getString(R.string.pusher_host));
        options.setWsPort(getResources().getInteger(R.integer.pusher_port));
        options.setUseTLS(getResources().getBoolean(R.bool.pusher_use_tls));
        // Each start command makes a new client and replaces the static one, without disconnecting
        // the one it replaces. The channels recorded are left first, so the new client joins them
        // when they are asked for again.
        unsubscribeChannels();
        pusher = new Pusher(getString(R.string.key_pusher), options);
        pusher.connect();
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current client is disconnected; the recorded ids are cleared when the next
        // start command runs.
        if (pusher != null)
            pusher.disconnect();
    }

    /**
     * Subscribe to servicesId channels
     *
     * @param context      application context
     * @param userTimeZone time zone used to convert received dates
     * @param servicesId   ids of the channels to subscribe to
     */
    public static void subscribeChannel(Context context, String userTimeZone, ArrayList<Integer> servicesId) {
        Channel channel;
        Log.i("ChannelName:", servicesId.toString());
        // Values are rounded to two decimals using the default locale's decimal separator.
        DecimalFormat df = new DecimalFormat("0.00");
        // Resubscribes only when there is a client and the list of ids differs in content or
        // order; the same list again does nothing. Without a client nothing is recorded, so a later
        // call with the same ids subscribes them.
        if (pusher != null && !previousChannels.equals(servicesId)) {
            // With nothing recorded there is nothing to leave, so the unsubscribe is skipped.
            if(!previousChannels.isEmpty())
            unsubscribeChannels();
            // Stores the caller's list itself, not a copy, so the next comparison sees that list's
            // contents at that time.
            previousChannels = servicesId;
            for (int i = 0; i < servicesId.size(); i++) {
                // Channel names are the ids as decimal strings, for example 42 gives "42".
                String channelName = String.valueOf(servicesId.get(i));
                // Skipped when the channel is already bound, and the else branch only logs it.
                if (pusher != null && pusher.getChannel(channelName) == null) {
                    // Each new channel gets two handlers, one for value events and one for error
                    // events, with event names taken from string resources.
                    channel = pusher.subscribe(String.valueOf(servicesId.get(i)));
                    channel.bind(context.getString(R.string.notification_event), event -> {
                        if (event.getData() != null) {
                            try {
                                // A payload that is not JSON, or an id or value that does not
                                // parse as a number, throws and is caught below, so the event is
                                // dropped and nothing is posted.
                                JSONObject jsonObject = new JSONObject(event.getData());
                                // Both ids must be present and non-null; otherwise the event is
                                // ignored without posting anything.
                                if (jsonObject.has("sensor_id") && !jsonObject.isNull("sensor_id") && jsonObject.has("parameter_id") && !jsonObject.isNull("parameter_id")) {
                                    String sensorId = jsonObject.getString("sensor_id");
                                    String parameterId = jsonObject.getString("parameter_id");
                                    String value = null;
                                    String date = null;
                                    Integer color = null;
                                    boolean underAlarm = false;
                                    // counter_value takes priority over value. Both have commas
                                    // turned into dots, for locales that format decimals with a
                                    // comma, for example 3.456 gives "3,46" and then "3.46".
                                    if (jsonObject.has("counter_value") && !jsonObject.isNull("counter_value"))
                                        value = df.format(Float.valueOf(jsonObject.getString("counter_value"))).replaceAll(",", ".");
                                    else if (jsonObject.has("value") && !jsonObject.isNull("value"))
                                        value = df.format(Float.valueOf(jsonObject.getString("value"))).replaceAll(",", ".");
                                    // Fractional seconds are cut before conversion, for example a
                                    // time part of 10:15:30.250 becomes 10:15:30, and the result
                                    // is converted into the user's time zone.
                                    if (jsonObject.has("datetime") && !jsonObject.isNull("datetime")) {
                                        String dateText = jsonObject.getString("datetime");
                                        if (dateText.contains(".")) {
                                            dateText = dateText.split("\\.")[0];
                                        }
                                        date = ChartUtilities.convertDateIntoUserTimeZone(userTimeZone, dateText, false);
                                    }
                                    // A color string that parseColor cannot read throws and drops
                                    // the whole event.
                                    if (jsonObject.has("color") && !jsonObject.isNull("color")) {
                                        color = Color.parseColor(jsonObject.getString("color"));
                                        // The alarm flag needs under_alarm equal to "t" and also
                                        // either a non-null binary_label or a color other than
                                        // that fixed value; without a color the flag stays false.
                                        if ((!jsonObject.isNull("binary_label") || !jsonObject.getString("color").equals("#008071")) && jsonObject.has("under_alarm") && !jsonObject.isNull("under_alarm") && jsonObject.getString("under_alarm").equals("t"))
                                            underAlarm = true;
                                    }
                                    // Value, date and color stay null when their fields are
                                    // missing, so a listener receives null for each field the
                                    // event did not carry.
                                    GlobalEventBus.autoUpdateReceived(new MessageAutoUpdate(Integer.parseInt(sensorId), Integer.parseInt(parameterId), value, date, color, underAlarm));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    channel.bind(context.getString(R.string.notification_error_event), event -> {
                        if (event.getData() != null) {
                            Log.i("Error event received", event.getData());
                            try {
                                JSONObject jsonObject = new JSONObject(event.getData());
                                // Only ERROR_HANDLER events with an items field are read; items is
                                // taken as text and parsed again as its own JSON object.
                                if (jsonObject.has("type") && !jsonObject.isNull("type") && jsonObject.getString("type").equals("ERROR_HANDLER") && jsonObject.has("items") && !jsonObject.isNull("items")) {
                                    String itemsText = jsonObject.getString("items");
                                    JSONObject itemsObject = new JSONObject(itemsText);
                                    if (itemsObject.has("sensor_id") && !itemsObject.isNull("sensor_id") && itemsObject.has("parameter_id") && !itemsObject.isNull("parameter_id")) {
                                        String sensorId = itemsObject.getString("sensor_id");
                                        String parameterId = itemsObject.getString("parameter_id");
                                        String message = null;
                                        // Utilities maps the designation to a string resource id,
                                        // which is resolved here; without a designation the
                                        // message stays null.
                                        if (itemsObject.has("error_designation") && !itemsObject.isNull("error_designation"))
                                            message = context.getString(Utilities.manageErrorLabels(itemsObject.getString("error_designation")));
                                        // Nothing is posted unless a period object is present,
                                        // even when the ids and the message are.
                                        if (itemsObject.has("period") && !itemsObject.isNull("period")) {
                                            ErrorEventDetails errorEvent = new ErrorEventDetails();
                                            JSONObject periodObject = itemsObject.getJSONObject("period");
                                            // date_to sets the finish date and date_from the start
                                            // date, each cut of fractional seconds and converted
                                            // like the value event's datetime.
                                            if (periodObject.has("date_to") && !periodObject.isNull("date_to")) {
                                                String endDate = periodObject.getString("date_to");
                                                if (endDate.contains("."))
                                                    endDate = endDate.split("\\.")[0];
                                                errorEvent.setFinishDate(ChartUtilities.convertDateIntoUserTimeZone(userTimeZone, endDate, false));
                                            }
                                            if (periodObject.has("date_from") && !periodObject.isNull("date_from")) {
                                                String startDate = periodObject.getString("date_from");
                                                if (startDate.contains("."))
                                                    startDate = startDate.split("\\.")[0];
                                                errorEvent.setStartDate(ChartUtilities.convertDateIntoUserTimeZone(userTimeZone, startDate, false));
                                            }
                                            errorEvent.setMessage(message);
                                            // The message goes both into the error details and
                                            // into the update's own error message field.
                                            GlobalEventBus.autoUpdateReceived(new MessageAutoUpdate(Integer.parseInt(sensorId), Integer.parseInt(parameterId), message, errorEvent));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    // Reached when the client already holds a channel by that name; since
                    // previousChannels now is servicesId, this logs that same id.
                    Log.i("Already_subscribed:", String.valueOf(previousChannels.get(i)));
                }

            }
        }
    }

    /**
     * method to unsubscribe from all channels listed in previousChannels
     */
    public static void unsubscribeChannels() {
        // Unsubscribes each recorded id from the current client, then starts a fresh empty list;
        // without a client the ids are still dropped.
        if (previousChannels != null) {
            for (int i = 0; i < previousChannels.size(); i++) {
                if(pusher != null)
                pusher.unsubscribe(String.valueOf(previousChannels.get(i)));
            }
            previousChannels = new ArrayList<>();
        }
    }
}
