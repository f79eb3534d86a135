/*
 * Builds the footer under a sensor chart for one parameter: its name, icon, last value with alarm
 * and error marks, a favourite star, max, average and min statistics, and a prediction button.
 * onCreateView reads everything from the fragment arguments, fills the inflated layout once, and
 * then attaches three click listeners. The favourite star calls ServerConnection to add or remove
 * a dashboard widget. The name and the prediction button both replace the R.id.chart_fragment
 * container with a new ChartFragment. They coordinate through ChartFragment's static isDataLoaded,
 * isAlarmLimitsVisible and isPredictVisible flags, so every footer in the process reads and writes
 * the same toggle state.
 */
package alsalio.alsalio2.fragment;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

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

public class FooterFragment extends Fragment {

    /**
     * Created in the constructor, so a recreated fragment gets a new instance; all three server
     * calls made by the listeners go through it.
     */
    private ServerConnection serverConnection;

    /**
     * Index into parameters' list; it is used only when the list holds more than one entry. It is
     * passed on unchanged as "parameterPosition" to every ChartFragment this footer creates.
     */
    private int position;
    private User user;
    private Sensor sensor;
    private Parameters parameters;
    /**
     * Read with getInt but written back into bundles with putSerializable. The int is boxed to an
     * Integer there, so the ChartFragment's getInt reads it the same way. It also selects the
     * prediction range in the prediction listener.
     */
    private int timeOption;
    /**
     * Only forwarded as "tabVisible" in the bundles for the ChartFragments this footer creates;
     * nothing in this class reads it otherwise.
     */
    private boolean isTabVisible;

    public FooterFragment() {
        serverConnection = new ServerConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments all fields keep their defaults; parameters stays null, so the whole
        // fill-in block below is skipped and the bare layout is returned.
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            parameters = (Parameters) getArguments().getSerializable("parameters");
            user = (User) getArguments().getSerializable("user");
            sensor = (Sensor) getArguments().getSerializable("sensor");
            timeOption = getArguments().getInt("timeSelected");
            isTabVisible = getArguments().getBoolean("tabVisible");
        }

        View rootView = inflater.inflate(R.layout.fragment_footer, container, false);

        TextView footerName = rootView.findViewById(R.id.footer_parameter_name);
        ImageView footerImage = rootView.findViewById(R.id.footer_parameter_icon);
        ImageView footerLastValueAlarm = rootView.findViewById(R.id.footer_last_value_alarm);
        View predictView = rootView.findViewById(R.id.view_prediction);
        TextView predictOptionView = predictView.findViewById(R.id.predict_option);
        TextView predictBetaView = predictView.findViewById(R.id.predict_beta);
        TextView footerLastValue = rootView.findViewById(R.id.footer_last_value);
        TextView footerLastDate = rootView.findViewById(R.id.footer_last_date);
        ImageView favoriteParam = rootView.findViewById(R.id.footer_parameter_favorite);
        LinearLayout statisticalValue = rootView.findViewById(R.id.footer_statistical_value);
        TextView footerMaxValue = rootView.findViewById(R.id.footer_max_value);
        TextView footerMaxValueTime = rootView.findViewById(R.id.footer_max_value_date);
        TextView footerAvgValue = rootView.findViewById(R.id.footer_avg_value);
        TextView footerMinValue = rootView.findViewById(R.id.footer_min_value);
        TextView footerMinValueTime = rootView.findViewById(R.id.footer_min_value_date);

        // getActivity() is needed as a Context for strings, drawables and colours. If it or
        // parameters is null, the views keep their layout defaults and get no click listeners.
        if (parameters != null && getActivity() != null) {

            Parameter parameter;

            // A one-entry list always yields entry 0, whatever position holds. For example,
            // position 3 with a single parameter still shows that parameter instead of failing on
            // index 3.
            if (parameters.getParameters().size()==1)  parameter = parameters.getParameters().get(0);
            else parameter = parameters.getParameters().get(position);


            footerName.setText(parameter.getName());
            footerImage.setImageDrawable(parameter.getIconParameter(getActivity(), parameter.getIconName()));

            if (parameter.getLastValue() != null) {

                if (parameter.getColorAlarmStatus() != null) {
                    footerLastValue.setTextColor(parameter.getColorAlarmStatus());
                }

                // Binary values are shown as the raw text; every other type goes through the
                // value-with-unit string resource.
                if (parameter.getParameterType().equals(ParameterType.binary)) {
                    footerLastValue.setText(parameter.getLastValue());
                }
                else {
                    footerLastValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, parameter.getLastValue(),parameter.getUnit()));
                }

