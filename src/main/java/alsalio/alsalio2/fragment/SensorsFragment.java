/*
 * Shows the user's favourite sensors grouped by room in a RecyclerView and keeps their parameter
 * values current from auto-update messages. onCreateView takes the rooms from the arguments, or
 * fetches them through ServerConnection when none are given and the network is up, and builds
 * SensorViewAdapter once they are known; offline it shows a no-network hint. Every scroll
 * recomputes which sensors are on screen and subscribes AutoUpdateService to their channels.
 * GlobalEventBus delivers messages to onAutoUpdate, which edits the matching parameter on the main
 * thread and refreshes the adapter. onDestroy removes the listener and unsubscribes.
 */
package alsalio.alsalio2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.adapter.SensorViewAdapter;
import alsalio.alsalio2.autoUpdate.AutoUpdateListener;
import alsalio.alsalio2.autoUpdate.AutoUpdateService;
import alsalio.alsalio2.autoUpdate.GlobalEventBus;
import alsalio.alsalio2.autoUpdate.MessageAutoUpdate;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;

public class SensorsFragment extends Fragment implements AutoUpdateListener{
    private ServerConnection serverConnection = new ServerConnection();
    private Rooms rooms;
    private User user;
    /**
     * Read from the arguments; false, which it also stays when there are no arguments, takes the
     * offline branch with no fetch and no scroll listener.
     */
    private boolean networkStatus;
    /**
     * Set only in the online branches, once rooms are known, and read by both update methods.
     */
    private SensorViewAdapter sensorViewAdapter;
    private RecyclerView recyclerView;
    /**
     * Compared with the first key of the favourite-sensors result to tell an empty list apart from
     * success and from errors.
     */
    private static int REQUEST_RESULT_EMPTY = 206;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        if (getArguments() != null) {
            user = (User)getArguments().getSerializable("user");
            networkStatus = getArguments().getBoolean("networkStatus");
        }

        View view = inflater.inflate(R.layout.fragment_dashboard, viewGroup, false);

