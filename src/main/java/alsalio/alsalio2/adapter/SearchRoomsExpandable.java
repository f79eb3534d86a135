/*
 * Shows rooms as the groups of an expandable list and each room's sensors as their children, and
 * builds a row with a star for each of a sensor's parameters inside the child view. Tapping a room
 * name fetches that room's sensors. Tapping a sensor's data icon fetches just that sensor. Both
 * handlers write the result into the shared Room, refresh this list and swap a SensorsFragment
 * holding only that room into the content frame. The chart icon fetches the sensor again and opens
 * ChartActivity only if the server still reports it enabled. Star taps add or remove a widget on
 * the server, and every server call goes through the single ServerConnection field.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.fragment.SensorsFragment;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * Holds the given Rooms as passed in; the click handlers change its Room objects in place and then
 * call notifyDataSetChanged so the list redraws from them.
 */
class SearchRoomsExpandable extends BaseExpandableListAdapter {
    /**
     * One connection object serves every request made from group views, child views and star rows.
     */
    private ServerConnection serverConnection = new ServerConnection();
    private Context context;
    private User user;
    private Rooms rooms;
    private FragmentManager fragmentManager;
    /**
     * Scratch holder for the star image: each parameter row, and each star reply, sets it and uses
     * it at once, so no value is meant to carry from one row to the next.
     */
    private Drawable drawableFavorite;

    //Liste des pièces + Sensor en données
    SearchRoomsExpandable(Context context, User user, Rooms rooms, FragmentManager fragmentManager) {
        this.context = context;
        this.user = user;
        this.rooms = rooms;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getGroupCount() {
        // getGroupCount, getGroup, getChildrenCount and getChild all index this same room list by
        // group position.
        return rooms.getRoomsList().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The count follows the room's current sensor list, so it changes as soon as a click
        // handler replaces or clears that list.
        return rooms.getRoomsList().get(groupPosition).getSensors().getSensors().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return rooms.getRoomsList().get(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Group and child ids below are plain positions, so they do not stay with an item when the
        // data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        //Liste des nom de pièces
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.search_room_group, parent, false);
        }
        final Room room = rooms.getRoomsList().get(groupPosition);

        // The cast relies on group views being created for an ExpandableListView; expanding on
        // each bind means a room shows its sensors whenever it is drawn.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        expandableListView.expandGroup(groupPosition);

        TextView room_name = convertView.findViewById(R.id.group_room);

        // Fills name_with_parenthesis with the room name and the sensor count as text, for example
        // "3" for a room holding three sensors.
        room_name.setText(context.getString(R.string.name_with_parenthesis,
                room.getName(),
                String.valueOf(room.getSensors().getSensors().size())));

        ProgressBar progressBar = convertView.findViewById(R.id.progress_bar_circular);

        // The listener is set again on every bind and captures the room bound now, so a recycled
        // view acts on the room it currently shows.
        room_name.setOnClickListener(v -> {
            // The spinner shows while the request runs and is hidden again after either outcome.
            progressBar.setVisibility(View.VISIBLE);
            serverConnection.getSensorsByRoom(context, user, room.getId(), responseSensors -> {
                // A reply counts as a success only when its first key is REQUEST_RESULT_OK; the
                // sensors are then read under that same key.
                if (responseSensors != null && responseSensors.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                    Rooms sensorsByRoom = new Rooms();
                    // Changes the shared Room object in place, so this adapter's own list also
                    // gets the new sensors, and the list is told so.
                    room.setSensors(responseSensors.get(DashboardActivity.REQUEST_RESULT_OK));
                    notifyDataSetChanged();
                    // The reply names no service or room, which the star's dialog shows; they are
                    // this room's.
                    for (Sensor sensor : room.getSensors().getSensors()) {
                        sensor.setServiceDescription(room.getServiceName());
                        sensor.setRoomDescription(room.getName());
                    }
                    // The fragment gets a new Rooms that holds only this room, so it receives just
                    // this room's sensors.
                    sensorsByRoom.getRoomsList().add(room);

                    Fragment fragment = new SensorsFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("user", user);
                    args.putSerializable("rooms", sensorsByRoom);
                    args.putSerializable("networkStatus", true);
                    fragment.setArguments(args);
                    // Replaces whatever fragment is in content_frame; the transaction is not added
                    // to the back stack.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                } else {
                    // With no reply at all, the code is null; otherwise it is the non-OK first key
                    // the server sent.
                    Integer errorCode;
                    if (responseSensors != null) {
                        errorCode = responseSensors.keyAt(0);
                    } else {
                        errorCode = null;
                    }
                    ErrorMessage.showErrorMessage(context, errorCode, context.getString(R.string.error_get_widgets));
                }
                progressBar.setVisibility(View.GONE);
            });
        });

        return convertView;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at zero in every group, so the same id appears under different rooms.
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition must be below getChildrenCount for that group, and it is read from the
        // room's nested sensor holder.
        return rooms.getRoomsList().get(groupPosition).getSensors().getSensors().get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //Liste des Sensors
        if (convertView == null) {
            // Inflated against the parent for its layout params but not attached; the list
            // attaches the returned view itself.
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.search_room_item, parent, false);
        }

        final TextView sensor_name = convertView.findViewById(R.id.room_child_name);
        final TextView sensor_disabled = convertView.findViewById(R.id.sensor_disabled);
        final ImageView sensor_data = convertView.findViewById(R.id.room_child_data);
        final ImageView sensor_chart = convertView.findViewById(R.id.room_child_charts);
        final LinearLayout parameters_adapter_layout = convertView.findViewById(R.id.room_child_parameters);

