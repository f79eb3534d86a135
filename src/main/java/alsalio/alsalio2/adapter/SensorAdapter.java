/*
 * Lists sensors one row each, with the name and serial number, and with a transport icon, a
 * disabled label and a virtual tag shown or hidden from the sensor's flags. Each row nests a
 * ListView of that sensor's parameters, driven by a new SensorParameterAdapter and sized to its
 * rows. Tapping the name fetches the sensor again by id and opens ChartActivity only if the
 * fetched copy has parameters; otherwise it shows a short toast, or an error message when the
 * request fails.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.sensor.SensorType;
import alsalio.alsalio2.sensor.Sensors;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ExpandableAdapterUtilities;
import alsalio.alsalio2.utils.ServerConnection;

class SensorAdapter extends BaseAdapter {
    private ServerConnection serverConnection = new ServerConnection();
    private Context context;
    private User user;
    private Sensors sensors;

    //Liste de Sensors avec leurs paramètres
    SensorAdapter (Context context, User user, Sensors sensors) {
        this.context = context;
        this.sensors = sensors;
        this.user = user;
    }

    @Override
    public int getCount() {
        return sensors.getSensors().size();
    }

    @Override
    public Object getItem(int position) {
        return sensors.getSensors().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the sensor ids, so they follow the data rather than the row position.
        return sensors.getSensors().get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sensor_adapter, parent, false);
        }

        TextView sensor_name = convertView.findViewById(R.id.sensor_name);
        ImageView sensor_icon_transport = convertView.findViewById(R.id.img_sensor_transport);
        TextView sensor_disabled = convertView.findViewById(R.id.sensor_disabled);
        ListView sensor_parameters_values = convertView.findViewById(R.id.sensor_parameters_values);
        TextView sensor_tag_virtual = convertView.findViewById(R.id.tag_virtual_sensor);

        Sensor sensor = sensors.getSensors().get(position);

        // The name is shown with the serial number through the name_with_parenthesis format.
        sensor_name.setText(context.getString(R.string.name_with_parenthesis, sensor.getFullDescription(), sensor.getSerialNumber()));

        // equals is called on the sensor type itself, so every sensor here needs a non-null type.
        if (sensor.getSensorType().equals(SensorType.TRANSPORT)) {
            sensor_icon_transport.setVisibility(View.VISIBLE);
        } else {
            sensor_icon_transport.setVisibility(View.GONE);
        }

        if (!sensor.isEnable()) {
            sensor_disabled.setVisibility(View.VISIBLE);
        } else {
            sensor_disabled.setVisibility(View.GONE);
        }

        if (sensor.isVirtual()) {
            sensor_tag_virtual.setVisibility(View.VISIBLE);
        } else {
            sensor_tag_virtual.setVisibility(View.GONE);
        }

        // A new parameter adapter is built on every bind, so a recycled row shows the parameters
        // of the sensor now bound, not the previous one.
        SensorParameterAdapter sensorParameterAdapter = new SensorParameterAdapter(context, user, sensor);
        sensor_parameters_values.setAdapter(sensorParameterAdapter);

        // The nested list takes no clicks itself; its parameter rows set listeners on their own
        // views.
        sensor_parameters_values.setClickable(false);

        // The adapter is set first, so the list handed over for sizing already holds this sensor's
        // parameter rows.
        ExpandableAdapterUtilities.changeListViewHeightBasedOnChildren(sensor_parameters_values);

        // The listener captures this bind's sensor, so a recycled row opens the chart for the
        // sensor it now shows.
        sensor_name.setOnClickListener(v -> serverConnection.getSensorById(context, user, sensor.getId(), responseSensor -> {
            if (responseSensor != null && responseSensor.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                Sensor fetchedSensor = responseSensor.get(DashboardActivity.REQUEST_RESULT_OK);

                // A fetched sensor whose parameters are null or empty gets a short toast with the
                // error_get_widgets text instead of the chart.
                if (fetchedSensor.getParameters() != null && !fetchedSensor.getParameters().getParameters().isEmpty()) {
                    Intent intent = new Intent(context, ChartActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("sensor", fetchedSensor);
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.error_get_widgets), Toast.LENGTH_SHORT).show();
                }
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
        }));

        return convertView;
    }
}
