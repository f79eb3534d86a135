/*
 * Shows one alarm's history as a fixed list with no filtering. Each row gets the value (with the
 * unit given at construction, shared by all rows), the coloured occurrence date, the status, the
 * comment, the user's name and a divider. Null comments, users and dates show the empty-value
 * text. The divider is hidden only on the last row.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.Alarms;

public class AlarmHistoryAdapter extends RecyclerView.Adapter<AlarmHistoryAdapter.AlarmViewHolder> {

    private Context context;
    private Alarms alarmList;
    /**
     * One unit for every row; null shows values without a unit.
     */
    private String unit;

    public AlarmHistoryAdapter(Context context, Alarms alarms, String unit) {
        this.context = context;
        alarmList = alarms;
        this.unit = unit;
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.alarm_history_adapter, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {

        Alarm alarm = alarmList.getAlarms().get(position);

        // Values are shown as stored, with no rounding.
        if (unit != null){
            holder.txt_value.setText(context.getString(R.string.dashboard_value_with_unit, alarm.getValue(), unit));
        } else {
            holder.txt_value.setText(alarm.getValue());
        }

        // The first 10 characters are taken as the day and the rest after index 11 as the time.
        // When the date is null, the empty value replaces the time text a recycled view held.
        if (alarm.getOccurrenceDate() != null) {
            // The day gets the primary colour and the time the text colour, joined by the
            // two-colour format resource and turned into spans by Html.fromHtml.
            String dateColor = "<font color='" + context.getResources().getColor(R.color.colorPrimary) + "'>" + alarm.getOccurrenceDate().substring(0, 10) + "</font>";
            String timeColor = "<font color='" + context.getResources().getColor(R.color.colorText) + "'>" + alarm.getOccurrenceDate().substring(11) + "</font>";
            String alarmDate = context.getString(R.string.break_line_with_different_colors, dateColor, timeColor);
            holder.txt_time.setText(Html.fromHtml(alarmDate), TextView.BufferType.SPANNABLE);
        } else {
            holder.txt_time.setText(context.getString(R.string.empty_value));
        }

        holder.txt_state.setText(alarm.getStatus().getValue());

        // The empty value is always set when the comment is null, so a recycled row never keeps an
        // earlier alarm's comment.
        if (alarm.getComment() == null) {
            holder.txt_comment.setText(context.getString(R.string.empty_value));
        } else {
            holder.txt_comment.setText(alarm.getComment());
        }

        // Only the user's name is shown; a null user gets the empty value for the same recycling
        // reason.
        if (alarm.getUser() == null) {
            holder.txt_user.setText(context.getString(R.string.empty_value));
        } else {
            holder.txt_user.setText(alarm.getUser().getName());
        }

        // Visibility is set both ways because a holder that was the last row may be rebound to
        // another position.
        if (position == getItemCount()-1)
            holder.view_line.setVisibility(View.GONE);
        else
            holder.view_line.setVisibility(View.VISIBLE);

    }

    @Override
    public int getItemCount() {
        return alarmList.getAlarms().size();
    }

    class AlarmViewHolder extends RecyclerView.ViewHolder {

        private TextView txt_value;
        private TextView txt_time;
        private TextView txt_state;
        private TextView txt_comment;
        private TextView txt_user;
        private View view_line;

        private AlarmViewHolder(View view) {
            super(view);
            txt_value = view.findViewById(R.id.alarm_value);
            txt_time = view.findViewById(R.id.alarm_date);
            txt_state = view.findViewById(R.id.alarm_state);
            txt_comment = view.findViewById(R.id.alarm_comment);
            txt_user = view.findViewById(R.id.alarm_user);
            view_line = view.findViewById(R.id.division);
        }
    }

}
