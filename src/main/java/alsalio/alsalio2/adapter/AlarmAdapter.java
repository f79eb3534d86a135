/*
 * Shows alarms in a RecyclerView and lets a search text narrow them by sensor name or occurrence
 * date. The adapter holds the full alarm list and the list now shown; both start as the same
 * Alarms object. The filter builds a new Alarms from the full list, and publishResults swaps it in
 * and redraws, so binding, counting and getAlarm all index the shown rows. The tab chosen at
 * construction fixes each row's form: tab 0 shows the status and a checkbox, and any other tab
 * shows the last action date there and hides the checkbox and divider.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.Alarms;

public class AlarmAdapter extends RecyclerView.Adapter<AlarmAdapter.AlarmViewHolder> implements Filterable {

    private Context context;
    /**
     * Full list the filter always searches; the filter never changes it.
     */
    private Alarms alarmListOriginal;
    /**
     * Rows now on screen; replaced by each filter result and read by every position-based method.
     */
    private Alarms alarmListFiltered;
    private AlarmsFilter alarmsFilter;
    /**
     * Fixed for the adapter's life; 0 selects the status-and-checkbox row form.
     */
    private int tabSelected;

    public AlarmAdapter(Context context, Alarms alarms, int tabSelected) {
        this.context = context;
        alarmListOriginal = alarms;
        alarmListFiltered = alarms;
        this.tabSelected = tabSelected;
        // Creates the filter now, so later getFilter calls return this same instance.
        getFilter();
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_adapter, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {

        Alarm alarm = alarmListFiltered.getAlarms().get(position);

        holder.txt_location.setText(alarm.getRoomName());
        holder.tx_sensorName.setText(alarm.getSensorName());

        String value;

        // Values with a dot are parsed and rounded to two decimals, e.g. "21.456" becomes "21.46";
        // Locale.ENGLISH keeps the dot as the separator. A dotted value that is not a number makes
        // Float.valueOf throw NumberFormatException.
        if (alarm.getValue().contains("."))
            value = String.format(Locale.ENGLISH,"%.2f", Float.valueOf(alarm.getValue()));
        else
            value = alarm.getValue();

        // With no unit the bare value is shown; otherwise the value and unit go through the format
        // resource.
        if (alarm.getParameter().getUnit() != null) {
            holder.txt_alarmValue.setText(context.getString(R.string.dashboard_value_with_unit, value, alarm.getParameter().getUnit()));
        } else {
            holder.txt_alarmValue.setText(value);
        }

        holder.txt_alarmValue.setTextColor(alarm.getAlarmColor());
        holder.txt_sensorParameter.setText(alarm.getParameter().getName());

        // The date is assumed to hold the day in its first 10 characters and the time from index
        // 11 on, with one separator between them. A shorter string throws. When the date is null
        // the empty value is shown, so a recycled row keeps no date of the alarm it last showed.
        if (alarm.getOccurrenceDate() != null) {
            // Day and time get separate font colours, and Html.fromHtml turns the font tags into
            // spans on the text.
            String dateColor = "<font color='" + context.getResources().getColor(R.color.colorPrimary) + "'>" + alarm.getOccurrenceDate().substring(0, 10) +"</font>";
            String timeColor = "<font color='" + context.getResources().getColor(R.color.colorText) + "'>" + alarm.getOccurrenceDate().substring(11) +"</font>";
            String alarmDate = context.getString(R.string.break_line_with_different_colors, dateColor, timeColor);
            holder.txt_alarmDate.setText(Html.fromHtml(alarmDate), TextView.BufferType.SPANNABLE);
        } else {
            holder.txt_alarmDate.setText(context.getString(R.string.empty_value));
        }

        // Tab 0 shows the alarm's status; other tabs use the same field for the last action date.
        if (tabSelected == 0) {

            holder.checkBox.setVisibility(View.VISIBLE);
            holder.rowDivision.setVisibility(View.VISIBLE);
            holder.txt_alarmStatus.setText(alarm.getStatus().getValue());

            // Both states are set because holders are recycled; setting only true would leave a
            // reused checkbox ticked for an unchecked alarm.
            if (alarm.isChecked())
                holder.checkBox.setChecked(true);
            else
                holder.checkBox.setChecked(false);

        } else {

            // The last action date is split the same way as the occurrence date: first 10
            // characters, then from index 11.
            String dateColor = "<font color='" + context.getResources().getColor(R.color.colorPrimary) + "'>" + alarm.getLastActionDate().substring(0, 10) +"</font>";
            String timeColor = "<font color='" + context.getResources().getColor(R.color.colorText) + "'>" + alarm.getLastActionDate().substring(11) +"</font>";
            String alarmLastAction = context.getString(R.string.break_line_with_different_colors, dateColor, timeColor);

            holder.txt_alarmStatus.setText(Html.fromHtml(alarmLastAction), TextView.BufferType.SPANNABLE);
            // GONE rather than INVISIBLE, so the hidden checkbox and divider take no space in the
            // row.
            holder.checkBox.setVisibility(View.GONE);
            holder.rowDivision.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list, so the RecyclerView only knows about matching rows.
        return alarmListFiltered.getAlarms().size();
    }

    @Override
    public Filter getFilter() {
        if (alarmsFilter == null)
            alarmsFilter = new AlarmsFilter();
        return alarmsFilter;
    }

    /**
     * Position indexes the filtered list, so it matches what the row at that position shows.
     */
    public Alarm getAlarm(int position) {
        return alarmListFiltered.getAlarms().get(position);
    }

    private class AlarmsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the original Alarms object itself, which ends the
            // filtering.
            if (constraint != null && constraint.length() > 0) {
                Alarms alarms = new Alarms();

                // Sensor names are matched ignoring case; dates are matched as written and skipped
                // when null. E.g. "temp" matches a sensor named "Room Temp".
                for (int i = 0 ; i < alarmListOriginal.getAlarms().size(); i++) {
                    String alarmSensor = alarmListOriginal.getAlarms().get(i).getSensorName().toLowerCase();
                    String alarmDate = alarmListOriginal.getAlarms().get(i).getOccurrenceDate();
                    if (alarmSensor.contains(constraint.toString().toLowerCase()) || (alarmDate != null && alarmDate.contains(constraint.toString())))
                        alarms.getAlarms().add(alarmListOriginal.getAlarms().get(i));
                }

                results.count = alarms.getAlarms().size();
                results.values = alarms;
            } else {
                results.count = alarmListOriginal.getAlarms().size();
                results.values = alarmListOriginal;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // android.widget.Filter calls this on the UI thread, so the list swap and redraw
            // happen there and not on the worker thread.
            alarmListFiltered = (Alarms) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up each row's views once, so binding only sets their content.
     */
    class AlarmViewHolder extends RecyclerView.ViewHolder {

        private TextView txt_location;
        private TextView tx_sensorName;
        private TextView txt_alarmValue;
        private TextView txt_sensorParameter;
        private TextView txt_alarmDate;
        private TextView txt_alarmStatus;
        private CheckBox checkBox;
        private View rowDivision;

        private AlarmViewHolder(View view) {
            super(view);
            txt_location = view.findViewById(R.id.alarm_sensor_location);
            tx_sensorName = view.findViewById(R.id.alarm_sensor_name);
            txt_alarmValue = view.findViewById(R.id.alarm_value);
            txt_sensorParameter = view.findViewById(R.id.alarm_sensor_parameter);
            txt_alarmDate = view.findViewById(R.id.alarm_date);
            txt_alarmStatus = view.findViewById(R.id.alarm_status);
            checkBox = view.findViewById(R.id.alarm_checkbox);
            rowDivision = view.findViewById(R.id.last_division);
        }
    }

}