        final FrameLayout frameLayout = view.findViewById(R.id.dashboard_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        final ProgressBar progressBar = view.findViewById(R.id.progress_circular);

        // Rooms passed in the arguments are used directly; a null or empty value leads to a fetch
        // below when online.
        rooms = (Rooms)getArguments().getSerializable("rooms");

        final TextView textView = new TextView(getActivity());

        if (getActivity() != null) {
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorText));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.text_size));
        }

        textView.setGravity(Gravity.CENTER);

        if (networkStatus) {
            if (rooms == null || rooms.getRoomsList().isEmpty()) {
                // The callback receives a SparseArray whose first key is a status.
                // REQUEST_RESULT_OK maps to the rooms and REQUEST_RESULT_EMPTY shows the
                // empty-list hint. Any other key is passed as the code of an error message, and a
                // null result shows the error without a code. The progress bar is hidden in every
                // case.
                serverConnection.getFavoriteSensors(getActivity(), user, roomsSparseArray -> {
                    if (roomsSparseArray != null) {
                        if (roomsSparseArray.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                            rooms = roomsSparseArray.get(DashboardActivity.REQUEST_RESULT_OK);
                            textView.setVisibility(View.GONE);
                            sensorViewAdapter = new SensorViewAdapter(getActivity(), user, rooms);
                            recyclerView.setAdapter(sensorViewAdapter);
                            sensorViewAdapter.notifyDataSetChanged();
                        }
                        else if (roomsSparseArray.keyAt(0) == REQUEST_RESULT_EMPTY) {
                            textView.setHint(R.string.sensors_list_empty);
                            try {
                                frameLayout.addView(textView);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // A failure that comes after the user left the screen is not shown.
                        else if (getActivity() != null) {
                            ErrorMessage.showErrorMessage(getActivity(), roomsSparseArray.keyAt(0), getString(R.string.error_get_widgets));
                        }
                    }
                    else if (getActivity() != null) {
                        ErrorMessage.showErrorMessage(getActivity(), null, getString(R.string.error_get_widgets));
                    }
                    progressBar.setVisibility(View.GONE);
                });
            }
            else {
                textView.setVisibility(View.GONE);
                sensorViewAdapter = new SensorViewAdapter(getActivity(), user, rooms);
                recyclerView.setAdapter(sensorViewAdapter);
                sensorViewAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            // Every scroll event, not only the end of a scroll, recomputes the visible sensors and
            // resubscribes; the scroll-state override only defers to the base class.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    defineAutoUpdateChannelName();
                }
            });
        }
        else {
            textView.setHint(R.string.error_no_network);
            try {
                frameLayout.addView(textView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressBar.setVisibility(View.GONE);
        }

        // receive auto-update messages
        GlobalEventBus.addListener(this);

        return view;
    }

    @Override
    public void onAutoUpdate(MessageAutoUpdate messageAutoUpdate) {
        // Rooms are null until the favourite sensors have arrived.
        if (messageAutoUpdate != null && rooms != null) {
            // The scan does not stop at the first match, so a sensor id listed in several rooms is
            // updated in each, and each matching parameter posts its own change.
            for (Room room : rooms.getRoomsList()) {
                for (Sensor sensor : room.getSensors().getSensors()) {
                    if (sensor.getId().equals(messageAutoUpdate.getSensorId())) {
                        for (Parameter parameter : sensor.getParameters().getParameters()) {
                            if (parameter.getId().equals(messageAutoUpdate.getParameterId())) {
                                // The change runs on the main looper, where the adapter refresh
                                // after it also happens; the runnable captures the message and the
                                // matched sensor and parameter.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An error event replaces only the error text; value, date
                                        // and alarm state are kept.
                                        if (messageAutoUpdate.getLastErrorEventMessage() != null) {
                                            parameter.setLastErrorEvent(messageAutoUpdate.getLastErrorEventMessage());
                                        }
                                        else if (parameter.getParameterType().equals(ParameterType.counter) && (messageAutoUpdate.getLastValue().equals("-0.00") || messageAutoUpdate.getLastValue().equals("0.00"))) {
                                            Log.i("Error value", sensor.getFullDescription() + ", " + parameter.getName() + ": " + messageAutoUpdate.getLastValue());
                                        }
                                        else {

                                            // Alarm state is taken from the message only for an
                                            // enabled sensor; a disabled one gets the no-data
                                            // colour, and only while the fragment is attached to
                                            // an activity.
                                            if (sensor.isEnable()) {
                                                parameter.setUnderAlarm(messageAutoUpdate.isUnderAlarm());

                                                if (messageAutoUpdate.getColor() != null) {
                                                    parameter.setColorAlarmStatus(messageAutoUpdate.getColor());
                                                }
                                            }
                                            else {
                                                if (getActivity() != null) {
                                                    parameter.setColorAlarmStatus(ContextCompat.getColor(getActivity(), R.color.color_no_data));
                                                }
                                            }

                                            // Binary values arrive as "1.00" or "0.00" and are
                                            // shown as the status names from the parameter's first
                                            // alarm config; any other text is stored as received.
                                            if (parameter.getParameterType().equals(ParameterType.binary)) {
                                                if (messageAutoUpdate.getLastValue().equals("1.00")) {
                                                    String statusOneName = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne();
                                                    parameter.setLastValue(statusOneName);
                                                }
                                                else if (messageAutoUpdate.getLastValue().equals("0.00")) {
                                                    String statusZero = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero();
                                                    parameter.setLastValue(statusZero);
                                                }
                                                else {
                                                    parameter.setLastValue(messageAutoUpdate.getLastValue());
                                                }
                                            }
                                            else {
                                                parameter.setLastValue(messageAutoUpdate.getLastValue());
                                            }

                                            parameter.setLastDate(messageAutoUpdate.getLastDate());
                                            // A stored value clears any earlier error event.
                                            parameter.setLastErrorEvent(null);
                                        }

                                        // The whole list is refreshed after each posted change,
                                        // including the ignored counter case.
                                        sensorViewAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else {
            Log.i("AutoUpdate: ", "Error");
        }
    }

    @Override
    public void defineAutoUpdateChannelName() {
        if (rooms != null && !rooms.getRoomsList().isEmpty()) {
            // The cast holds because onCreateView installs a LinearLayoutManager.
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            if (layoutManager != null) {
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                int lastPosition = layoutManager.findLastVisibleItemPosition();

                ArrayList<Integer> sensorIds = new ArrayList<>();

                for (int i = 0; i < rooms.getRoomsList().size(); i++) {
                    Room room = rooms.getRoomsList().get(i);
                    for (int j = 0; j < room.getSensors().getSensors().size(); j++) {
                        long itemId = sensorViewAdapter.getItemId(i);
                        if (itemId >= firstPosition && itemId <= lastPosition) {
                            Sensor sensor = rooms.getRoomsList().get(i).getSensors().getSensors().get(j);
                            sensorIds.add(sensor.getId());
                        }
                    }
                }

                if (!sensorIds.toString().isEmpty()) {
                    AutoUpdateService.subscribeChannel(getActivity(), user.getUserSettings().getTimeZone(), sensorIds);
                }
            }
        }
        else {
            // With no rooms, an empty id list and a null time zone are sent instead.
            AutoUpdateService.subscribeChannel(getActivity(), null, new ArrayList<Integer>());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop receiving auto-update messages
        GlobalEventBus.removeListener(this);
        // Both the listener and the channel subscriptions end with the fragment itself, not with
        // its view.
        AutoUpdateService.unsubscribeChannels();
    }
}
