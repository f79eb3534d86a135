/*
 * Builds the dialog in which a user sets one alarm, or a batch of alarms, to closed or under
 * analysis with a required comment, and reports the outcome through a CallBack keyed by a result
 * code. createValidationAlert fills the views and starts GetDefaultComments to load suggested
 * comments into the spinner. It wires each button to ServerConnection: a single alarm goes through
 * validateOneAlarm and a batch through validateAlarmsOnBulk. Two static fields are shared by every
 * dialog: comments holds the suggestion list, and alarmsClosed keeps the last closed batch until
 * updateAlarmsList strips it from a list.
 */
package alsalio.alsalio2.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.AlarmState;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.parameter.ConfigParameterAlarm;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.user.User;

/**
 * Class used to create the PopUp for the validation of the alarms by the user.
 */
public class AlarmValidation {

    /**
     * Set only after the server accepts a bulk close. updateAlarmsList removes these alarms from a
     * list and then clears this field, but only when it held at least one alarm.
     */
    private static Alarms alarmsClosed;
    /**
     * Suggestions shared by every dialog. A successful non-empty load replaces the list and puts a
     * prompt entry at index 0. Each single-alarm comment saved with the add option checked is
     * appended. Because the list is static, a later dialog shows a list loaded by an earlier one
     * at once.
     */
    private static ArrayList<String> comments = new ArrayList<>();

    /**
     * Create a popUp for the user to change the status of one alarm or of several alarms at once.
     *
     * @param context The activity related.
     * @param user The current user.
     * @param alarm The alarm, used when alarms is null.
     * @param alarms The alarms to validate on bulk, or null.
     * @param totalAlarmsOpened The view showing the total of alarms opened, can be null.
     * @param back The callback with the results.
     */
    public static void createValidationAlert(Context context, User user, @Nullable Alarm alarm, @Nullable Alarms alarms, @Nullable TextView totalAlarmsOpened, final CallBack<SparseArray<Alarm>> back) {

        ProgressBar progressValidation;
        ImageView closeDialog;
        Button btn_validation_closed, btn_validation_under_analysis;
        TextView alarm_validation_title, sensorDetails, validation_more_options;
        LinearLayout alarmInfo;
        EditText comment;
        Spinner spinnerComments;
        CheckBox addComment;
        // Day, hour and minute strings chosen in the pickers. In single mode the array is seeded
        // from the alarm and updated by the picker listeners; in bulk mode all three entries stay
        // null.
        String[] newResolutionTime = new String[3];
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alarm_validation);
        // Touches outside the window do not dismiss the dialog, so it is normally left through a
        // button or the close icon, and each of these reports to the callback.
        dialog.setCanceledOnTouchOutside(false);

        progressValidation = dialog.findViewById(R.id.progress_validation);
        closeDialog = dialog.findViewById(R.id.dismiss_dialog);
        alarm_validation_title = dialog.findViewById(R.id.dialog_alarm_validation_title);
        sensorDetails = dialog.findViewById(R.id.sensor_info);
        alarmInfo = dialog.findViewById(R.id.alarm_info);
        spinnerComments = dialog.findViewById(R.id.spinner_comments);
        comment = dialog.findViewById(R.id.comment_alarm_validation);
        addComment = dialog.findViewById(R.id.add_comment);
        validation_more_options = dialog.findViewById(R.id.validate_more_options);
        btn_validation_under_analysis = dialog.findViewById(R.id.btn_alarm_under_analysis);
        // Index 0 of getCompoundDrawablesRelative is the start side, so the layout must give both
        // buttons a start drawable, or this call fails.
        btn_validation_under_analysis.getCompoundDrawablesRelative()[0].setColorFilter(ContextCompat.getColor(context, R.color.colorText), PorterDuff.Mode.SRC_ATOP);
        btn_validation_closed = dialog.findViewById(R.id.btn_alarm_solved);
        btn_validation_closed.getCompoundDrawablesRelative()[0].setColorFilter(ContextCompat.getColor(context, R.color.colorText), PorterDuff.Mode.SRC_ATOP);

        // The spinner is passed as the task's view so that the load callback can set its adapter
        // and show it, even if the check further down has hidden it first.
        new GetDefaultComments(context, user).execute(spinnerComments);