        // Parameter rows are added to this layout further down. The rows a recycled view got on
        // earlier binds are removed first.
        parameters_adapter_layout.setVisibility(View.VISIBLE);
        parameters_adapter_layout.removeAllViews();
        final Sensor sensor = (Sensor) getChild(groupPosition, childPosition);

        sensor_name.setText(sensor.getFullDescription());

        // A disabled sensor hides both action icons and shows the disabled label, but its
        // parameter rows are still built below.
        if (!sensor.isEnable()) {
            sensor_disabled.setVisibility(View.VISIBLE);
            sensor_data.setVisibility(View.GONE);
            sensor_chart.setVisibility(View.GONE);
        } else {
            sensor_disabled.setVisibility(View.GONE);
            sensor_data.setVisibility(View.VISIBLE);
            sensor_chart.setVisibility(View.VISIBLE);

            // gérer les données
            sensor_data.setOnClickListener(v -> {
                // The room is looked up by group position at click time, not at bind time.
                final Room room = rooms.getRoomsList().get(groupPosition);

                // Asks the server for this one sensor only, by its id.
                serverConnection.getSensorById(context, user, sensor.getId(), responseSensor -> {
                    if (responseSensor != null && responseSensor.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                        Rooms sensorsByRoom = new Rooms();
                        // Clears the room's shared sensor list and puts only the fetched sensor in
                        // it. From then on this adapter's child count for the room is 1, and the
                        // list is told so.
                        room.getSensors().getSensors().clear();
                        room.getSensors().getSensors().add(responseSensor.get(DashboardActivity.REQUEST_RESULT_OK));
                        notifyDataSetChanged();
                        sensorsByRoom.getRoomsList().add(room);

                        Fragment fragment = new SensorsFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("user", user);
                        args.putSerializable("rooms", sensorsByRoom);
                        args.putSerializable("networkStatus", true);
                        fragment.setArguments(args);
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                    } else {
                        Integer errorCode;
                        if (responseSensor != null) {
                            errorCode = responseSensor.keyAt(0);
                        } else {
                            errorCode = null;
                        }
                        ErrorMessage.showErrorMessage(context, errorCode, context.getString(R.string.error_get_widgets));
                    }
                });

            });

            // gérer la partie graphique
            sensor_chart.setOnClickListener(v -> serverConnection.getSensorById(context, user, sensor.getId(), responseSensor -> {
                // This path changes no shared data: the fetched enable flag decides, so a sensor
                // disabled on the server since this bind gets a toast instead of the chart.
                if (responseSensor != null && responseSensor.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                    Sensor fetchedSensor = responseSensor.get(DashboardActivity.REQUEST_RESULT_OK);

                    if (fetchedSensor.isEnable()) {
                        Intent intent = new Intent(context, ChartActivity.class);
                        intent.putExtra("user", user);
                        intent.putExtra("sensor", fetchedSensor);
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getString(R.string.dashboard_click_sensor_disabled), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Integer errorCode;
                    if (responseSensor != null) {
                        errorCode = responseSensor.keyAt(0);
                    } else {
                        errorCode = null;
                    }
                    ErrorMessage.showErrorMessage(context, errorCode, context.getString(R.string.error_get_widgets));
                }
            }));
        }

        // liste des paramètres d'un Sensor
        for (final Parameter parameter : sensor.getParameters().getParameters()) {
            // A fresh row is inflated for every parameter on every bind; these inner rows are
            // never recycled.
            View parameters_adapter = LayoutInflater.from(context).inflate(R.layout.parameter_adapter, parent, false);
            TextView parameter_name = parameters_adapter.findViewById(R.id.parameter_name_adapter);
            LinearLayout parameter_layout_favorite = parameters_adapter.findViewById(R.id.layout_parameter_favorite_adapter);
            final ImageView parameter_favorite = parameters_adapter.findViewById(R.id.parameter_favorite_adapter);

            parameter_name.setText(parameter.getName());

            // The star starts filled or empty from the parameter's favorite flag.
            if (parameter.isFavorite()) {
                drawableFavorite = ContextCompat.getDrawable(context, R.drawable.ic_star_filled);
            } else {
                drawableFavorite = ContextCompat.getDrawable(context, R.drawable.ic_star_empty);
            }
            parameter_favorite.setImageDrawable(drawableFavorite);

            // isFavorite is read at tap time, so a second tap after a successful reply does the
            // opposite action.
            parameter_layout_favorite.setOnClickListener(v -> {
                if (parameter.isFavorite()) {
                    serverConnection.removeWidget(context, user, sensor.getId(), parameter.getId(), response -> {
                        // The reply is a nullable code; null means there was no reply and is
                        // checked before the compare.
                        if (response != null && response == DashboardActivity.REQUEST_RESULT_OK) {
                            // Only this row's flag and image change, through the captured views;
                            // the list itself is not refreshed.
                            parameter.setFavorite(false);
                            drawableFavorite = context.getResources().getDrawable(R.drawable.ic_star_empty);
                            parameter_favorite.setImageDrawable(drawableFavorite);
                        } else {
                            // On failure the flag and the star stay as they were.
                            ErrorMessage.showErrorMessage(context, response, context.getString(R.string.error_remove_widgets));
                        }
                    });
                } else {
                    serverConnection.addWidget(context, user, sensor.getId(), parameter.getId(), response -> {
                        if (response != null && response == DashboardActivity.REQUEST_RESULT_OK) {
                            parameter.setFavorite(true);
                            drawableFavorite = context.getResources().getDrawable(R.drawable.ic_star_filled);
                            parameter_favorite.setImageDrawable(drawableFavorite);
                        } else {
                            ErrorMessage.showErrorMessage(context, response, context.getString(R.string.error_add_widget));
                        }
                    });
                }
            });

            parameters_adapter_layout.addView(parameters_adapter);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; every action goes through the listeners set on their inner
        // views.
        return false;
    }
}
