/*
 * Draws one row per parameter of a single sensor: star, icon, name, last value with its unit and
 * alarm colour, last date with an error bubble, and an alarm icon that may blink. The parameter
 * list is read from the sensor once, in the constructor, and favorite changes are written into
 * that same list. Tapping the star adds a widget on the server at once, or removes it after a
 * confirm dialog. Either way, an OK reply flips the flag and redraws the rows through
 * notifyDataSetChanged. Tapping the icon, name, value or date fetches the sensor again and opens
 * its chart.
 */
package alsalio.alsalio2.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

class SensorParameterAdapter extends BaseAdapter {
    private ServerConnection serverConnection = new ServerConnection();
    private Context context;
    private Sensor sensor;
    private User user;
    /**
     * Read once in the constructor; every row and every favorite update go through this reference.
     */
    private Parameters parameters;

    SensorParameterAdapter(Context context, User user, Sensor sensor) {
        this.context = context;
        this.sensor = sensor;
        this.user = user;
        this.parameters = sensor.getParameters();
    }

    @Override
    public int getCount() {
        return parameters.getParameters().size();
    }

    @Override
    public Object getItem(int position) {
        return parameters.getParameters().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sensor_parameter_adapter, parent, false);
        }

        final ImageView parameter_icon = convertView.findViewById(R.id.sensor_parameter_icon);
        final ImageView parameter_favorite = convertView.findViewById(R.id.sensor_parameter_favorite);
        final TextView parameter_name = convertView.findViewById(R.id.sensor_parameter_name);
        final TextView parameter_last_value = convertView.findViewById(R.id.sensor_parameter_value);
        final TextView parameter_last_update = convertView.findViewById(R.id.sensor_parameter_date);
        final ImageView parameter_alarm = convertView.findViewById(R.id.sensor_parameter_alarm);

        final Parameter parameter = parameters.getParameters().get(position);

        // The star is set from the flag on every bind; this is how notifyDataSetChanged makes a
        // changed favorite visible.
        if (parameter.isFavorite()) {
            parameter_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_filled));
        } else {
            parameter_favorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_empty));
        }

        parameter_name.setText(parameter.getName());
        parameter_icon.setImageDrawable(parameter.getIconParameter(context, parameter.getIconName()));

        // A recycled view first drops the value, colour, date, error bubble and alarm of the
        // parameter it showed before; a disabled parameter shows none of them.
        parameter_last_value.setText(null);
        parameter_last_value.setTextColor(ContextCompat.getColor(context, R.color.color_no_data));
        parameter_last_update.setText(null);
        parameter_last_update.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        parameter_alarm.setVisibility(View.GONE);
        // Also stops any animation an earlier bind left running on the value view.
        parameter_last_value.clearAnimation();
        if (parameter.isEnable()) {
            if (parameter.getLastValue() != null) {
                // Binary values are shown exactly as sent; any other type gets its unit through
                // dashboard_value_with_unit.
                if (parameter.getParameterType().equals(ParameterType.binary)) {
                    parameter_last_value.setText(parameter.getLastValue());
                } else {
                    parameter_last_value.setText(context.getString(R.string.dashboard_value_with_unit, parameter.getLastValue(), parameter.getUnit()));
                }

                // Without an alarm colour, the value keeps the no-data colour and the alarm icon
                // stays hidden even when the parameter is under alarm.
                if (parameter.getColorAlarmStatus() != null) {
                    parameter_last_value.setTextColor(parameter.getColorAlarmStatus());

                    // The alarm icon shows and blinks under alarm.
                    if (parameter.isUnderAlarm()) {
                        parameter_alarm.setVisibility(View.VISIBLE);
                        Utilities.isToBlink(context, parameter, parameter_alarm, parameter_last_value);
                    }
                }

                // The date and the bubble appear only when a value exists and a date is set; on
                // this path the error text itself is not shown, only the bubble.
                if (parameter.getLastDate() != null) {
                    parameter_last_update.setText(parameter.getLastDate());

                    //******** la gestion du message d'erreur ************
                    if (parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()) {
                        //Message d'erreur
                        final Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_speech_bubble_alert);
                        // If the drawable cannot be loaded, the date shows without a bubble.
                        if (img != null) {
                            img.setTint(ContextCompat.getColor(context, R.color.color_no_data));
                            parameter_last_update.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
                        }
                        //*****************************************************
                    }
                }
            } else {
                // With no value, the date line shows the last error text if there is one, else a
                // dash.
                parameter_last_value.setText(context.getString(R.string.sensors_without_data));

                if (parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()) {
                    parameter_last_update.setText(parameter.getLastErrorEvent());
                } else {
                    parameter_last_update.setText("-");
                }
            }
        }

        //Gérer les paramètres favoris
        parameter_favorite.setOnClickListener(v -> {
            if (parameter.isFavorite()) {
                // Removing asks for confirmation first, while adding below goes straight to the
                // server with no dialog.
                final AlertDialog alertDialog;
                alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(context.getString(R.string.dashboard_remove_favorite, parameter.getName(), sensor.getShortDescription(), sensor.getServiceDescription(), sensor.getRoomDescription()));

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel),
                        (dialog, which) -> alertDialog.dismiss());

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.alert_dialog_remove),
                        (dialog, which) -> serverConnection.removeWidget(context, user, sensor.getId(), parameter.getId(), response ->
                                {
                                    if (response != null && response == DashboardActivity.REQUEST_RESULT_OK) {
                                        // The flag is set through the list at the captured
                                        // position, then every row redraws so the star matches it.
                                        parameters.getParameters().get(position).setFavorite(false);
                                        notifyDataSetChanged();
                                    } else {
                                        // On failure the flag is left as it was.
                                        ErrorMessage.showErrorMessage(context, response, context.getString(R.string.error_remove_widgets));
                                    }
                                })
                );

                // The colours are set in the show listener because getButton returns null until
                // the dialog has been shown.
                alertDialog.setOnShowListener(dialogInterface -> {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                });
                alertDialog.show();
            } else {
                serverConnection.addWidget(context, user, sensor.getId(), parameter.getId(), response -> {
                    if (response != null && response == DashboardActivity.REQUEST_RESULT_OK) {
                        parameters.getParameters().get(position).setFavorite(true);
                        notifyDataSetChanged();
                    } else {
                        ErrorMessage.showErrorMessage(context, response, context.getString(R.string.error_add_widget));
                    }
                });
            }
        });

        // Icon, name, value and date all lead to the same chart; which parameter was tapped is not
        // passed on.
        parameter_icon.setOnClickListener(v -> showChart());

        parameter_name.setOnClickListener(v -> showChart());

        parameter_last_value.setOnClickListener(v -> showChart());

        parameter_last_update.setOnClickListener(v -> showChart());

        return convertView;
    }

    private void showChart() {
        // Fetches the sensor again by id and hands the fetched copy, with the user, to
        // ChartActivity.
        serverConnection.getSensorById(context, user, sensor.getId(), responseSensor -> {
            if (responseSensor != null && responseSensor.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                Sensor sensorChart = responseSensor.get(DashboardActivity.REQUEST_RESULT_OK);
                Intent intent = new Intent(context, ChartActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("sensor", sensorChart);
                context.startActivity(intent);
            } else {
                // The code is null when there was no reply; otherwise it is the non-OK first key.
                Integer errorCode;
                if (responseSensor != null) {
                    errorCode = responseSensor.keyAt(0);
                } else {
                    errorCode = null;
                }
                ErrorMessage.showErrorMessage(context, errorCode, context.getString(R.string.error_get_widgets));
            }
        });
    }
}