                if (parameter.getLastDate() != null) {
                    footerLastDate.setText(parameter.getLastDate());

                    // An error event on a parameter that has a date adds a tinted alert bubble at
                    // the end of the date text. When there is no last value at all, the error text
                    // replaces the date instead (see the else branch below).
                    if(parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()){

                        Drawable alertImage = ContextCompat.getDrawable(getActivity(), R.drawable.ic_speech_bubble_alert);

                        // getDrawable can return null, so the icon is only tinted and attached
                        // when it was actually resolved.
                        if(alertImage != null) {
                            alertImage.setTint(ContextCompat.getColor(getActivity(), R.color.color_no_data));
                            footerLastDate.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, alertImage, null);
                        }
                    }
                }

                // The alarm icon is only made visible here, never hidden. This relies on the
                // layout's own default for parameters that are not under alarm.
                if (parameter.isUnderAlarm()) {
                    footerLastValueAlarm.setVisibility(View.VISIBLE);

                    // Receives both the alarm icon and the value text, together with the
                    // parameter, to decide on and drive any blinking.
                    Utilities.isToBlink(getActivity(), parameter, footerLastValueAlarm, footerLastValue);
                }
            } else {
                footerLastValue.setText(R.string.dashboard_widget_without_data);

                if(parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()){
                    footerLastDate.setText(parameter.getLastErrorEvent());
                }
            }

            // Picks the initial star icon; the click listener below swaps it after a successful
            // server call and flips the parameter's flag.
            if (parameter.isFavorite()) {
                favoriteParam.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_filled));
            } else {
                favoriteParam.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_empty));
            }

            // The prediction button appears only for the parameter whose id is 1 and which already
            // has at least one value. Any other parameter gets GONE, so it takes no space in the
            // footer.
            if (parameter.getId() == 1 && parameter.getValues() != null && !parameter.getValues().getValues().isEmpty()) {

                GradientDrawable shapeOption = new GradientDrawable();
                shapeOption.setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                // GradientDrawable radii are in pixels, so the option chip gets 20px corners and
                // the beta badge 10px, whatever the screen density.
                shapeOption.setCornerRadius(20f);

                predictOptionView.setBackground(shapeOption);

                GradientDrawable shapeBeta = new GradientDrawable();
                shapeBeta.setColor(ContextCompat.getColor(getActivity(), R.color.colorWarning));
                shapeBeta.setCornerRadius(10f);

                predictBetaView.setBackground(shapeBeta);

                predictView.setVisibility(View.VISIBLE);

            }
            else predictView.setVisibility(View.GONE);


            // Binary parameters have no numeric statistics, so the whole max/avg/min block is
            // hidden for them.
            if (parameter.getParameterType().equals(ParameterType.binary)) {
                statisticalValue.setVisibility(View.GONE);
            }
            else {
                statisticalValue.setVisibility(View.VISIBLE);

                if (parameter.getMaxValue() != null) {
                    if (parameter.getMaxValue().getValue() != null) {
                        // Locale.ENGLISH keeps a dot as decimal separator on every device, and
                        // %.2f rounds to two places: 3.14159 becomes "3.14" and 7.5 becomes
                        // "7.50".
                        footerMaxValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, String.format(Locale.ENGLISH, "%.2f", parameter.getMaxValue().getValue()), parameter.getUnit()));
                    }
                    else {
                        // The max object exists but has no number, so a placeholder with the unit
                        // is shown. The date and the colour rules below still apply.
                        footerMaxValue.setText(getActivity().getString(R.string.dashboard_value_with_unit,getString(R.string.statistical_empty), parameter.getUnit()));
                    }
                    if(parameter.getMaxValue().getDate() != null){
                        footerMaxValueTime.setText(parameter.getMaxValue().getDate());
                    }

                    // Counters are colored with the alarm status color when it is set; other types
                    // use the max color only when the sensor is enabled and a color is set.
                    if(parameter.getParameterType().equals(ParameterType.counter)) {
                        if (parameter.getColorAlarmStatus() != null)
                            footerMaxValue.setTextColor(parameter.getColorAlarmStatus());
                    } else if (sensor.isEnable() && parameter.getColorMax() != null) {
                        footerMaxValue.setTextColor(parameter.getColorMax());
                    }
                } else {
                    // No max object at all gives the placeholder value, a placeholder time and the
                    // no-data colour. The min block below follows the same pattern.
                    footerMaxValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, getString(R.string.statistical_empty), parameter.getUnit()));
                    footerMaxValueTime.setText(getString(R.string.statistical_empty));
                    footerMaxValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_no_data));
                }

                // The average is already text, so it is shown as is; an empty string counts as
                // missing, the same as null.
                if (parameter.getAverageValue() != null && !parameter.getAverageValue().isEmpty()) {
                    footerAvgValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, parameter.getAverageValue(), parameter.getUnit()));

                    // Same colouring rule as for the maximum: counters take the alarm status
                    // colour, other types take the average colour only when the sensor is enabled.
                    if (parameter.getParameterType().equals(ParameterType.counter)) {
                        if (parameter.getColorAlarmStatus() != null)
                            footerAvgValue.setTextColor(parameter.getColorAlarmStatus());
                    } else if (sensor.isEnable() && parameter.getColorAverage() != null) {
                        footerAvgValue.setTextColor(parameter.getColorAverage());
                    }
                } else {
                    // Unlike max and min, a missing average keeps the text colour from the layout;
                    // no no-data colour is applied.
                    footerAvgValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, getString(R.string.statistical_empty), parameter.getUnit()));
                }

                if (parameter.getMinValue() != null) {
                    if (parameter.getMinValue().getValue() != null) {
                        // Same two-decimal English formatting as the maximum, so both extremes
                        // line up in the same format.
                        footerMinValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, String.format(Locale.ENGLISH, "%.2f", parameter.getMinValue().getValue()), parameter.getUnit()));
                    }
                    else {
                        footerMinValue.setText(getActivity().getString(R.string.dashboard_value_with_unit,getString(R.string.statistical_empty), parameter.getUnit()));
                    }
                    if(parameter.getMinValue().getDate() != null){
                        footerMinValueTime.setText(parameter.getMinValue().getDate());
                    }
                    if (parameter.getParameterType().equals(ParameterType.counter)) {
                        if (parameter.getColorAlarmStatus() != null)
                            footerMinValue.setTextColor(parameter.getColorAlarmStatus());
                    } else if (sensor.isEnable() && parameter.getColorMin() != null) {
                        footerMinValue.setTextColor(parameter.getColorMin());
                    }
                } else {
                    footerMinValue.setText(getActivity().getString(R.string.dashboard_value_with_unit, getString(R.string.statistical_empty), parameter.getUnit()));
                    footerMinValueTime.setText(getString(R.string.statistical_empty));
                    footerMinValue.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_no_data));
                }
            }

            // Tapping a starred parameter asks for confirmation before removing its widget; an
            // unstarred one is added at once without a dialog.
            favoriteParam.setOnClickListener(v -> {
                if (parameter.isFavorite()) {

                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                    // This writes into the shared Sensor object, so any bundle built later by this
                    // footer also carries the replacement text.
                    if (sensor.getShortDescription() == null) {
                        sensor.setShortDescription(getString(R.string.not_available));
                    }

                    dialog.setMessage(getString(R.string.dashboard_remove_favorite, parameter.getName(), sensor.getShortDescription(),
                            sensor.getServiceDescription(), sensor.getRoomDescription()));

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_dialog_cancel),
                            (dialog12, which) -> dialog.dismiss());

                    // Only a positive server result changes the flag and icon. Any other code,
                    // including null, is passed to ErrorMessage with the removal error text, and
                    // the star stays filled.
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_dialog_remove), (dialog1, which) -> {

                        serverConnection.removeWidget(getActivity(), user, sensor.getId(), parameter.getId(), resultCode -> {
                            if (resultCode != null && resultCode == DashboardActivity.REQUEST_RESULT_OK) {
                                // Updates the shown parameter, the list's own entry.
                                parameter.setFavorite(false);
                                favoriteParam.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_empty));
                            } else
                                ErrorMessage.showErrorMessage(getActivity(), resultCode, getString(R.string.error_remove_widgets));
                        });
                    });
                    // Dialog buttons exist only once the dialog is shown, so their colour is set
                    // in the show listener instead of right after setButton.
                    dialog.setOnShowListener(dialog1 -> {
                        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    });

                    dialog.show();

                } else {
                    // Same result handling as the removal, with the opposite flag and icon and the
                    // add-widget error text.
                    serverConnection.addWidget(getActivity(), user, sensor.getId(), parameter.getId(), resultCode -> {
                        if (resultCode != null && resultCode == DashboardActivity.REQUEST_RESULT_OK) {
                            parameter.setFavorite(true);
                            favoriteParam.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_star_filled));
                        } else
                            ErrorMessage.showErrorMessage(getActivity(),resultCode, getString(R.string.error_add_widget));
                    });
                }
            });

            // Tapping the name toggles alarm limit lines on the chart, but only for linear
            // parameters and only once the chart reports its data as loaded; other types ignore
            // the tap.
            footerName.setOnClickListener(v -> {

                if (parameter.getParameterType().equals(ParameterType.linear)) {

                    if (ChartFragment.isDataLoaded) {

                        if (!ChartFragment.isAlarmLimitsVisible) {

                            // Alarm limits count as present only when the first config in the list
                            // enables at least one of the four critical or warning bounds. Later
                            // configs are not checked.
                            if(parameter.getConfigsParameterAlarm()!=null && !parameter.getConfigsParameterAlarm().getConfigs().isEmpty() &&
                                    (parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMinEnable() ||
                                            parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMaxEnable() ||
                                            parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMinEnable() ||
                                            parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMaxEnable())) {

                                // The chart is rebuilt instead of updated: a new ChartFragment
                                // with the same user, sensor, parameters and time range replaces
                                // the container.
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                ChartFragment chartFragment = new ChartFragment();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user", user);
                                bundle.putSerializable("sensor", sensor);
                                bundle.putSerializable("parameters", parameters);
                                bundle.putSerializable("timeSelected", timeOption);
                                bundle.putBoolean("tabVisible", isTabVisible);

                                // Despite its key name, this entry holds the Parameter object
                                // itself; its presence is what asks the new chart to draw limits.
                                bundle.putSerializable("parameterPositionForAlarmLimits", parameter);
                                bundle.putInt("parameterPosition", position);

                                chartFragment.setArguments(bundle);
                                transaction.replace(R.id.chart_fragment, chartFragment);
                                // commitAllowingStateLoss still commits after the activity has
                                // saved its state, at the cost of losing this change if that state
                                // is later restored.
                                transaction.commitAllowingStateLoss();

                                // Set only after a chart with limits was committed. A parameter
                                // without enabled limits leaves the flag false and shows a toast.
                                ChartFragment.isAlarmLimitsVisible = true;
                            }
                            else {
                                Toast.makeText(getActivity(), R.string.parameter_without_alarms, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            // As in the show branch, the config list may be null or empty: the
                            // shared flag can have been set by another parameter's footer.
                            if (parameter.getConfigsParameterAlarm()!=null && !parameter.getConfigsParameterAlarm().getConfigs().isEmpty() &&
                                    (parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMinEnable() ||
                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMaxEnable() ||
                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMinEnable() ||
                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMaxEnable())) {

                                // Same rebuild as the show branch, but without the limits entry,
                                // so the new chart is drawn without limit lines.
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                ChartFragment chartFragment = new ChartFragment();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("user", user);
                                bundle.putSerializable("sensor", sensor);
                                bundle.putSerializable("parameters", parameters);
                                bundle.putSerializable("timeSelected", timeOption);
                                bundle.putBoolean("tabVisible", isTabVisible);

                                bundle.putInt("parameterPosition", position);

                                chartFragment.setArguments(bundle);
                                transaction.replace(R.id.chart_fragment, chartFragment);
                                transaction.commitAllowingStateLoss();

                                // If this parameter has no enabled limits, nothing is replaced and
                                // the shared flag stays true.
                                ChartFragment.isAlarmLimitsVisible = false;
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.wait_for_values_chart, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            predictView.setOnClickListener(v-> {

                // Like the name tap, the prediction toggle works only after the chart has loaded
                // its data; otherwise it only shows a wait toast.
                if (ChartFragment.isDataLoaded) {

                    if (!ChartFragment.isPredictVisible) {

                        // Disabled while the request runs, to stop repeated taps from starting
                        // several requests; it is enabled again at the end of the server callback.
                        predictView.setEnabled(false);

                        // Shows a downloading message before the request, since the chart changes
                        // only after the server answers.
                        Toast.makeText(getActivity(), R.string.alarm_list_downloading, Toast.LENGTH_SHORT).show();

                        int predictOption;

                        // Maps the selected chart range to the option sent with the prediction
                        // request: SIX_HOURS gives 2, ONE_DAY gives 4, SEVEN_DAYS gives 24, and
                        // any other range gives 1.
                        switch (timeOption){
                            case ChartActivity.SIX_HOURS:
                                predictOption = 2;
                                break;
                            case ChartActivity.ONE_DAY:
                                predictOption = 4;
                                break;
                            case ChartActivity.SEVEN_DAYS:
                                predictOption = 24;
                                break;
                                default:
                                    predictOption = 1;
                                    break;
                        }

                        // The request is made per sensor id with the chosen option. The callback's
                        // toasts and the re-enable are posted to rootView, so they run on the UI
                        // thread.
                        serverConnection.getPredictData(getActivity(), user, sensor.getId(), predictOption, predictData -> {

                            // A null result shows the error toast and an empty value list shows
                            // the empty-prediction toast. In both cases the chart and the flags
                            // are left unchanged.
                            if(predictData != null) {

                                if (!predictData.getValues().isEmpty()) {

                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    ChartFragment chartFragment = new ChartFragment();

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("user", user);
                                    bundle.putSerializable("sensor", sensor);
                                    bundle.putSerializable("parameters", parameters);
                                    bundle.putSerializable("timeSelected", timeOption);
                                    bundle.putBoolean("tabVisible", isTabVisible);


                                    bundle.putInt("parameterPosition", position);
                                    // The downloaded prediction travels in the bundle so the new
                                    // chart can draw it next to the measured values.
                                    bundle.putSerializable("predictData", predictData);


                                    // A prediction chart also keeps alarm limit lines when the
                                    // parameter has enabled limits, and records that in the shared
                                    // limits flag.
                                    if(parameter.getConfigsParameterAlarm()!=null && !parameter.getConfigsParameterAlarm().getConfigs().isEmpty() &&
                                            (parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMinEnable() ||
                                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMaxEnable() ||
                                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMinEnable() ||
                                                    parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMaxEnable())) {

                                        bundle.putSerializable("parameterPositionForAlarmLimits", parameter);
                                        ChartFragment.isAlarmLimitsVisible = true;
                                    }


                                    chartFragment.setArguments(bundle);
                                    transaction.replace(R.id.chart_fragment, chartFragment);
                                    transaction.commitAllowingStateLoss();

                                    ChartFragment.isPredictVisible = true;
                                } else rootView.post(() -> Toast.makeText(getActivity(), R.string.empty_prediction, Toast.LENGTH_SHORT).show());
                            } else rootView.post(() -> Toast.makeText(getActivity(), R.string.error_get_widgets, Toast.LENGTH_SHORT).show());

                            // Runs after every outcome, including null and empty results, so the
                            // button never stays disabled after the callback.
                            rootView.post(()-> predictView.setEnabled(true));
                        });

                    } else {
                        // Hiding the prediction rebuilds the chart with neither prediction data
                        // nor limits, so both shared flags are cleared to match what is now drawn.
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        ChartFragment chartFragment = new ChartFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        bundle.putSerializable("sensor", sensor);
                        bundle.putSerializable("parameters", parameters);
                        bundle.putSerializable("timeSelected", timeOption);
                        bundle.putBoolean("tabVisible", isTabVisible);


                        bundle.putInt("parameterPosition", position);

                        chartFragment.setArguments(bundle);
                        transaction.replace(R.id.chart_fragment, chartFragment);
                        transaction.commitAllowingStateLoss();

                        ChartFragment.isPredictVisible = false;

                        if (ChartFragment.isAlarmLimitsVisible) {
                            ChartFragment.isAlarmLimitsVisible = false;
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.wait_for_values_chart, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Returned in every case, filled or not; the caller gets the inflated view even when the
        // arguments or the activity were missing.
        return rootView;
    }
}