        // Single-alarm mode. With no batch, alarm must be non-null, because its fields are read
        // here without checks.
        if (alarms == null) {
            alarmInfo.setVisibility(View.VISIBLE);
            validation_more_options.setVisibility(View.VISIBLE);
            ImageView parameterIcon = dialog.findViewById(R.id.parameter_icon);
            TextView parameterCurrentValue = dialog.findViewById(R.id.alarm_value);
            TextView parameterAlarmDate = dialog.findViewById(R.id.alarm_date);
            TextView parameterLastValue = dialog.findViewById(R.id.alarm_current_value);
            TextView parameterLastDate = dialog.findViewById(R.id.alarm_current_date);
            LinearLayout resolutionTimeContainer = dialog.findViewById(R.id.resolutionTime);
            TextView validation_resolution_time_title = dialog.findViewById(R.id.number_picker_title);
            validation_resolution_time_title.setText(R.string.alarm_validation_resolution_time);
            NumberPicker picker_days = dialog.findViewById(R.id.picker_days);
            picker_days.setMaxValue(31);
            picker_days.setMinValue(0);
            NumberPicker picker_hours = dialog.findViewById(R.id.picker_hours);
            picker_hours.setMaxValue(23);
            picker_hours.setMinValue(0);
            NumberPicker picker_minutes = dialog.findViewById(R.id.picker_minutes);
            picker_minutes.setMinValue(0);
            // Minutes offered are the multiples of the sensor polling time below 59
            ArrayList<String> minutesDisplayed = new ArrayList<>();
            // Example: with a polling time of 15 the labels are 0, 15, 30 and 45, and the loop
            // breaks at 60. The polling time must parse as an integer. If it is 0, every product
            // is 0 and the loop adds 59 zero labels.
            for (int i = 0; i < 59; i++) {
                int minutes = (i * Integer.parseInt(alarm.getSensorPollingTime()));
                if (minutes < 59) {
                    minutesDisplayed.add(String.valueOf(minutes));
                } else {
                    break;
                }
            }
            // The picker holds indexes 0 to size-1 and displays the labels, so its value is an
            // index into minutesDisplayed, not a number of minutes.
            picker_minutes.setMaxValue(minutesDisplayed.size() - 1);
            String[] minutesArray = new String[minutesDisplayed.size()];
            minutesArray = minutesDisplayed.toArray(minutesArray);
            picker_minutes.setDisplayedValues(minutesArray);
            // Stored days and hours become picker values directly and must parse as integers.
            // Stored minutes are matched against the labels, and a value that is not a label
            // leaves the picker at index 0.
            if (alarm.getResolutionTime()[0] != null)
                picker_days.setValue(Integer.parseInt(alarm.getResolutionTime()[0]));
            if (alarm.getResolutionTime()[1] != null)
                picker_hours.setValue(Integer.parseInt(alarm.getResolutionTime()[1]));
            if (alarm.getResolutionTime()[2] != null) {
                for (int i = 0; i < minutesArray.length; i++) {
                    String value = minutesArray[i];
                    if (value.equals(alarm.getResolutionTime()[2])) {
                        picker_minutes.setValue(i);
                        break;
                    }
                }
            }
            // Recolours each picker and hides its selection divider; see setNumberPickerStyle.
            setNumberPickerStyle(context, picker_days);
            setNumberPickerStyle(context, picker_hours);
            setNumberPickerStyle(context, picker_minutes);
            alarm_validation_title.setText(context.getString(R.string.data_with_white_space, alarm.getSensorName(), alarm.getParameter().getName()));
            sensorDetails.setText(context.getString(R.string.alarm_config_sensor_details, alarm.getRoomName(), alarm.getOrganizationName(), alarm.getServiceName()));
            parameterIcon.setImageDrawable(alarm.getParameter().getIconParameter(context, alarm.getParameter().getIconName()));
            if (alarm.getValue() != null) {
                String alarmCurrentValue;
                // A binary value of 1.00 or 0.00 shows the status label of the first alarm config,
                // and any other binary value is shown raw. Other types must parse as floats and
                // show two decimals, with the unit added when present; for example, 3.5 becomes
                // 3.50 before the unit is added.
                if (alarm.getParameter().getParameterType().equals(ParameterType.binary)) {
                    if (alarm.getValue().equals("1.00")) {
                        alarmCurrentValue = ((ConfigParameterAlarm) alarm.getParameter().getConfigsParameterAlarm().getConfigs().get(0)).getStatusOne();
                    } else if (alarm.getValue().equals("0.00")) {
                        alarmCurrentValue = ((ConfigParameterAlarm) alarm.getParameter().getConfigsParameterAlarm().getConfigs().get(0)).getStatusZero();
                    } else
                        alarmCurrentValue = alarm.getValue();
                } else {
                    // Locale.ENGLISH keeps a decimal point whatever the device locale is.
                    alarmCurrentValue = String.format(Locale.ENGLISH, "%.2f", Float.valueOf(alarm.getValue()));
                    if (alarm.getParameter().getUnit() != null)
                        alarmCurrentValue = context.getString(R.string.dashboard_value_with_unit, alarmCurrentValue, alarm.getParameter().getUnit());
                }
                if (alarm.getOccurrenceDate() != null) {
                    parameterAlarmDate.setText(alarm.getOccurrenceDate());
                }
                parameterCurrentValue.setText(alarmCurrentValue);

                if (alarm.getAlarmColor() != null) {
                    parameterCurrentValue.setTextColor(alarm.getAlarmColor());
                }
            } else
                parameterCurrentValue.setText(context.getString(R.string.dashboard_widget_without_data));
            // Latest reading of the parameter. Binary readings are shown raw here, without the
            // status labels used for the alarm value above.
            if (alarm.getParameter().getLastValue() != null) {
                String parameterLast;
                if (alarm.getParameter().getParameterType().equals(ParameterType.binary)) {
                    parameterLast = alarm.getParameter().getLastValue();
                    parameterLastValue.setText(parameterLast);
                } else {
                    parameterLast = String.format(Locale.ENGLISH, "%.2f", Float.valueOf(alarm.getParameter().getLastValue()));
                    if (alarm.getParameter().getUnit() != null)
                        parameterLast = context.getString(R.string.dashboard_value_with_unit, parameterLast, alarm.getParameter().getUnit());
                    parameterLastValue.setText(parameterLast);
                }
                if (alarm.getParameter().getColorAlarmStatus() != null) {
                    parameterLastValue.setTextColor(alarm.getParameter().getColorAlarmStatus());
                    // Blinking starts only when the parameter has an alarm colour and is flagged
                    // as under alarm; the icon argument is null.
                    if (alarm.getParameter().isUnderAlarm())
                        Utilities.isToBlink(context, alarm.getParameter(), null, parameterLastValue);
                }
            } else {
                parameterLastValue.setText(R.string.dashboard_widget_without_data);
                parameterLastValue.setTextColor(context.getResources().getColor(R.color.color_no_data));
            }
            // When a last date exists, a non-empty error event is flagged by a tinted
            // speech-bubble icon at the end of the date. Without a last date, the error event text
            // takes the date's place, or a fixed message appears when there is no error event.
            if (alarm.getParameter().getLastDate() != null) {
                parameterLastDate.setText(alarm.getParameter().getLastDate());
                if (alarm.getParameter().getLastErrorEvent() != null && !alarm.getParameter().getLastErrorEvent().isEmpty()) {
                    Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_speech_bubble_alert);
                    if (drawable != null) {
                        drawable.setTint(ContextCompat.getColor(context, R.color.color_no_data));
                        parameterLastDate.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                    }
                }
            } else {
                if (alarm.getParameter().getLastErrorEvent() != null && !alarm.getParameter().getLastErrorEvent().isEmpty()) {
                    parameterLastDate.setText(alarm.getParameter().getLastErrorEvent());
                } else {
                    parameterLastDate.setText(R.string.alarm_validation_without_current_date);
                }
            }
            // Shows or hides the resolution-time pickers; their starting visibility comes from the
            // layout.
            validation_more_options.setOnClickListener(v -> {
                if (resolutionTimeContainer.getVisibility() == View.GONE) {
                    resolutionTimeContainer.setVisibility(View.VISIBLE);
                } else {
                    resolutionTimeContainer.setVisibility(View.GONE);
                }
            });
            // newResolutionTime is a separate array, so picker edits reach the alarm only when a
            // button passes it to setResolutionTime.
            newResolutionTime[0] = alarm.getResolutionTime()[0];
            newResolutionTime[1] = alarm.getResolutionTime()[1];
            newResolutionTime[2] = alarm.getResolutionTime()[2];
            // Each listener stores the new value as a string. The comparison only skips rewriting
            // an equal value, so the result is the same as a plain assignment.
            picker_days.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
                if (newResolutionTime[0] != null) {
                    if (newValue != Integer.parseInt(newResolutionTime[0])) {
                        newResolutionTime[0] = String.valueOf(newValue);
                    }
                } else {
                    newResolutionTime[0] = String.valueOf(newValue);
                }
            });
            picker_hours.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
                if (newResolutionTime[1] != null) {
                    if (newValue != Integer.parseInt(newResolutionTime[1])) {
                        newResolutionTime[1] = String.valueOf(newValue);
                    }
                } else {
                    newResolutionTime[1] = String.valueOf(newValue);
                }
            });
            picker_minutes.setOnValueChangedListener((numberPicker, oldValue, newValue) -> {
                if (newResolutionTime[2] != null) {
                    // newValue is an index into the displayed minutes, so the stored value is the label,
                    // not the index.
                    if (!Integer.valueOf(minutesDisplayed.get(newValue)).equals(Integer.valueOf(newResolutionTime[2]))) {
                        newResolutionTime[2] = minutesDisplayed.get(newValue);
                    }
                } else {
                    newResolutionTime[2] = minutesDisplayed.get(newValue);
                }
            });
        } else {
            // Bulk mode hides the per-alarm details and the resolution time, and the subtitle
            // formats the number of alarms in the batch with MessageFormat.
            alarmInfo.setVisibility(View.GONE);
            validation_more_options.setVisibility(View.GONE);
            alarm_validation_title.setText(context.getString(R.string.alarm_validation_title));
            sensorDetails.setText(MessageFormat.format(context.getText(R.string.alarm_validation_total_alarms).toString(), alarms.getAlarms().size()));
        }
        // Uses suggestions already cached by an earlier dialog. When none are cached, the spinner
        // stays hidden until GetDefaultComments fills it.
        if (!comments.isEmpty()) {
            ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_layout, comments);
            spinnerComments.setAdapter(adapter);
        } else {
            spinnerComments.setVisibility(View.GONE);
        }
        spinnerComments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt inserted by the loader, so choosing it leaves the
                // comment alone. Any other choice copies the suggestion into the comment field and
                // clears its error.
                if (i != 0) {
                    comment.setText(adapterView.getSelectedItem().toString());
                    comment.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the error and deselects both buttons, so neither stays
                // highlighted from an earlier attempt.
                comment.setError(null);
                if (btn_validation_closed.isSelected())
                    btn_validation_closed.setSelected(false);
                if (btn_validation_under_analysis.isSelected())
                    btn_validation_under_analysis.setSelected(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // An empty comment keeps the dialog open with an error on the field and this button
        // selected. Otherwise both buttons are disabled while the request runs, and the dialog
        // closes when the server answers, whether it accepts or refuses.
        btn_validation_closed.setOnClickListener(view -> {
            btn_validation_closed.setSelected(true);
            btn_validation_under_analysis.setSelected(false);
            if (comment.getText().toString().isEmpty()) {
                comment.setError(context.getString(R.string.error_comment));
                comment.requestFocus();
            } else {
                progressValidation.setVisibility(View.VISIBLE);
                progressValidation.bringToFront();
                btn_validation_closed.setEnabled(false);
                btn_validation_under_analysis.setEnabled(false);
                if (alarms != null) {
                    // On success the batch is stored in alarmsClosed for updateAlarmsList, and the
                    // caller receives only the success key with a null alarm. On failure no result
                    // is sent, but the dialog still closes.
                    new ServerConnection().validateAlarmsOnBulk(context, user, alarms, AlarmState.closed, comment.getText().toString(), addComment.isChecked(), result -> {
                        if (result) {
                            // The opened total is refreshed only when the dialog belongs to
                            // DashboardActivity and a counter view was given.
                            if (context instanceof DashboardActivity) {
                                if (totalAlarmsOpened != null)
                                    updateTotalAlarmsOpened(context, user, totalAlarmsOpened);
                            }
                            alarmsClosed = alarms;
                            SparseArray<Alarm> resultArray = new SparseArray<>();
                            resultArray.put(DashboardActivity.REQUEST_RESULT_OK, null);
                            back.getResult(resultArray);
                        }
                        progressValidation.setVisibility(View.GONE);
                        dialog.dismiss();
                    });
                } else {
                    // Kept so a validation the server refuses leaves the alarm as it was.
                    String previousComment = alarm.getComment();
                    AlarmState previousStatus = alarm.getStatus();
                    String[] previousResolutionTime = alarm.getResolutionTime();
                    alarm.setComment(comment.getText().toString());
                    alarm.setStatus(AlarmState.closed);
                    // The resolution time of the pickers is sent when closing, as under analysis.
                    alarm.setResolutionTime(newResolutionTime);
                    // validateOneAlarm returns null on refusal. Otherwise it returns one entry
                    // under REQUEST_RESULT_OK holding this same alarm, so keyAt(0) is that code.
                    validateOneAlarm(context, user, alarm, addComment.isChecked(), result -> {
                        if (result != null) {
                            if (result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                if (context instanceof DashboardActivity) {
                                    if (totalAlarmsOpened != null)
                                        updateTotalAlarmsOpened(context, user, totalAlarmsOpened);
                                }
                                Alarm alarmSolved = result.get(DashboardActivity.REQUEST_RESULT_OK);
                                SparseArray<Alarm> alarmSparse = new SparseArray<>();
                                alarmSparse.put(DashboardActivity.REQUEST_RESULT_OK, alarmSolved);
                                back.getResult(alarmSparse);
                            }
                        } else {
                            // Refused: the alarm keeps its comment, status and resolution time.
                            alarm.setComment(previousComment);
                            alarm.setStatus(previousStatus);
                            alarm.setResolutionTime(previousResolutionTime);
                        }
                        progressValidation.setVisibility(View.GONE);
                        dialog.dismiss();
                    });
                }
            }
        });

        // Under analysis also needs a comment, and that check comes first. In single mode it also
        // rejects a resolution time shorter than the stored one. Example: stored 1 day, 0 h, 0 min
        // is 1440 minutes and a picked 0 days, 5 h, 0 min is 300 minutes, so the error names the
        // stored time and the button is deselected.
        btn_validation_under_analysis.setOnClickListener(view -> {
            btn_validation_under_analysis.setSelected(true);
            btn_validation_closed.setSelected(false);
            // Stays null in bulk mode, where no resolution time is compared.
            Boolean isLower = null;
            if (alarms == null) {
                isLower = isUserResolveTimeLower(alarm.getResolutionTime(), newResolutionTime);
            }
            if (comment.getText().toString().isEmpty()) {
                comment.setError(context.getString(R.string.error_comment));
                comment.requestFocus();
            } else if (isLower != null && isLower) {
                validation_more_options.setError(context.getString(R.string.alarm_validation_resolution_time_low, alarm.getResolutionTime()[0], alarm.getResolutionTime()[1], alarm.getResolutionTime()[2]));
                btn_validation_under_analysis.setSelected(false);
            } else {
                progressValidation.setVisibility(View.VISIBLE);
                progressValidation.bringToFront();
                btn_validation_closed.setEnabled(false);
                btn_validation_under_analysis.setEnabled(false);
                if (alarms != null) {
                    // On bulk success every alarm in the batch is marked under analysis locally.
                    // Unlike closing, neither alarmsClosed nor the opened total is updated here.
                    new ServerConnection().validateAlarmsOnBulk(context, user, alarms, AlarmState.under_analysis, comment.getText().toString(), addComment.isChecked(), result -> {
                        if (result) {
                            for (Alarm sensorAlarm : alarms.getAlarms())
                                sensorAlarm.setStatus(AlarmState.under_analysis);

                            SparseArray<Alarm> resultArray = new SparseArray<>();
                            resultArray.put(DashboardActivity.REQUEST_RESULT_OK, null);
                            back.getResult(resultArray);
                        }
                        progressValidation.setVisibility(View.GONE);
                        dialog.dismiss();
                    });
                } else {
                    String previousComment = alarm.getComment();
                    AlarmState previousStatus = alarm.getStatus();
                    String[] previousResolutionTime = alarm.getResolutionTime();
                    alarm.setComment(comment.getText().toString());
                    alarm.setStatus(AlarmState.under_analysis);
                    alarm.setResolutionTime(newResolutionTime);
                    // Uses the same rollback as closing, but a success here does not refresh the
                    // opened total.
                    validateOneAlarm(context, user, alarm, addComment.isChecked(), result -> {
                        if (result != null) {
                            if (result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                                Alarm alarmAnalysis = result.get(DashboardActivity.REQUEST_RESULT_OK);
                                SparseArray<Alarm> alarmSparse = new SparseArray<>();
                                alarmSparse.put(DashboardActivity.REQUEST_RESULT_OK, alarmAnalysis);
                                back.getResult(alarmSparse);
                            }
                        } else {
                            // Refused: the alarm keeps its comment, status and resolution time.
                            alarm.setComment(previousComment);
                            alarm.setStatus(previousStatus);
                            alarm.setResolutionTime(previousResolutionTime);
                        }
                        progressValidation.setVisibility(View.GONE);
                        dialog.dismiss();
                    });
                }
            }
        });

        // Reports key 0 with a null alarm, then dismisses without contacting the server.
        closeDialog.setOnClickListener(v -> {
            SparseArray<Alarm> resultArray = new SparseArray<>();
            resultArray.put(0, null);
            back.getResult(resultArray);
            progressValidation.setVisibility(View.GONE);
            dialog.dismiss();
        });

        // Widens the window to the full screen width and lets the content set the height.
        // getWindow can return null, hence the check.
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Loads the suggested comments from the server. On a successful, non-empty load it prepends
     * the prompt, fills the spinner passed as the first view and makes it visible. The context is
     * held weakly, so this task alone does not keep it reachable; it is read once when the task
     * runs. The task returns null, and all of its work happens in the getComments callback.
     */
    private static class GetDefaultComments extends AsyncTask<View, Void, ArrayList<String>> {

        private WeakReference<Context> activityWeakReference;
        private User user;
        ServerConnection serverConnection = new ServerConnection();

        private GetDefaultComments(Context context, User user) {
            this.activityWeakReference = new WeakReference<>(context);
            this.user = user;
        }

        @Override
        protected ArrayList<String> doInBackground(View... views) {
            View view = views[0];
            Context context = activityWeakReference.get();

            // Failures are only logged, and the spinner keeps whatever state the dialog gave it,
            // which may be hidden.
            serverConnection.getComments(context, user, result -> {
                if (result != null) {
                    if (result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                        // Replaces the shared list, so later dialogs start from this server list.
                        comments = result.get(DashboardActivity.REQUEST_RESULT_OK);
                        if (!comments.isEmpty()) {
                            // This prompt at index 0 is the entry the spinner listener ignores.
                            comments.add(0, context.getString(R.string.alarm_validation_select_comment));
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.spinner_layout, comments);
                            ((Spinner) view).setAdapter(arrayAdapter);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Log.i("Default comments", "Error code: " + result.keyAt(0));
                    }
                } else {
                    Log.i("Default comments", "It was not possible to save comments");
                }
            });
            return null;
        }
    }

    /**
     * Compare the times between the previous and the current time filled in the dialog menu.
     *
     * @param previousResolutionTime The previous time which was set.
     * @param newResolutionTime The new time which was set.
     * @return If the new resolution time is lower than the previous one, true.
     */
    private static boolean isUserResolveTimeLower(String[] previousResolutionTime, String[] newResolutionTime) {
        // The times are compared in minutes: equal times count as not lower, and 0 days 5 h against
        // 1 day 0 h is lower although the hours rose. A field without a value counts as 0, as its
        // picker shows; the others must be numbers.
        int[] minutesPerField = {24 * 60, 60, 1};
        int previousMinutes = 0;
        int newMinutes = 0;
        for (int i = 0; i < minutesPerField.length; i++) {
            if (previousResolutionTime[i] != null)
                previousMinutes += Integer.parseInt(previousResolutionTime[i]) * minutesPerField[i];
            if (newResolutionTime[i] != null)
                newMinutes += Integer.parseInt(newResolutionTime[i]) * minutesPerField[i];
        }
        // Example: previous {1, 2, 30} is 1440 + 120 + 30 = 1590 minutes and new {1, 2, 15} is
        // 1575, so the result is true.
        return newMinutes < previousMinutes;
    }

    /**
     * Set the style of the NumberPicker as borders and colors.
     *
     * @param context The current activity.
     * @param numberPicker The NumberPicker.
     */
    private static void setNumberPickerStyle(Context context, NumberPicker numberPicker) {
        // The colour step runs only when the first child is the picker's EditText. It reads a
        // private framework field by name, so a missing or inaccessible field is logged and the
        // colours keep their defaults.
        View child = numberPicker.getChildAt(0);
        if (child instanceof EditText) {
            try {
                Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(context.getResources().getColor(R.color.colorPrimary));
                ((EditText) child).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                numberPicker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Log.w("", e);
            }
        }

        // Searches the declared fields by name instead of calling getDeclaredField, so a missing
        // divider field just ends the loop with no change.
        for (Field pickerField : NumberPicker.class.getDeclaredFields()) {
            if (pickerField.getName().equals("mSelectionDivider")) {
                pickerField.setAccessible(true);
                try {
                    pickerField.set(numberPicker, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * The total of alarm opened changed in function to the user actions.
     *
     * @param context The current activity which is called.
     * @param user The current user.
     * @param totalAlarmsOpened The total of alarms opened, can be null when this is not the Dashboard.
     */
    private static void updateTotalAlarmsOpened(Context context, User user, @Nullable TextView totalAlarmsOpened) {
        // Stores the server's opened total in the static DashboardActivity.totalAlarms and shows
        // it in the view. Failures are only logged, and the old value stays.
        new ServerConnection().getTotalAlarmsOpened(context, user, result -> {
            if (result != null && result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                DashboardActivity.totalAlarms = result.get(DashboardActivity.REQUEST_RESULT_OK);
                if (totalAlarmsOpened != null)
                    totalAlarmsOpened.setText(String.valueOf(DashboardActivity.totalAlarms));
            } else
                Log.i("Error", "It was not possible to get total alarms opened");
        });
    }

    /**
     * State or/and add a comment to only one alarm.
     *
     * @param context The current activity which is called.
     * @param user The current user.
     * @param alarm The alarm.
     * @param addComment If a comment was added by the user or not.
     * @param back The callback with the results.
     */
    private static void validateOneAlarm(Context context, User user, Alarm alarm, boolean addComment, final CallBack<SparseArray<Alarm>> back) {
        // Turns the boolean server result into a result array: success gives one entry under
        // REQUEST_RESULT_OK holding this same alarm object, and failure gives null. A saved
        // comment with the add option set is appended to the shared suggestions, so later dialogs
        // offer it.
        new ServerConnection().validateAlarm(context, user, alarm, addComment, result -> {
            SparseArray<Alarm> resultArray = new SparseArray<>();
            if (result) {
                resultArray.put(DashboardActivity.REQUEST_RESULT_OK, alarm);
                if (addComment)
                    comments.add(alarm.getComment());
                back.getResult(resultArray);
            } else {
                back.getResult(null);
            }
        });
    }

    /**
     * Removes from the given list the alarms of the last accepted bulk close, matched by equals,
     * then clears the field so the removal happens once. A null or empty field leaves both the
     * list and the field unchanged.
     */
    public static void updateAlarmsList(Alarms alarms) {
        if (alarmsClosed != null) {
            if (!alarmsClosed.getAlarms().isEmpty()) {
                alarms.getAlarms().removeAll(alarmsClosed.getAlarms());
                alarmsClosed = null;
            }
        }
    }
}
