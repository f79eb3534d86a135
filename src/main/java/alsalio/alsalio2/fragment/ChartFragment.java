/*
 * Shows a sensor's recent parameter values as Highcharts charts inside an Android fragment, with a
 * pager of per-parameter statistics below them. onCreateView reads the arguments, restores any
 * saved series into the static seriesSaved list and calls drawChart, which builds the chart
 * options. drawChart then either refills the series from seriesSaved or starts GetValuesParameter.
 * That task fetches one parameter per round, writes its series and statistics into
 * parametersActive, and starts the next round until every parameter is done. The last round adds
 * alarm limits, the alarm point, error-event and disabled-period plot bands, and saves every
 * series back into seriesSaved. Live values from GlobalEventBus reach onAutoUpdate, which appends
 * points, updates the statistics and redraws error-event bands; static fields carry series and
 * flags across re-created instances.
 */
package alsalio.alsalio2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HIAlignObject;
import com.highsoft.highcharts.common.hichartsclasses.HICSSObject;
import com.highsoft.highcharts.common.hichartsclasses.HIChart;
import com.highsoft.highcharts.common.hichartsclasses.HIColumn;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIDateTimeLabelFormats;
import com.highsoft.highcharts.common.hichartsclasses.HIEvents;
import com.highsoft.highcharts.common.hichartsclasses.HIExporting;
import com.highsoft.highcharts.common.hichartsclasses.HIHour;
import com.highsoft.highcharts.common.hichartsclasses.HILabel;
import com.highsoft.highcharts.common.hichartsclasses.HILegend;
import com.highsoft.highcharts.common.hichartsclasses.HILine;
import com.highsoft.highcharts.common.hichartsclasses.HIMarker;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotBands;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIZones;
import com.highsoft.highcharts.core.HIChartView;
import com.highsoft.highcharts.core.HIFunction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.account.AuditAuthentication;
import alsalio.alsalio2.adapter.CustomPagerAdapter;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.autoUpdate.AutoUpdateListener;
import alsalio.alsalio2.autoUpdate.AutoUpdateService;
import alsalio.alsalio2.autoUpdate.GlobalEventBus;
import alsalio.alsalio2.autoUpdate.MessageAutoUpdate;
import alsalio.alsalio2.parameter.ErrorEventDetails;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.AlarmValidation;
import alsalio.alsalio2.utils.ChartUtilities;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.values.Value;
import alsalio.alsalio2.values.Values;

import static alsalio.alsalio2.alarm.AlarmState.closed;
import static alsalio.alsalio2.parameter.ParameterType.binary;
import static alsalio.alsalio2.parameter.ParameterType.counter;
import static alsalio.alsalio2.parameter.ParameterType.linear;
import static alsalio.alsalio2.sensor.SensorType.TRANSPORT;

/**
 * Implements AutoUpdateListener so that GlobalEventBus can push live values into onAutoUpdate.
 * Several fields are static, so their values outlive a detach/attach cycle and the replacement
 * fragment made by the pager listener.
 */
public class ChartFragment extends Fragment implements AutoUpdateListener {

    //Views
    ProgressBar progressBar;
    /**
     * Holds every series unless there are exactly two parameters and both are binary; in that case
     * the second parameter is drawn in secondaryChartView.
     */
    HIChartView mainChartView;
    /**
     * Visible only in the two-binary split view; the code elsewhere tests its visibility to tell
     * which layout is active.
     */
    HIChartView secondaryChartView;
    /**
     * Its height is measured once after layout and subtracted from the screen height to size the
     * charts.
     */
    private ConstraintLayout statisticsLayout;

    /**
     * drawChart creates this chart, with its options, anew on each call; onAutoUpdate later sets a
     * load event on it.
     */
    HIChart mainChart;
    HIOptions mainChartOptions;
    HIChart secondaryChart;
    private HIOptions secondaryChartOptions;
    Activity activity;
    /**
     * Index in parametersActive of the parameter the current GetValuesParameter round is loading.
     * Each round advances it by one, and the next round is started only from the previous round's
     * callback. It is reset to 0 when state is restored and when the linear/column switch is
     * toggled.
     */
    private int parameterPosition = 0;
    // The main chart's series outlives each round's task: the second binary parameter's round uses it too.
    private HISeries mainChartSeries;
    private ServerConnection serverConnection = new ServerConnection();
    private User user;
    private SharedPreferences preferences;
    /**
     * Data lists of every series in order, main chart first and then the secondary chart.
     * drawChart reuses them instead of fetching when the list is non-empty. The final load round
     * fills it, saved-state restore rebuilds it, and toggling the switch empties it.
     */
    public static ArrayList<ArrayList<Number[]>> seriesSaved = new ArrayList<>();

    /**
     * When the arguments carry this parameter, the chart shows only its line, with alarm-limit
     * bands and an optional prediction.
     */
    private Parameter parameterAlarmLimits;
    /**
     * Also blocks live updates in onAutoUpdate while the limit view is shown.
     */
    static boolean isAlarmLimitsVisible;
    /**
     * Gates the linear/column switch. It becomes true when the last round's delayed runnable runs,
     * or immediately when series are reused.
     */
    public static boolean isDataLoaded;
    /**
     * One of the ChartActivity time-frame constants. SEVEN_DAYS changes the chart type, the date
     * parsing and the axis labels throughout.
     */
    private int timeSelected;
    private Sensor sensor;
    private Parameters parametersActive;
    private CustomPagerAdapter pagerAdapter;
    private Alarm alarmReceived = new Alarm();
    private int parameterSelectedPosition = 0;
    /**
     * Index of the alarm's parameter in parametersActive, or null when there is no alarm, the
     * alarm is hidden, or its parameter is not active.
     */
    private Integer alarmBelongsToParameters = null;
    /**
     * Set once showAlarmInTimeFrame appends the alarm-point series. Code that walks the series
     * uses it to leave that last series out.
     */
    private boolean isAlarmVisible = false;
    private boolean isTabVisible;
    private boolean hiddenAlarm;
    /**
     * Chart height in dp computed by defineChartSize. The final load round applies it again once
     * the data is in.
     */
    float finalHeight;
    private boolean isSkipMessage;
    /**
     * Bounds of the current zoom, taken from the x axis setExtremes callback.
     * getStatisticsInZoomIn compares point times with them as doubles.
     */
    private Object xZoomInMin = null;
    private Object xZoomInMax = null;
    private TextView txt_empty;
    /**
     * Day labels of the weekly column charts. They are restored from saved state so the category
     * axis can be rebuilt without a new fetch.
     */
    private static ArrayList<String> chartCategories = new ArrayList<>();
    /**
     * Error events of the linear parameters, sorted by start date. Each is drawn as an x-axis band
     * labelled "#n" by its position, and that label is stored back as the event id.
     */
    ArrayList<ErrorEventDetails> errorEventsList = new ArrayList<>();
    /**
     * Full-range statistics, one entry appended per load round in parameter order. They are copied
     * back into parametersActive when the zoom is reset.
     */
    private Parameters parametersStatistic = new Parameters();
    public static boolean isPredictVisible;
    private Values predictData;
    /**
     * Prediction points as [time in ms, value]. The list is static, so it survives re-creation; it
     * is cleared when a new prediction arrives and when the prediction view is left.
     */
    public static ArrayList<Number[]> predictionData= new ArrayList<>();
    private TextView txt_contextualHelp;
    /**
     * End of the requested time frame, parsed in the latest non-column load round. The counter
     * tooltip shows it as the date of the last column.
     */
    private Date dateOfRequested;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // onAttach already stores the activity; this refreshes it before the preferences are read.
        activity = getActivity();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // When true, dialogForSmallDevices skips its dialog and only forces portrait.
        isSkipMessage = preferences.getBoolean("SkipMessage", false);

        // All the data the fragment draws comes from the arguments. The replacement fragment
        // created by the pager listener passes only user, sensor, parameters, time frame, tab flag
        // and page, so alarm, limit parameter and prediction read back as null there.
        if (getArguments()!= null){
            user = (User) getArguments().getSerializable("user");
            sensor = (Sensor) getArguments().getSerializable("sensor");
            parametersActive = (Parameters) getArguments().getSerializable("parameters");
            timeSelected = getArguments().getInt("timeSelected");
            isTabVisible = getArguments().getBoolean("tabVisible");
            alarmReceived = (Alarm) getArguments().getSerializable("alarm");
            hiddenAlarm = getArguments().getBoolean("hiddenAlarm");
            parameterAlarmLimits = (Parameter) getArguments().getSerializable("parameterPositionForAlarmLimits");
            parameterSelectedPosition = getArguments().getInt("parameterPosition");
            predictData = (Values) getArguments().getSerializable("predictData");
            if (predictData != null) {
                // Points of an earlier prediction are dropped first.
                predictionData.clear();
                //convert date and add to arraylist
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    // Each prediction value becomes a point whose x is that parsed time in
                    // milliseconds and whose y is the predicted value.
                    for (int i = 0; i < predictData.getValues().size(); i++) {
                        Date convertedDate = dateFormat.parse(ChartUtilities.convertDateIntoUserTimeZone(user.getUserSettings().getTimeZone(), predictData.getValues().get(i).getDate(), false));
                        predictionData.add(new Number[]{convertedDate.getTime(), predictData.getValues().get(i).getValue()});
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The live-update channel is subscribed only when arguments exist, since it needs the
            // user's time zone and the sensor or alarm.
            defineAutoUpdateChannelName();
        }

        // parameterPosition is still 0 here, so only a linear first parameter registers the
        // fragment for live updates; onDestroy removes the registration.
        if (parametersActive.getParameters().get(parameterPosition).getParameterType().equals(linear)) {
            GlobalEventBus.addListener(this);
        }

        // Assumed not loaded. It is set true below when saved series or limit mode let the chart
        // draw without fetching.
        isDataLoaded = false;
        View this_view = inflater.inflate(R.layout.fragment_chart, container, false);

        progressBar = this_view.findViewById(R.id.chart_progressBar);

        txt_contextualHelp = this_view.findViewById(R.id.predict_help);

        // Stays visible until the last load round, or the reuse path in drawChart, hides it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();

        mainChartView = this_view.findViewById(R.id.main_chart);
        secondaryChartView = this_view.findViewById(R.id.second_chart);
        statisticsLayout = this_view.findViewById(R.id.layout_statistics);

        final ViewPager viewPager = this_view.findViewById(R.id.chart_view_pager);
        TabLayout viewPagerFooter = this_view.findViewById(R.id.chart_view_pager_footer);
        viewPagerFooter.setupWithViewPager(viewPager, true);
        txt_empty = this_view.findViewById(R.id.chart_empty);

        LinearLayout layout_changeChartView = this_view.findViewById(R.id.change_chart_view);
        SwitchCompat switch_changeChartView = this_view.findViewById(R.id.switch_chart_view);
        ImageView sensorTransportTypeIcon = this_view.findViewById(R.id.chart_sensor_transport);
        TextView txt_virtualTag = this_view.findViewById(R.id.tag_virtual_sensor);

        if (getActivity() != null) {
            // The pager adapter shares parametersActive, so statistics written into those
            // parameters show after notifyDataSetChanged.
            pagerAdapter = new CustomPagerAdapter(getActivity().getSupportFragmentManager(), sensor, parametersActive, user, timeSelected, isTabVisible);
            viewPager.setAdapter(pagerAdapter);
            // Opens on the page from the arguments; an alarm below can move it to the alarm's
            // parameter.
            viewPager.setCurrentItem(parameterSelectedPosition);
            pagerAdapter.notifyDataSetChanged();
        }

        // Heights are known only after layout, so the measurement is deferred to a layout
        // listener.
        getStatisticsLayoutHeight();

        // A visible alarm turns the pager to its parameter's page when that parameter is among the
        // active ones.
        if ((alarmReceived != null) && (!hiddenAlarm)) {
            alarmBelongsToParameters = ChartUtilities.alarmBelongsToParametersActive(parametersActive, alarmReceived.getParameter().getId());
            if (alarmBelongsToParameters != null) {
                viewPager.setCurrentItem(alarmBelongsToParameters);
                pagerAdapter.notifyDataSetChanged();
            }
        }

        // On re-creation the static lists are cleared and rebuilt from the bundle, main-chart
        // series first and then secondary, which is the order drawChart reads them back in.
        if (savedInstanceState != null) {
            if (!seriesSaved.isEmpty()) {
                seriesSaved.clear();
            }
            if (!predictionData.isEmpty()){
                predictionData.clear();
            }
            // Loading starts over from the first parameter if drawChart has to fetch.
            parameterPosition = 0;
            int totalMainChartSeries = savedInstanceState.getInt("totalMainChartSeries");
            for (int i = 0; i < totalMainChartSeries; i++) {
                ArrayList<Number[]> mainChartVal = (ArrayList<Number[]>) savedInstanceState.getSerializable("mainChartSeries" + i);
                seriesSaved.add(mainChartVal);
            }

            // Present only when weekly column data was saved; otherwise this is null and only the
            // column restore path reads it.
            chartCategories = savedInstanceState.getStringArrayList("chartCategories");

            if (savedInstanceState.getBoolean("isVisible")) {
                int totalSecondaryChartSeries = savedInstanceState.getInt("totalSecondaryChartSeries");
                for (int j = 0; j < totalSecondaryChartSeries; j++) {
                    ArrayList<Number[]> secondaryChartVal = (ArrayList<Number[]>) savedInstanceState.getSerializable("secondaryChartSeries" + j);
                    seriesSaved.add(secondaryChartVal);
                }
                // With two charts on a small or normal screen in landscape, the user is warned or
                // portrait is forced.
                if (((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                        && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    dialogForSmallDevices();
                }
            }

            // The saved alarm replaces the one from the arguments, and is null when none was
            // saved.
            alarmReceived = (Alarm) savedInstanceState.getSerializable("alarm");
        }

        //if statistics chart is from a binary parameter and timeFrame is a week it can always change to see in linear
        if (parametersActive.getParameters().get(parameterPosition).getParameterType().equals(binary)
                && timeSelected == ChartActivity.SEVEN_DAYS) {
            layout_changeChartView.setVisibility(View.VISIBLE);
            if (ChartUtilities.showingInLinear) {
                switch_changeChartView.setChecked(true);
            } else {
                switch_changeChartView.setChecked(false);
            }
            // Before loading finishes, a click only shows a toast and puts the switch back to the
            // current mode. After loading, it flips the static showingInLinear and detaches and
            // re-attaches the fragment, so onCreateView runs again with seriesSaved emptied and
            // the values are fetched in the new form.
            switch_changeChartView.setOnClickListener(v -> {
                if (!isDataLoaded) {
                    Toast.makeText(getActivity(), R.string.wait_for_values_chart, Toast.LENGTH_SHORT).show();
                    if (ChartUtilities.showingInLinear) {
                        switch_changeChartView.setChecked(true);
                    } else {
                        switch_changeChartView.setChecked(false);
                    }
                } else {
                    // Every static flag and cache the re-created view reads is reset, so it draws
                    // a plain chart from fresh data.
                    ChartUtilities.showingInLinear = !ChartUtilities.showingInLinear;
                    isDataLoaded = false;
                    seriesSaved.clear();
                    parameterPosition = 0;
                    isAlarmLimitsVisible = false;
                    isPredictVisible = false;
                    txt_contextualHelp.setVisibility(View.GONE);
                    getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
                }
            });
        } else {
            layout_changeChartView.setVisibility(View.GONE);
        }

        // Transport sensors show an extra icon, and virtual sensors show a tag.
        if (sensor.getSensorType().equals(TRANSPORT)) {
            sensorTransportTypeIcon.setVisibility(View.VISIBLE);
        }

        if (sensor.isVirtual()) {
            txt_virtualTag.setVisibility(View.VISIBLE);
        }

        // Limit mode marks the data as loaded at once, because drawChart takes the values from
        // seriesSaved when it is non-empty and fetches them otherwise.
        if (parameterAlarmLimits != null){
            isDataLoaded = true;
            isAlarmLimitsVisible = true;

            if (predictData !=null){
                isPredictVisible = true;
            }

            // The chart type follows the limit parameter's own type.
            drawChart(parameterAlarmLimits.getParameterType());

        } else {
            // Reused series need no fetch, so the switch can be used straight away.
            if (!seriesSaved.isEmpty()) {
                isDataLoaded = true;
            }

            if (predictData !=null){
                isPredictVisible = true;
            } else {
                isPredictVisible = false;
            }

            isAlarmLimitsVisible = false;
            // The chart type for every series follows the first parameter's type.
            drawChart(parametersActive.getParameters().get(parameterPosition).getParameterType());
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any pager scroll while limits or a prediction are shown puts a plain chart
                // fragment back in place, on the pager's current page.
                if (isAlarmLimitsVisible || isPredictVisible){
                    isAlarmLimitsVisible = false;
                    isPredictVisible = false;
                    txt_contextualHelp.setVisibility(View.GONE);
                    //Vaciar predictData
                    mainChartOptions.getSeries().get(0).getData().removeAll(predictionData);
                    predictionData.clear();
                    predictionData = new ArrayList<>();

                    // The replacement fragment gets no limit parameter, alarm or prediction in its
                    // bundle, so it draws the plain chart.
                    parameterAlarmLimits = null;
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    ChartFragment newFragment = new ChartFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", user);
                    bundle.putSerializable("sensor", sensor);
                    bundle.putSerializable("parameters", parametersActive);
                    bundle.putSerializable("timeSelected", timeSelected);
                    bundle.putBoolean("tabVisible", isTabVisible);
                    // The new fragment opens on the page the pager shows at the moment of the
                    // scroll.
                    bundle.putInt("parameterPosition", viewPager.getCurrentItem());

                    newFragment.setArguments(bundle);


                    // commitAllowingStateLoss lets the replacement go ahead even if the activity
                    // has already saved its state.
                    transaction.replace(R.id.chart_fragment, newFragment);
                    transaction.commitAllowingStateLoss();
                }
            }

        });

        return this_view;
    }

    /**
     * This method will define if chart is linear or binary
     * @param parameterType is the parameter to draw on chart
     */
    private void drawChart(ParameterType parameterType){

        // Builds chart options for the active parameters. With exactly two parameters that are both
        // binary, it splits them into a main chart and a secondary chart. It then either starts
        // loading values or fills the series from seriesSaved.
        mainChart = new HIChart();
        // Stays false when more than two parameters are all binary; that case uses the single main
        // chart with one axis per parameter.
        boolean isBinary = false;
        // Split view only for exactly two parameters, both binary. Otherwise every parameter
        // shares the main chart.
        if ((parametersActive.getParameters().size() == 2) &&
                ChartUtilities.isAllBinary(parametersActive)){
            isBinary = true;
        }

        mainChartOptions = new HIOptions();

        // Counters, and weekly binary data not shown in linear, use columns. Other binary frames
        // use lines with the binary plot options, weekly binary in linear uses a spline without
        // them, and linear data uses a spline. For example, a binary first parameter over seven
        // days with showingInLinear false draws columns.
        if ((parameterType.equals(ParameterType.counter)) ||
                ( (parameterType.equals(ParameterType.binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear) ) ) {
            mainChart.setType("column");
            mainChartOptions.setPlotOptions(ChartUtilities.defineOptionsBinaryChart(timeSelected, ChartUtilities.showingInLinear));
        } else if (parameterType.equals(ParameterType.binary)){
            if (timeSelected == ChartActivity.SEVEN_DAYS){
                mainChart.setType("spline");
            } else {
                mainChart.setType("line");
                mainChartOptions.setPlotOptions(ChartUtilities.defineOptionsBinaryChart(timeSelected, ChartUtilities.showingInLinear));
            }
        } else {
            mainChart.setType("spline");
        }

        // Zooming on x triggers the setExtremes handler below, which recomputes statistics for the
        // zoomed range.
        mainChart.setZoomType("x");
        mainChartOptions.setChart(mainChart);

        HIExporting exporting = new HIExporting();
        exporting.setEnabled(false);
        mainChartOptions.setExporting(exporting);

        HITitle title = new HITitle();
        title.setText("");
        mainChartOptions.setTitle(title);

        HICredits credits = new HICredits();
        // For a disabled sensor the credits text is used as a large, centred "sensor disabled"
        // label over the chart.
        if (sensor.isEnable()){
            credits.setEnabled(false);
        } else {
            credits.setEnabled(true);
            credits.setPosition(new HIAlignObject());
            credits.getPosition().setAlign("center");
            credits.getPosition().setVerticalAlign("middle");
            credits.setText(getString(R.string.dashboard_sensor_disabled));
            HICSSObject styleAlarmText = new HICSSObject();
            styleAlarmText.setFontSize("20");
            styleAlarmText.setColor("#000000");
            credits.setStyle(styleAlarmText);
        }
        mainChartOptions.setCredits(credits);

        HILegend legend = new HILegend();
        legend.setLayout("horizontal");

        // On small or normal screens with more than two parameters, the legend is left-aligned.
        if ((((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)) &&
                (parametersActive.getParameters().size() > 2)) {
            legend.setAlign("left");
        } else {
            legend.setAlign("center");
        }

        mainChartOptions.setLegend(legend);

        HITooltip tooltip = new HITooltip();
        tooltip.setUseHTML(true);
        tooltip.setShared(false);
        mainChartOptions.setTooltip(tooltip);

        ArrayList<HIYAxis> yAxisArrayList = new ArrayList<>();
        ArrayList<HISeries> series = new ArrayList<>();

        // The single chart takes the full weight, and the secondary view is hidden.
        if (!isBinary) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            mainChartView.setLayoutParams(params);
            secondaryChartView.setVisibility(View.GONE);
            ArrayList<String> parameterNames = new ArrayList<>();
            // Normal mode adds one y axis and one or two series per enabled parameter. A disabled
            // parameter adds neither, so series indexes match parameter indexes only while every
            // parameter is enabled.
            if (parameterAlarmLimits == null){
                //if parameter not enabled don't show on chart
                for (int index = 0; index < parametersActive.getParameters().size(); index++) {
                    Parameter parameter = parametersActive.getParameters().get(index);
                    if (parameter.isEnable()) {
                        // A parameter whose id is 5 still gets an axis and a series; only its name
                        // is left out of the title list.
                        if (parameter.getId() != 5) {
                            parameterNames.add(parameter.getName() + parameter.getUnit());
                        }

                        HIYAxis yAxis = ChartUtilities.defineYAxis(parameter, parametersActive.getParameters().size(), timeSelected, ChartUtilities.showingInLinear);
                        yAxisArrayList.add(yAxis);

                        // The series kind follows parameterType, the first parameter's type, not
                        // the type of each parameter.
                        if (parameterType.equals(ParameterType.counter)) {
                            HIColumn column = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(index), null);
                            series.add(column);
                        } else if ((parameterType.equals(binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                            HIColumn column_0s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(index), 0);
                            HIColumn column_1s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(index), 1);
                            series.add(column_0s);
                            series.add(column_1s);
                        } else {
                            HILine lineSeries = ChartUtilities.addLineSeries(parametersActive.getParameters().get(index));
                            series.add(lineSeries);
                        }

                        // Non-binary series get a tooltip with the unit as suffix and two
                        // decimals.
                        if (!parameterType.equals(binary)) {

                            HITooltip lineTooltip = new HITooltip();
                            lineTooltip.setValueSuffix(parameter.getUnit());
                            lineTooltip.setShared(false);
                            lineTooltip.setValueDecimals(2);
                            // The series just added is the last one; a disabled parameter adds
                            // none.
                            series.get(series.size() - 1).setTooltip(lineTooltip);

                        }
                    }

                    // Only an enabled parameter added a series, the last one.
                    if (parameter.isEnable() && parameterType.equals(ParameterType.counter)) {
                        // The counter tooltip keeps the tooltip just set and adds a formatter that
                        // looks values up by time.
                        defineCounterParameterTooltip(series.get(series.size() - 1), parameter);
                    }


                }

                // The joined title is built from parametersActive by index, for as many entries as
                // parameterNames holds. For example, "T°C" and "H%" become "T°C | H%".
                StringBuilder sbParameterNames = new StringBuilder();

                if (!parameterNames.isEmpty()) {
                    if (parameterNames.size() > 1) {
                        for (int nameIndex = 0; nameIndex < parameterNames.size(); nameIndex++) {
                            if (nameIndex != parameterNames.size() - 1) {
                                sbParameterNames.append(parametersActive.getParameters().get(nameIndex).getName() + parametersActive.getParameters().get(nameIndex).getUnit()).append(" | ");
                            } else {
                                sbParameterNames.append(parametersActive.getParameters().get(nameIndex).getName() + parametersActive.getParameters().get(nameIndex).getUnit());
                            }
                        }

                        // All the names go on the first y axis title, since the other axes carry
                        // no title here.
                        yAxisArrayList.get(0).getTitle().setText(sbParameterNames.toString());
                    } else {
                        yAxisArrayList.get(0).getTitle().setText(parameterNames.get(0));
                    }
                }

            } else {
                // Limit mode draws only the limit parameter, with one axis and one line, whatever
                // the active list holds.
                parameterNames.add(parameterAlarmLimits.getName() + parameterAlarmLimits.getUnit());
                HIYAxis yAxis = ChartUtilities.defineYAxis(parameterAlarmLimits, parametersActive.getParameters().size(), timeSelected, ChartUtilities.showingInLinear);
                yAxisArrayList.add(yAxis);
                HILine lineSeries = ChartUtilities.addLineSeries(parameterAlarmLimits);
                series.add(lineSeries);
            }

            // The alarm point is an extra, last series. It is added only to non-counter charts,
            // and only when the alarm's parameter is one of the active parameters.
            if (alarmReceived != null && alarmReceived.getParameter() != null) {
                //check if parameter chart is different from counter
                if (!parameterType.equals(counter)) {
                    if (alarmBelongsToParameters != null) {

                        //Show point for alarm received in specific date/time
                        showAlarmInTimeFrame(series, false);
                    }
                }
            }

            mainChartOptions.setYAxis(yAxisArrayList);
            mainChartOptions.setSeries(series);

        } else {
            secondaryChart = new HIChart();
            secondaryChartView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // The two charts share one layout-params object, so each takes half the height.
            params.weight = 0.5f;
            mainChartView.setLayoutParams(params);
            // Nested scrolling is turned off for both chart views.
            mainChartView.setNestedScrollingEnabled(false);

            secondaryChartView.setLayoutParams(params);
            secondaryChartView.setNestedScrollingEnabled(false);


            // If chart is binary over a week and not shown in linear, draw column series
            if ((parameterType.equals(binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                secondaryChart.setType("column");
                mainChart.setType("column");
            } else {
                secondaryChart.setType("line");
                mainChart.setType("line");
            }

            secondaryChart.setZoomType("x");
            secondaryChartOptions = new HIOptions();
            secondaryChartOptions.setChart(secondaryChart);
            // The secondary chart shares the credits, exporting, legend, title and tooltip objects
            // of the main chart, so a change to one shows in both.
            secondaryChartOptions.setCredits(credits);
            secondaryChartOptions.setExporting(exporting);
            secondaryChartOptions.setLegend(legend);
            secondaryChartOptions.setTitle(title);
            secondaryChartOptions.setTooltip(tooltip);
            // In the split view both charts are binary, so the secondary chart always gets the
            // binary plot options.
            secondaryChartOptions.setPlotOptions(ChartUtilities.defineOptionsBinaryChart(timeSelected, ChartUtilities.showingInLinear));

            //Main Chart
            Parameter parameter = parametersActive.getParameters().get(0);
            if (parameter.isEnable()) {

                HIYAxis yAxis = ChartUtilities.defineYAxis(parameter, parametersActive.getParameters().size(), timeSelected, ChartUtilities.showingInLinear);
                yAxisArrayList.add(yAxis);
                if (parameterType.equals(ParameterType.counter)) {
                    HIColumn column = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(0), null);
                    series.add(column);
                } else if ((parameterType.equals(binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                    HIColumn column_0s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(0), 0);
                    HIColumn column_1s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(0), 1);
                    series.add(column_0s);
                    series.add(column_1s);
                } else {
                    HILine lineSeries = ChartUtilities.addLineSeries(parametersActive.getParameters().get(0));
                    series.add(lineSeries);
                }

                // The binary tooltip is set at chart level and replaces the common tooltip for the
                // main chart only.
                HITooltip lineTooltip = ChartUtilities.defineBinaryParameterTooltip(parametersActive.getParameters().get(0), timeSelected, ChartUtilities.showingInLinear);
                mainChartOptions.setTooltip(lineTooltip);

                // The alarm point goes on whichever chart draws the alarm's parameter, matched by
                // id.
                if ((alarmReceived != null) && (!parameter.getParameterType().equals(counter))) {
                    //check if parameter chart is different from counter
                    if (alarmReceived.getParameter().getId().equals(parameter.getId())) {
                        showAlarmInTimeFrame(series, true);
                    }
                }
            }

            mainChartOptions.setYAxis(yAxisArrayList);
            mainChartOptions.setSeries(series);
            //Secondary chart

            ArrayList<HIYAxis> secondaryYAxisArrayList = new ArrayList<>();
            ArrayList<HISeries> secondarySeries = new ArrayList<>();

            // The second parameter always goes to the secondary chart, with its own axis list and
            // series list.
            Parameter parameter_1 = parametersActive.getParameters().get(1);
            if (parameter_1.isEnable()) {

                HIYAxis yAxis = ChartUtilities.defineYAxis(parameter_1, parametersActive.getParameters().size(), timeSelected, ChartUtilities.showingInLinear);
                secondaryYAxisArrayList.add(yAxis);
                if (parameterType.equals(ParameterType.counter)) {
                    HIColumn column = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(1), null);
                    secondarySeries.add(column);
                } else if ((parameterType.equals(binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                    HIColumn column_0s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(1), 0);
                    HIColumn column_1s = ChartUtilities.defineColumnSeriesChart(parametersActive.getParameters().get(1), 1);
                    secondarySeries.add(column_0s);
                    secondarySeries.add(column_1s);
                } else {
                    HILine lineSeries = ChartUtilities.addLineSeries(parametersActive.getParameters().get(1));
                    secondarySeries.add(lineSeries);
                }

                HITooltip lineTooltip = ChartUtilities.defineBinaryParameterTooltip(parametersActive.getParameters().get(1), timeSelected, ChartUtilities.showingInLinear);
                secondaryChartOptions.setTooltip(lineTooltip);

                if ((alarmReceived != null) && (!parameter_1.getParameterType().equals(counter))) {
                    //check if parameter chart is different from counter
                    if (alarmReceived.getParameter().getId().equals(parameter_1.getId())) {
                        showAlarmInTimeFrame(secondarySeries, true);
                    }
                }
            }
            secondaryChartOptions.setYAxis(secondaryYAxisArrayList);
            secondaryChartOptions.setSeries(secondarySeries);
        }

        // A single axis object is given to both charts, so bands added to it later show in each.
        HIXAxis xAxis = new HIXAxis();
        xAxis.setType("datetime");
        xAxis.setTickPixelInterval(100);
        HIDateTimeLabelFormats label_format = new HIDateTimeLabelFormats();
        HIHour hour = new HIHour();

        // Highcharts date formats: weekly columns label ticks as day and short month, and every
        // other case labels them as hours and minutes.
        if ((timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)){
            hour.setMain("%e.%b");
        } else {
            hour.setMain("%H:%M");
        }
        label_format.setHour(hour);
        xAxis.setDateTimeLabelFormats(label_format);
        xAxis.setOffset(0);

        // Zoom statistics apply only to non-binary charts; the callback asks for the zoom bounds
        // and the displayBtn property.
        if (!parameterType.equals(binary)){
            HIEvents events = new HIEvents();
            // The handler posts its work to the chart view, so it runs on the main thread.
            events.setSetExtremes(new HIFunction(properties -> mainChartView.post(new Runnable() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void run() {
                    // When displayBtn is true the new bounds are stored and statistics recomputed
                    // over them; otherwise the full-range statistics are copied back.
                    boolean isVisible = (Boolean)properties.getProperty("displayBtn");
                    Log.d("Visible", String.valueOf(isVisible));
                    if (!ChartUtilities.isAllBinary(parametersActive)){
                        if (mainChartOptions.getSeries() != null){
                            if (isVisible){
                                //Filter by date
                                xZoomInMin = properties.getProperty("min");
                                xZoomInMax = properties.getProperty("max");

                                int totalSeries = mainChartOptions.getSeries().size();
                                if ((alarmReceived != null) && (isAlarmVisible)){
                                    //last series is alarm point -> don't generate statistics for it
                                    totalSeries = mainChartOptions.getSeries().size() - 1;
                                }

                                // The statistics of the series at each position are written to the
                                // parameter at the same position, and the pager is refreshed.
                                for (int seriesPosition = 0; seriesPosition < totalSeries; seriesPosition++) {
                                    Parameter statisticsInZoomIn_forAllSeries = getStatisticsInZoomIn(seriesPosition);

                                    if (statisticsInZoomIn_forAllSeries != null){
                                        parametersActive.getParameters().get(seriesPosition).setMaxValue(statisticsInZoomIn_forAllSeries.getMaxValue());
                                        parametersActive.getParameters().get(seriesPosition).setMinValue(statisticsInZoomIn_forAllSeries.getMinValue());
                                        parametersActive.getParameters().get(seriesPosition).setAverageValue(statisticsInZoomIn_forAllSeries.getAverageValue());
                                        pagerAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                if ((mainChartOptions.getSeries().get(0).getData() != null) && (!mainChartOptions.getSeries().get(0).getData().isEmpty())) { //Don't show statistics when chart has no data
                                    // parametersStatistic is ordered by load round, matching the
                                    // parameter order.
                                    for (int position = 0; position < parametersStatistic.getParameters().size(); position++) {
                                        parametersActive.getParameters().get(position).setMaxValue(parametersStatistic.getParameters().get(position).getMaxValue());
                                        parametersActive.getParameters().get(position).setMinValue(parametersStatistic.getParameters().get(position).getMinValue());
                                        parametersActive.getParameters().get(position).setAverageValue(parametersStatistic.getParameters().get(position).getAverageValue());
                                        pagerAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                }
            }), new String[]{"min", "max", "displayBtn"}));
            xAxis.setEvents(events);
        }


        // After the loop plotOptions.series holds the last series object. The legend-click handler
        // set on it then applies through plotOptions to every series of the chart.
        if (parameterType.equals(linear)) {
            mainChartOptions.setPlotOptions(new HIPlotOptions());
            for (int seriesDetail = 0; seriesDetail < mainChartOptions.getSeries().size(); seriesDetail++) {
                mainChartOptions.getPlotOptions().setSeries(mainChartOptions.getSeries().get(seriesDetail));
            }
            // Ids of parameters whose bands were removed by a legend click. The list lives as long
            // as this chart's options and is read when a parameter is shown again.
            ArrayList<Integer> parameterIdList = new ArrayList<>();
            mainChartOptions.getPlotOptions().getSeries().setEvents(new HIEvents());
            mainChartOptions.getPlotOptions().getSeries().getEvents().setLegendItemClick(new HIFunction(properties -> {

                Object isVisible = properties.getProperty("visible");
                Object indexChart = properties.getProperty("index");


                // Highcharts runs legendItemClick before it toggles the series, so wasVisible true
                // means this click hides it.
                boolean wasVisible = Boolean.parseBoolean(isVisible.toString());
                // The series index arrives from the script side as a Double and is used as a
                // parameter index.
                int index = ((Double) indexChart).intValue();

                Parameter parameter = parametersActive.getParameters().get(index);

                if (!errorEventsList.isEmpty()){

                    // Hiding a series removes its parameter's error bands from both the live chart
                    // and the options list, on the main thread.
                    if ((wasVisible) && (xAxis.getPlotBands() != null) && (!xAxis.getPlotBands().isEmpty())){

                        ArrayList<HIPlotBands> plotBandsList = getPlotBandBandsByParameter(parameter.getId());

                        if (!plotBandsList.isEmpty()){
                            parameterIdList.add(parameter.getId());
                            mainChartView.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < plotBandsList.size(); i++) {
                                        xAxis.removePlotBand(plotBandsList.get(i).getId());
                                        xAxis.getPlotBands().remove(plotBandsList.get(i));
                                    }
                                }
                            });
                        } else {
                            Log.i("Without error events", parameter.getName());
                        }

                    } else if (parameter.getParameterType().equals(linear) && (!parameter.getErrorEventDetailsList().isEmpty())){
                        mainChartView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (parameterIdList.contains(parameter.getId())){
                                    parameterIdList.remove(Integer.valueOf(parameter.getId()));
                                }
                                // The bands of all parameters are redrawn, then those of
                                // parameters still in parameterIdList are removed again.
                                drawPlotBandsWithErrorEvents(errorEventsList, mainChartOptions.getXAxis().get(0), parameterIdList);
                            }
                        });
                    }

                    Log.i("Total plotBands",String.valueOf(xAxis.getPlotBands().size()));
                }

            }, new String[]{"visible", "index"}));
        }
        // The x axis is set after the series, because the reuse path below draws bands on
        // getXAxis().get(0).
        mainChartOptions.setXAxis(new ArrayList<>(Collections.singletonList(xAxis)));

        mainChartView.setOptions(mainChartOptions);
        if (isBinary){
            // The secondary chart reuses the same x axis object.
            secondaryChartOptions.setXAxis(new ArrayList<HIXAxis>(Collections.singletonList(xAxis)));
            secondaryChartView.setOptions(secondaryChartOptions);
        }

        // Without cached series the first round is started here; the later rounds start from each
        // round's callback.
        if (seriesSaved.isEmpty()) {
            new GetValuesParameter().execute(parametersActive.getParameters().get(0));
        } else {
            if (!isBinary){
                // Plain reuse is chosen when no limit parameter and no prediction were passed, or
                // when there are no arguments at all.
                if (((parameterAlarmLimits == null) && (predictData==null)) || (getArguments() == null)){
                    // A single binary series gets the single saved list.
                    if ((seriesSaved.size() == 1) && parametersActive.getParameters().get(0).getParameterType().equals(binary)){
                        ArrayList<Number[]> values = seriesSaved.get(0);
                        mainChartOptions.getSeries().get(0).setData(values);
                    } else {
                        int totalSeries = seriesSaved.size();
                        // When the alarm point is shown, the last saved list belongs to it, not
                        // to a parameter.
                        if ((alarmReceived != null) && (isAlarmVisible)){
                            //last series is for alarm point
                            totalSeries -= 1;
                        }
                        for (int position = 0; position < totalSeries; position++) {
                            ArrayList<Number[]> values = seriesSaved.get(position);
                            mainChartOptions.getSeries().get(position).setData(values);
                            mainChartOptions.getSeries().get(position).setZIndex(3);
                            // With exactly three saved lists, a parameter whose id is 5 keeps its
                            // own axis at its position and the others share axis 0. For example,
                            // ids 3, 5, 7 use axes 0, 1 and 0.
                            if (seriesSaved.size() == 3) {
                                if (parametersActive.getParameters().get(position).getId() == 5) {
                                    mainChartOptions.getSeries().get(position).setYAxis(position);
                                } else {
                                    mainChartOptions.getSeries().get(position).setYAxis(0);
                                }
                            } else {
                                mainChartOptions.getSeries().get(position).setYAxis(0);
                            }
                        }

                        // The alarm point is drawn against the first axis.
                        if ((alarmReceived != null) && (isAlarmVisible)){
                            mainChartOptions.getSeries().get(totalSeries).setYAxis(0);
                        }

                        // Error events are gathered again from the parameters, because a reused
                        // chart skips the load rounds that normally collect them.
                        for (Parameter parameter: parametersActive.getParameters()) {
                            //verify if have error events to draw
                            if ((parameter.getParameterType().equals(linear)) && (!parameter.getErrorEventDetailsList().isEmpty())){
                                errorEventsList.addAll(parameter.getErrorEventDetailsList());
                            }
                        }

                        if (!errorEventsList.isEmpty()){
                            //Sort list of error events by start date
                            sortErrorEventsByStartDate();
                            //draw error events on xAxis
                            drawPlotBandsWithErrorEvents(errorEventsList, mainChartOptions.getXAxis().get(0), null);
                        }

                        if (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty()){
                            setPlotBandsWithDisablePeriods(mainChartOptions.getXAxis().get(0), null);
                        }

                        // Outside the prediction view, any prediction points still held in the
                        // first series are removed and the static list is emptied.
                        if ((predictionData != null) && (!isPredictVisible)){
                            mainChartOptions.getSeries().get(0).getData().removeAll(predictionData);
                            predictionData.clear();
                            predictionData = new ArrayList<>();
                        }

                        mainChartView.redraw();
                    }
                } else {
                    // In limit or prediction mode, the saved list of the chosen page goes into the
                    // only series.
                    int position = getArguments().getInt("parameterPosition");
                    ArrayList<Number[]> values = seriesSaved.get(position);

                    if (predictionData != null && !predictionData.isEmpty()){
                        // The prediction points are appended to the saved list itself, so they
                        // stay in seriesSaved until they are removed again.
                        values.addAll(predictionData);
                    }

                    mainChartOptions.getSeries().get(0).setData(values);
                    mainChartOptions.getSeries().get(0).setYAxis(0);
                    // defineYAxisLimit returns the maximum at index 0 and the minimum at index 1,
                    // and the prediction points are taken into account.
                    if (parameterAlarmLimits != null) {
                        ArrayList<Float> limits = ChartUtilities.defineYAxisLimit(parameterAlarmLimits, predictionData);
                        mainChartOptions.getYAxis().get(0).setMax(limits.get(0));
                        mainChartOptions.getYAxis().get(0).setMin(limits.get(1));
                        ArrayList<HIPlotBands> limitBands = ChartUtilities.setAlarmLimits(parameterAlarmLimits);
                        mainChartOptions.getYAxis().get(0).setPlotBands(limitBands);

                        if ((parameterAlarmLimits.getParameterType().equals(linear) && (!parameterAlarmLimits.getErrorEventDetailsList().isEmpty()))){
                            errorEventsList.addAll(parameterAlarmLimits.getErrorEventDetailsList());
                        }

                    }

                    if (!errorEventsList.isEmpty()){
                        //Sort list of error events by start date
                        sortErrorEventsByStartDate();
                        //draw error events on xAxis
                        drawPlotBandsWithErrorEvents(errorEventsList, mainChartOptions.getXAxis().get(0), null);
                    }

                    if (predictData != null) {
                        // The prediction range gets a band and a dotted style on the line.
                        drawPredictPlotBand(mainChartOptions.getXAxis().get(0));
                    }

                    HITooltip lineTooltip = new HITooltip();
                    lineTooltip.setValueSuffix(parametersActive.getParameters().get(position).getUnit());
                    lineTooltip.setShared(false);
                    lineTooltip.setValueDecimals(2);
                    mainChartOptions.getSeries().get(0).setTooltip(lineTooltip);
                }
            } else {
                // Two saved lists mean one line per chart; four mean the weekly columns, two per
                // chart, along with the saved day categories.
                if (seriesSaved.size() == 2){
                    ArrayList<Number[]> values_1 = seriesSaved.get(0);
                    mainChartOptions.getSeries().get(0).setData(values_1);
                    ArrayList<Number[]> values_2 = seriesSaved.get(1);
                    secondaryChartOptions.getSeries().get(0).setData(values_2);
                } else {

                    if ((seriesSaved.size() == 4) && (mainChartOptions.getSeries().size()) == 2 && (secondaryChartOptions.getSeries().size() == 2)){
                        ArrayList<Number[]> values_1 = seriesSaved.get(0);
                        mainChartOptions.getSeries().get(0).setData(values_1);
                        ArrayList<Number[]> values_2 = seriesSaved.get(1);
                        mainChartOptions.getSeries().get(1).setData(values_2);

                        if (!ChartUtilities.showingInLinear) {
                            mainChartOptions.getXAxis().get(0).setCategories(chartCategories);
                        }

                        ArrayList<Number[]> values_3 = seriesSaved.get(2);
                        secondaryChartOptions.getSeries().get(0).setData(values_3);
                        ArrayList<Number[]> values_4 = seriesSaved.get(3);
                        secondaryChartOptions.getSeries().get(1).setData(values_4);

                        if (!ChartUtilities.showingInLinear) {
                            secondaryChartOptions.getXAxis().get(0).setCategories(chartCategories);
                        }
                    }
                }
            }
            // The reuse path finishes without a fetch, so the progress bar is hidden here.
            progressBar.setVisibility(View.GONE);
        }
    }

    /*Show point alarm in specific date/time*/
    private void showAlarmInTimeFrame(ArrayList<HISeries> series, boolean isBinary){
        // Setting this flag tells the code that walks the series that the last one is the alarm
        // point.
        isAlarmVisible = true;
        if (alarmReceived.getParameter() != null) {
            HILine lineSeries_alarmPoint = new HILine();
            lineSeries_alarmPoint.setName("");
            // The alarm series has an empty name, which the marker loop below uses to pick it out.
            // addAlarmPoint fills its data later.
            series.add(lineSeries_alarmPoint);

            String alarmParameterColor = null;
            for (Parameter parameter : parametersActive.getParameters()) {
                if (parameter.getId().equals(alarmReceived.getParameter().getId())) {
                    alarmParameterColor = parameter.getChartColor();
                    // The parameter's chart colour starts with "#"; substring(1) drops it for
                    // initWithHexValue.
                    lineSeries_alarmPoint.setColor(HIColor.initWithHexValue(alarmParameterColor.substring(1)));
                    break;
                }
            }

            HITooltip lineTooltip = new HITooltip();
            lineTooltip.setUseHTML(true);
            lineTooltip.setShared(false);
            //don't show x value on tooltip
            lineTooltip.setHeaderFormat("");
            lineTooltip.setStyle(new HICSSObject());
            lineTooltip.getStyle().setPointerEvents("auto");

            lineTooltip.setPointFormatter(new HIFunction(properties -> {
                String textForButton = getString(R.string.alarm_tab);

                StringBuilder stringBuilder = new StringBuilder();
                // The severity label compares the alarm color with the resolved critical color. If
                // the color is missing, the generic alarm text is used instead.
                stringBuilder.append("<b>").append(getString(R.string.dashboard_sensor_location, alarmReceived.getAlarmColor() != null ? alarmReceived.getAlarmColor().equals(ContextCompat.getColor(activity, R.color.colorCritical)) ? getString(R.string.critical_alarm) : getString(R.string.warning_alarm) : textForButton, getString(alarmReceived.getStatus().getValue()))).append("</b>").append("<br>");
                String value;

                // A non-binary alarm shows its value with the unit. A binary alarm shows the first
                // alarm config's status text for 0 or for 1.
                if (!isBinary) {
                    value = alarmReceived.getValue() + alarmReceived.getParameter().getUnit();
                } else {
                    value = alarmReceived.getParameter().getConfigsParameterAlarm().getConfigs().get(0).getStatusZero();
                    String valAux = alarmReceived.getParameter().getConfigsParameterAlarm().getConfigs().get(0).getStatusOne();

                    // Any y other than 0.0 takes the "one" status text.
                    if (!"0.0".equals(String.valueOf(properties.getProperty("y")))) {
                        value = valAux;
                    }
                }

                stringBuilder.append(alarmReceived.getOccurrenceDate()).append("<br>").append(alarmReceived.getParameter().getName()).append(": ").append("<b>").append(value).append("</b>");

                // Showing this tooltip for an alarm that is not closed starts the validation flow
                // on the main thread.
                if (alarmReceived.getStatus() != closed) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.bringToFront();
                        validateAlarm();
                    });
                }

                return stringBuilder.toString();

            }, new String[]{"series.name", "x", "y"}));

            // The unnamed series gets a white circle outlined in the alarm parameter's colour and
            // stays out of the legend. Each named series gets no symbol, its parameter's colour
            // and a tooltip with the unit; its index is used as the parameter index.
            for (int index = 0; index < series.size(); index++) {
                HIMarker marker = new HIMarker();

                if (series.get(index).getName().isEmpty()) {
                    marker.setSymbol("circle");
                    marker.setFillColor(HIColor.initWithHexValue("FFF"));
                    marker.setLineWidth(2);
                    if (alarmParameterColor != null) {
                        marker.setLineColor(alarmParameterColor);
                    }
                    series.get(index).setShowInLegend(false);
                    series.get(index).setTooltip(lineTooltip);
                } else {
                    marker.setSymbol("");
                    String seriesColor = parametersActive.getParameters().get(index).getChartColor();
                    marker.setFillColor(HIColor.initWithHexValue(seriesColor.substring(1)));
                    marker.setLineWidth(0);
                    marker.setLineColor(seriesColor);

                    HITooltip lineTooltip_1 = new HITooltip();
                    lineTooltip_1.setValueSuffix(parametersActive.getParameters().get(index).getUnit());
                    lineTooltip_1.setShared(false);
                    lineTooltip_1.setValueDecimals(2);
                    lineTooltip_1.setStyle(new HICSSObject());
                    lineTooltip_1.getStyle().setPointerEvents("auto");
                    lineTooltip_1.setUseHTML(true);
                    //don't show x value on tooltip
                    lineTooltip_1.setHeaderFormat("<small>{point.key}</small><br>");

                    // A final copy of the loop index, so the formatter can read the unit of its
                    // own parameter.
                    final int indexSeries = index;
                    lineTooltip_1.setPointFormatter(new HIFunction(properties -> {
                        Object name = properties.getProperty("series.name");
                        Object color = properties.getProperty("series.color");
                        Object value = properties.getProperty("y");

                        // Builds a coloured dot, the series name and the value with its unit.
                        return "<span style=\"color:" + color + "\">\u25CF</span>" + name + ": <b>"
                                + value + parametersActive.getParameters().get(indexSeries).getUnit() + "</b>";

                    }, new String[]{"y", "series.name", "series.color"}));

                    series.get(index).setTooltip(lineTooltip_1);
                    series.get(index).setShowInLegend(true);
                }

                series.get(index).setMarker(marker);
            }
        }
    }

    /**
     * Replaces the counter tooltip text with a date and the value found near the hovered time. It
     * reads the series data when the tooltip is shown, so it sees points added later.
     */
    private void defineCounterParameterTooltip(HISeries series, Parameter parameter ){
        @SuppressLint("SimpleDateFormat") HITooltip columnTooltip = series.getTooltip();
        columnTooltip.setUseHTML(true);
        //don't show x value on tooltip
        columnTooltip.setHeaderFormat("");
        columnTooltip.setPointFormatter(new HIFunction(obj -> {
            Log.d("Click","True");
            ArrayList<Number[]> list = series.getData();
            // The last point of the series marks the newest column.
            Number[] data = list.get(list.size() - 1);
            double lastXValue = data[0].doubleValue();
            SimpleDateFormat format = new SimpleDateFormat("EEEE, MMM d, HH:mm:ss", Locale.getDefault());
            double d = (double) obj.getProperty("x");
            String yValueFound = new String();
            Date dateObj = new Date((long) d);

            // Hovering the newest column shows the end of the requested time frame as the date,
            // and that column's own value.
            if (d == lastXValue){
                try {
                    dateObj = dateOfRequested;
                    dateObj = new Date(dateObj.getTime());
                    yValueFound = String.valueOf(data[1]);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Takes the value of a point strictly within 10 minutes of the shown date; a later
            // match overwrites an earlier one. For example, hovering 12:00 with points at 11:52
            // and 12:05 shows the 12:05 value.
            for (int i = 0; i < list.size(); i++){
                Number[] numberFound = list.get(i);
                Date dateFound = new Date(numberFound[0].longValue());
                //If are 10 minutes before or after
                Calendar calendar_above10minutes = Calendar.getInstance();
                calendar_above10minutes.setTime(dateObj);
                calendar_above10minutes.add(Calendar.MINUTE,10);

                Date date_above = calendar_above10minutes.getTime();
                Calendar calendar_10minutes = Calendar.getInstance();
                calendar_10minutes.setTime(dateObj);
                calendar_10minutes.add(Calendar.MINUTE,-10);
                Date date_10minutesBefore = calendar_10minutes.getTime();

                if ((date_10minutesBefore.before(dateFound)) && (date_above.after(dateFound))){
                    yValueFound = String.valueOf(numberFound[1]);
                }
            }

            // The date is formatted in the device's default zone, with full weekday, month, day
            // and time.
            return format.format(dateObj) + "<br>" + series.getName() + ": " + "<b>"
                    + yValueFound + parameter.getUnit() + "</b>";


        }, new String[]{"series.name", "x"}));
        series.setTooltip(columnTooltip);

    }

    /**
     * Users with audit active must confirm their password before the validation dialog opens; a
     * failed confirmation leaves the progress bar as it is.
     */
    final void validateAlarm(){
        if (user.isAuditActive()) {
            AuditAuthentication.confirmPassword(getActivity(), authenticated -> {
                if (authenticated){
                    progressBar.setVisibility(View.GONE);
                    updateChartView();
                }
            });
        } else {
            progressBar.setVisibility(View.GONE);
            updateChartView();
        }
    }

    /**
     * Opens the validation dialog. On an OK result the new status is copied into the alarm and the
     * alarm point's marker is turned off.
     */
    private void updateChartView(){
        AlarmValidation.createValidationAlert(getActivity(), user, alarmReceived, null,  null,
                object -> {
                    if (object != null) {
                        int resultCode = object.keyAt(0);
                        if (resultCode == DashboardActivity.REQUEST_RESULT_OK) {
                            Alarm updatedAlarm = object.get(DashboardActivity.REQUEST_RESULT_OK);
                            alarmReceived.setStatus(updatedAlarm.getStatus());
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                progressBar.setVisibility(View.GONE);
                                // The alarm point is taken to be the main chart's last series.
                                HILine newLineSeries_alarmPoint = (HILine) mainChartOptions.getSeries().get(mainChartOptions.getSeries().size() - 1);
                                newLineSeries_alarmPoint.setMarker(new HIMarker());
                                newLineSeries_alarmPoint.getMarker().setEnabled(false);
                                mainChartView.redraw();
                                // A hidden secondary chart is not redrawn.
                                if (secondaryChartView.getVisibility() != View.GONE) {
                                    secondaryChartView.redraw();
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void defineAutoUpdateChannelName() {
        ArrayList<Integer> sensorIds = new ArrayList<>();
        if (alarmReceived != null){
            sensorIds.add(alarmReceived.getSensorId());
        } else {
            sensorIds.add(sensor.getId());
        }
        AutoUpdateService.subscribeChannel(activity, user.getUserSettings().getTimeZone(), sensorIds);
    }

    @Override
    public void onAutoUpdate(final MessageAutoUpdate messageAutoUpdate) {
        int index = 0;

        if (messageAutoUpdate != null) {
            if ((sensor.getParameters().getParameters().get(0).getParameterType().equals(linear)
                    && (sensor.getId().equals(messageAutoUpdate.getSensorId()))
                    && (timeSelected != ChartActivity.SEVEN_DAYS)
                    && (!isAlarmLimitsVisible) )
                    &&  (parametersActive.getParameterTypeByParameterId(messageAutoUpdate.getParameterId()).equals(linear)) ) {
                for (; index < parametersActive.getParameters().size(); index++) {
                    if (parametersActive.getParameters().get(index).getId().equals(messageAutoUpdate.getParameterId())) {

                        int finalIndex = index;
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @SuppressLint("SimpleDateFormat")
                            @Override
                            public void run() {

                                try {
                                    // A message carrying an error event updates the error list and
                                    // the bands. Any other message carries a new value.
                                    if (messageAutoUpdate.getLastErrorEventMessage() != null) {
                                        ErrorEventDetails errorEventDetails = messageAutoUpdate.getErrorEvent();
                                        errorEventDetails.setParameterName(parametersActive.getParameters().get(finalIndex).getName());

                                        if (!errorEventsList.isEmpty()) {
                                            ErrorEventDetails lastErrorEvent = errorEventsList.get(errorEventsList.size() - 1);
                                            // A repeat of the newest event, with the same
                                            // parameter, message and start but a new finish, only
                                            // extends that event. The parameter's own last entry
                                            // is replaced by the new event, with an id taken from
                                            // its list size.
                                            if (lastErrorEvent.getParameterName().equals(errorEventDetails.getParameterName())
                                                    && lastErrorEvent.getMessage().equals(errorEventDetails.getMessage())
                                                    && lastErrorEvent.getStartDate().equals(errorEventDetails.getStartDate())
                                                    && !lastErrorEvent.getFinishDate().equals(errorEventDetails.getFinishDate())) {
                                                lastErrorEvent.setFinishDate(errorEventDetails.getFinishDate());

                                                errorEventDetails.setId("#" + parametersActive.getParameters().get(finalIndex).getErrorEventDetailsList().size());
                                                parametersActive.getParameters().get(finalIndex).getErrorEventDetailsList().set(parametersActive.getParameters().get(finalIndex).getErrorEventDetailsList().size() - 1, errorEventDetails);
                                            } else {
                                                // A different event is inserted just before the
                                                // list's last entry and appended to the parameter's
                                                // list; the drawing step sorts the list again by
                                                // start date.
                                                errorEventsList.add(errorEventsList.size() - 1, errorEventDetails);
                                                parametersActive.getParameters().get(finalIndex).getErrorEventDetailsList().add(errorEventDetails);
                                            }
                                        } else {
                                            // The first event of an empty list goes only into the
                                            // shared list, not into the parameter's own list.
                                            errorEventsList.add(errorEventDetails);
                                        }


                                        parametersActive.getParameters().get(finalIndex).setLastErrorEvent(errorEventDetails.getMessage());

                                        // When any series is empty, the x axis range is set from
                                        // the first event's start to this event's finish. With a
                                        // single event the start moves back 30 minutes, so 10:00
                                        // gives a minimum of 09:30.
                                        boolean emptySeries_flag = false;
                                        for (int position = 0; position < mainChartOptions.getSeries().size(); position++) {
                                            if (mainChartOptions.getSeries().get(position).getData().isEmpty()) {
                                                emptySeries_flag = true;
                                                break;
                                            }
                                        }

                                        // Error-event dates are read as UTC, to the minute.
                                        TimeZone dateZone = TimeZone.getTimeZone("UTC");
                                        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                        simpleDateFormat.setTimeZone(dateZone);

                                        if (emptySeries_flag) {
                                            try {
                                                Date date = simpleDateFormat.parse(errorEventsList.get(0).getStartDate());

                                                if (errorEventsList.size() == 1) {
                                                    //Start error event must be 30 minutes before
                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTime(date);
                                                    calendar.add(Calendar.MINUTE, -30);
                                                    date = calendar.getTime();
                                                }

                                                mainChartOptions.getXAxis().get(0).setMin(date.getTime());

                                                Date endDate = simpleDateFormat.parse(errorEventDetails.getFinishDate());
                                                mainChartOptions.getXAxis().get(0).setMax(endDate.getTime());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // The range, sort and band redraw run in a later pass.
                                        // Disabled periods are added after the error bands,
                                        // because drawing the error bands replaces the axis band
                                        // list.
                                        mainChartView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Date end = simpleDateFormat.parse(errorEventDetails.getFinishDate());
                                                    mainChartOptions.getXAxis().get(0).setMax(end.getTime());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                if (errorEventsList.size() > 1) {
                                                    sortErrorEventsByStartDate();
                                                }
                                                drawPlotBandsWithErrorEvents(errorEventsList, mainChartOptions.getXAxis().get(0), null);

                                                if (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty()){
                                                    setPlotBandsWithDisablePeriods(mainChartOptions.getXAxis().get(0), null);
                                                }
                                            }
                                        });


                                    } else if ( (parametersActive.getParameters().get(finalIndex).getParameterType().equals(counter))
                                            && (messageAutoUpdate.getLastValue().equals("-0.00") || messageAutoUpdate.getLastValue().equals("0.00"))) {
                                        Log.i("Error value", sensor.getFullDescription() + ", " + parametersActive.getParameters().get(finalIndex).getName() + ": " + messageAutoUpdate.getLastValue());
                                    } else {
                                        Value value = new Value();
                                        value.setValue(Float.valueOf(messageAutoUpdate.getLastValue()));
                                        value.setDate(messageAutoUpdate.getLastDate());
                                        TimeZone dateZone = TimeZone.getTimeZone("UTC");
                                        @SuppressLint("SimpleDateFormat") SimpleDateFormat newD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                        newD.setTimeZone(dateZone);

                                        try {
                                            Date d = newD.parse(messageAutoUpdate.getLastDate());
                                            // The point is appended to the cached series list at
                                            // the parameter's index, so seriesSaved must already
                                            // hold that parameter's list.
                                            seriesSaved.get(finalIndex).add(new Number[]{d.getTime(), value.getValue()});
                                            HIEvents events = new HIEvents();
                                            // The chart's load event adds the point in the browser
                                            // with Highcharts addPoint. The redraw flag and shift
                                            // flag are both true, so the oldest point is dropped
                                            // and the count stays the same.
                                            events.setLoad(new HIFunction("function(){var series = this.series['" + finalIndex + "']; setTimeout(function() {var x = '" + d.getTime() + "', y = " + value.getValue() + "; series.addPoint([x, y], true, true);}, 0)}"));

                                            mainChart.setEvents(events);

                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // A disabled sensor shows the no-data colour instead of
                                        // the message's alarm colour.
                                        if (sensor.isEnable()){
                                            parametersActive.getParameters().get(finalIndex).setUnderAlarm(messageAutoUpdate.isUnderAlarm());
                                            if (messageAutoUpdate.getColor() != null) {
                                                parametersActive.getParameters().get(finalIndex).setColorAlarmStatus(messageAutoUpdate.getColor());
                                            }
                                        } else {
                                            parametersActive.getParameters().get(finalIndex).setColorAlarmStatus(ContextCompat.getColor(activity, R.color.color_no_data));
                                        }

                                        parametersActive.getParameters().get(finalIndex).setLastValue(value.getValue().toString());
                                        parametersActive.getParameters().get(finalIndex).setLastDate(messageAutoUpdate.getLastDate());

                                        //Max
                                        if (parametersActive.getParameters().get(finalIndex).getMaxValue().getValue() < value.getValue()) {
                                            parametersActive.getParameters().get(finalIndex).setMaxValue(value);
                                            parametersActive.getParameters().get(finalIndex).setColorMax(messageAutoUpdate.getColor());
                                        }

                                        //Min
                                        if (parametersActive.getParameters().get(finalIndex).getMinValue().getValue() > value.getValue()) {
                                            parametersActive.getParameters().get(finalIndex).setMinValue(value);
                                            parametersActive.getParameters().get(finalIndex).setColorMin(messageAutoUpdate.getColor());
                                        }

                                        //average
                                        float avgAux_sum = Float.parseFloat(parametersActive.getParameters().get(finalIndex).getAverageValue())
                                                * parametersActive.getParameters().get(finalIndex).getValues().getValues().size() + value.getValue();
                                        float avg_value = avgAux_sum / (parametersActive.getParameters().get(finalIndex).getValues().getValues().size() + 1);
                                        // "#.00" drops the leading zero, so 0.5 is written as
                                        // ".50". The decimal point is kept whatever the device
                                        // locale, as parseFloat reads it back above.
                                        DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                                        double numD = Double.parseDouble(String.valueOf(avg_value));
                                        parametersActive.getParameters().get(finalIndex).setAverageValue(format.format(numD));

                                        // The value is appended only after the average, which used
                                        // the old count.
                                        parametersActive.getParameters().get(finalIndex).getValues().getValues().add(value);

                                        parametersActive.getParameters().get(finalIndex).setLastErrorEvent(null);


                                    }

                                    // Refreshes the statistics pages with the updated parameter.
                                    pagerAdapter.notifyDataSetChanged();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * One round loads one parameter. doInBackground only starts the server request, and the
     * request's callback fills the chart, updates the statistics and starts the next round. Rounds
     * therefore run one after another, sharing parameterPosition as their cursor.
     */
    private class GetValuesParameter extends AsyncTask<Parameter, Void, Void> {

        /**
         * Series of the secondary chart, used only when the second parameter's round fills the
         * split view.
         */
        private HISeries secondChartSeries;

        @Override
        protected Void doInBackground(Parameter... parameters) {

            mainChartView.isDirty();

            // A disabled parameter sends no request; its round only advances the cursor.
            if (parameters[0].isEnable()) {

                String alarmDate = null;
                if (alarmReceived != null){
                    alarmDate = alarmReceived.getOccurrenceDate();
                }

                // Start and end of the frame, in the user's time zone; an alarm can move the
                // one-hour window to it.
                String[] timeFrame = calculateTimeFrame(timeSelected, alarmDate, user.getUserSettings().getTimeZone());
                String initDate = timeFrame[0];
                String endDate = timeFrame[1];

                // True whenever every parameter is binary, whatever their count. drawChart also
                // requires exactly two parameters before it splits the charts.
                boolean isBinary = ChartUtilities.isAllBinary(parametersActive);

                serverConnection.getSensorValuesToDrawChart(activity, user, sensor.getId(), parameters[0], timeSelected, initDate, endDate, ChartUtilities.showingInLinear,
                        object -> {

                            if (object != null) {
                                if (object.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {

                                    ArrayList<Number[]> dataList_Normal = new ArrayList<>();
                                    ArrayList<Number[]> dataList_Binary_0s = new ArrayList<>();
                                    ArrayList<Number[]> dataList_Binary_1s = new ArrayList<>();
                                    ArrayList<String> binary_categories = new ArrayList<>();
                                    // The OK entry maps the sensor to the parameter with its
                                    // values. Only the first pair is read.
                                    Map.Entry<Sensor, Parameter> responseValue = object.get(DashboardActivity.REQUEST_RESULT_OK).entrySet().iterator().next();
                                    Sensor receivedSensor = responseValue.getKey();
                                    // Disabled periods are copied from the response only while the
                                    // sensor has none, so the first round's periods are kept.
                                    if (sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty()) {
                                        sensor.getActivityDetailsList().setDisabledPeriodDetailsList(receivedSensor.getActivityDetailsList().getDisabledPeriodDetailsList());
                                    }

                                    Parameter parameterMap = responseValue.getValue();
                                    parameterMap.setName(parameterMap.getName());
                                    // The type of the requested parameter is applied to the
                                    // parameter returned in the response.
                                    parameterMap.setParameterType(parameters[0].getParameterType());

                                    for (int value = 0; value < parameterMap.getValues().getValues().size(); value++) {
                                        try {
                                            // For weekly columns, the day part of each date
                                            // becomes a category, and the two counts from
                                            // getBinaryValues go into the 0-state and 1-state
                                            // lists as single-value points.
                                            if ((parameters[0].getParameterType().equals(binary)) && (timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {


                                                //Convert date
                                                String dateFormated = parameterMap.getValues().getValues().get(value).getDate();
                                                // Only the first ten characters, the yyyy-MM-dd
                                                // part, are kept as the day label.
                                                if (parameterMap.getValues().getValues().get(value).getDate().length() > 10) {
                                                    dateFormated = parameterMap.getValues().getValues().get(value).getDate().substring(0, 10);
                                                }

                                                binary_categories.add(dateFormated);

                                                dataList_Binary_0s.add(new Number[]{parameterMap.getValues().getValues().get(value).getBinaryValues()[0]});
                                                dataList_Binary_1s.add(new Number[]{parameterMap.getValues().getValues().get(value).getBinaryValues()[1]});

                                            } else {

                                                // Other values are parsed as UTC, except counters,
                                                // which are parsed in the device zone. Weekly
                                                // counters parse only the leading date; parse
                                                // ignores any text after the part it reads.
                                                TimeZone dateZone = TimeZone.getTimeZone("UTC");
                                                @SuppressLint("SimpleDateFormat") SimpleDateFormat newD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                                if (!parameters[0].getParameterType().equals(counter)) {
                                                    newD.setTimeZone(dateZone);
                                                }

                                                if ((parameters[0].getParameterType().equals(counter)) && (timeSelected == ChartActivity.SEVEN_DAYS)) {
                                                    newD = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                                }

                                                dataList_Normal.add(new Number[]{newD.parse(parameterMap.getValues().getValues().get(value).getDate()).getTime(), parameterMap.getValues().getValues().get(value).getValue()});
                                                //request and response date
                                                dateOfRequested = newD.parse(endDate);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Without the secondary chart (more than two parameters), each binary parameter has its
                                    // own series and axis in the main chart, as drawChart built them: one line, or two
                                    // columns over a week.
                                    boolean inMainChart = (parameterPosition == 0) || (secondaryChartView.getVisibility() != View.VISIBLE);
                                    // Series index of this parameter in the main chart. With
                                    // weekly columns each parameter owns two series, so position 1
                                    // uses series 2 and 3.
                                    int parameterSeries = ((timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) ? 2 * parameterPosition : parameterPosition;

                                    if (!isBinary){

                                        // An empty linear series that has error events fixes the x
                                        // axis to the requested frame, so the bands still have a
                                        // range to show in.
                                        if (dataList_Normal.isEmpty() && parameterMap.getParameterType().equals(linear) && (!parameterMap.getErrorEventDetailsList().isEmpty())){
                                            TimeZone dateZone = TimeZone.getTimeZone("UTC");
                                            @SuppressLint("SimpleDateFormat") SimpleDateFormat newD = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                                            newD.setTimeZone(dateZone);

                                            try {
                                                Date fixStart = newD.parse(initDate);
                                                mainChartOptions.getXAxis().get(0).setMin(fixStart.getTime());
                                                Date fixEnd = newD.parse(endDate);
                                                mainChartOptions.getXAxis().get(0).setMax(fixEnd.getTime());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        //Main Chart
                                        mainChartSeries = mainChartOptions.getSeries().get(parameterPosition);
                                        // The series at the cursor position is replaced by the
                                        // parsed points.
                                        mainChartSeries.setData(dataList_Normal);
                                        mainChartSeries.setZIndex(3);

                                        // Error events are gathered across rounds and drawn once,
                                        // after the last round.
                                        if (parameterMap.getParameterType().equals(linear) && (!parameterMap.getErrorEventDetailsList().isEmpty())){
                                            errorEventsList.addAll(parameterMap.getErrorEventDetailsList());
                                        }
                                    } else {
                                        if (inMainChart) {
                                            //Main Chart
                                            mainChartSeries = mainChartOptions.getSeries().get(parameterSeries);
                                            if ((timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                                                mainChartOptions.getSeries().get(parameterSeries).setData(dataList_Binary_0s);
                                                mainChartOptions.getSeries().get(parameterSeries + 1).setData(dataList_Binary_1s);
                                                mainChartOptions.getSeries().get(parameterSeries + 1).setYAxis(parameterPosition);
                                                // A category axis with the day labels replaces the
                                                // shared datetime axis of this chart; ticks are
                                                // shown every 5 categories.
                                                HIXAxis newXAxis = new HIXAxis();

                                                newXAxis.setCategories(binary_categories);

                                                newXAxis.setTickInterval(5);
                                                mainChartOptions.setXAxis(new ArrayList<>(Collections.singletonList(newXAxis)));

                                                if ((sensor.getActivityDetailsList() != null) && (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty())){
                                                    setPlotBandsWithDisablePeriods(newXAxis, binary_categories);
                                                }
                                            } else {
                                                mainChartSeries.setData(dataList_Normal);
                                                // Binary y-axis labels come from a formatter built
                                                // for this parameter.
                                                HIFunction yAxisLabels = ChartUtilities.defineYAxisLabelsForBinaryParameters(parameters[0]);
                                                mainChartOptions.getYAxis().get(parameterPosition).getLabels().setFormatter(yAxisLabels);
                                                if ((sensor.getActivityDetailsList() != null) && (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty())){
                                                    setPlotBandsWithDisablePeriods(mainChartOptions.getXAxis().get(0), null);
                                                }
                                            }
                                        } else if (parameterPosition == 1) {
                                            //Secondary chart
                                            secondChartSeries = secondaryChartOptions.getSeries().get(parameterPosition - 1);
                                            if ((timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                                                secondaryChartOptions.getSeries().get(0).setData(dataList_Binary_0s);
                                                secondaryChartOptions.getSeries().get(1).setData(dataList_Binary_1s);
                                                HIXAxis newXAxis = new HIXAxis();

                                                newXAxis.setCategories(binary_categories);

                                                newXAxis.setTickInterval(5);
                                                secondaryChartOptions.setXAxis(new ArrayList<>(Collections.singletonList(newXAxis)));

                                                if ((sensor.getActivityDetailsList() != null) && (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty())){
                                                    setPlotBandsWithDisablePeriods(newXAxis, binary_categories);
                                                }

                                            } else {
                                                secondChartSeries.setData(dataList_Normal);
                                                HIFunction yAxisLabels = ChartUtilities.defineYAxisLabelsForBinaryParameters(parameters[0]);
                                                secondaryChartOptions.getYAxis().get(0).getLabels().setFormatter(yAxisLabels);

                                                if ((sensor.getActivityDetailsList() != null) && (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty())){
                                                    setPlotBandsWithDisablePeriods(secondaryChartOptions.getXAxis().get(0), null);
                                                }

                                            }
                                        }
                                    }

                                    // Non-binary: the first parameter, and any parameter whose id
                                    // is 5, use the axis at their own position, and the rest share
                                    // axis 0. Binary charts give each parameter its own axis.
                                    if (!isBinary) {
                                        //it is not necessary for binary parameters because Y axis has a fixed value
                                        if ((parameterPosition == 0) || (parameters[0].getId() == 5)) {
                                            mainChartSeries.setYAxis(parameterPosition);
                                        } else {
                                            mainChartSeries.setYAxis(0);
                                        }
                                    } else {
                                        if (inMainChart) {
                                            mainChartSeries.setYAxis(parameterPosition);
                                        } else if (parameterPosition == 1) {
                                            secondChartSeries.setYAxis(parameterPosition - 1);
                                        }
                                    }

                                    // Full-range statistics are stored for this round, to be
                                    // restored when the zoom is reset.
                                    Parameter statsParameter = new Parameter();
                                    statsParameter.setMaxValue(parameterMap.getMaxValue());
                                    statsParameter.setMinValue(parameterMap.getMinValue());
                                    statsParameter.setAverageValue(parameterMap.getAverageValue());

                                    parametersStatistic.getParameters().add(statsParameter);

                                    // The fetched values, statistics, colours, last value and
                                    // alarm state are copied into the active parameter the pager
                                    // shows.
                                    parametersActive.getParameters().get(parameterPosition).setValues(parameterMap.getValues());
                                    parametersActive.getParameters().get(parameterPosition).setMaxValue(parameterMap.getMaxValue());
                                    parametersActive.getParameters().get(parameterPosition).setColorMax(parameterMap.getColorMax());
                                    parametersActive.getParameters().get(parameterPosition).setMinValue(parameterMap.getMinValue());
                                    parametersActive.getParameters().get(parameterPosition).setColorMin(parameterMap.getColorMin());
                                    parametersActive.getParameters().get(parameterPosition).setAverageValue(parameterMap.getAverageValue());
                                    parametersActive.getParameters().get(parameterPosition).setColorAverage(parameterMap.getColorAverage());
                                    parametersActive.getParameters().get(parameterPosition).setColorAlarmStatus(parameterMap.getColorAlarmStatus());
                                    parametersActive.getParameters().get(parameterPosition).setLastValue(parameterMap.getLastValue());
                                    parametersActive.getParameters().get(parameterPosition).setLastDate(parameterMap.getLastDate());
                                    parametersActive.getParameters().get(parameterPosition).setLastErrorEvent(parameterMap.getLastErrorEvent());
                                    parametersActive.getParameters().get(parameterPosition).setUnderAlarm(parameterMap.isUnderAlarm());
                                    parametersActive.getParameters().get(parameterPosition).setCurrentAlarmIcon(parameterMap.getCurrentAlarmIcon());

                                    // Only linear parameters take the error events from the
                                    // response.
                                    if (parametersActive.getParameters().get(parameterPosition).getParameterType() == linear){
                                        parametersActive.getParameters().get(parameterPosition).setErrorEventDetailsList(parameterMap.getErrorEventDetailsList());
                                    }

                                    pagerAdapter.notifyDataSetChanged();

                                    // Binary charts add the alarm point and redraw after each
                                    // round.
                                    if (isBinary) {
                                        if ((alarmReceived != null) && (alarmReceived.getParameter() != null)) {
                                            if (alarmBelongsToParameters != null) {
                                                addAlarmPoint(alarmBelongsToParameters);
                                                mainChartSeries.setZIndex(3);
                                            }
                                        }

                                        if (inMainChart) {
                                            mainChartView.redraw();
                                        } else if (parameterPosition == 1) {
                                            secondaryChartView.redraw();
                                        }

                                        if (((getResources().getConfiguration().screenLayout &
                                                Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                                                && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                                            dialogForSmallDevices();
                                        }
                                    }

                                    // Moves the cursor to the next parameter; the next round
                                    // starts here unless every parameter has been loaded.
                                    parameterPosition = parameterPosition + 1;
                                    if (parameterPosition != parametersActive.getParameters().size()) {
                                        progressBar.bringToFront();
                                        new GetValuesParameter().execute(parametersActive.getParameters().get(parameterPosition));
                                    } else {
                                        if (!isBinary){
                                            // A single non-binary parameter with alarm configs
                                            // shows its limits automatically. This also sets
                                            // isAlarmLimitsVisible, which stops live updates.
                                            if ((parametersActive.getParameters().size() == 1) && (parametersActive.getParameters().get(0).getConfigsParameterAlarm().getConfigs() != null) && (!parametersActive.getParameters().get(0).getConfigsParameterAlarm().getConfigs().isEmpty())) {
                                                isAlarmLimitsVisible = true;
                                                ArrayList<Float> limits = ChartUtilities.defineYAxisLimit(parameterMap, predictionData);
                                                mainChartOptions.getYAxis().get(0).setMax(limits.get(0));
                                                mainChartOptions.getYAxis().get(0).setMin(limits.get(1));
                                                ArrayList<HIPlotBands> limitPlotBands = ChartUtilities.setAlarmLimits(parametersActive.getParameters().get(0));
                                                mainChartOptions.getYAxis().get(0).setPlotBands(limitPlotBands);
                                            }
                                        }

                                        if ((alarmReceived != null) && (alarmReceived.getParameter() != null)) {
                                            if (alarmBelongsToParameters != null) {
                                                // The cursor now equals the parameter count. With
                                                // the secondary chart hidden and the alarm's
                                                // parameter active, addAlarmPoint writes into the
                                                // main chart's last series.
                                                addAlarmPoint(parameterPosition);
                                                mainChartSeries.setZIndex(3);
                                            }
                                        }

                                        if (!errorEventsList.isEmpty()){
                                            //Sort list of error events by start date
                                            sortErrorEventsByStartDate();
                                            //draw error events on xAxis
                                            drawPlotBandsWithErrorEvents(errorEventsList, mainChartOptions.getXAxis().get(0), null);
                                        }

                                        if (!isBinary) {
                                            if (!sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty()){
                                                setPlotBandsWithDisablePeriods(mainChartOptions.getXAxis().get(0), null);
                                            }

                                            // The option series lists themselves are stored, not
                                            // copies, in chart order, for reuse on the next
                                            // drawChart.
                                            for (int seriesPosition = 0; seriesPosition < mainChartOptions.getSeries().size(); seriesPosition++) {
                                                seriesSaved.add(mainChartOptions.getSeries().get(seriesPosition).getData());
                                            }

                                            // The empty message appears only when every
                                            // parameter's series is empty and the sensor is
                                            // enabled.
                                            if (mainChartSeries.getData().isEmpty()) {
                                                boolean noData = true;
                                                for (int seriesPosition = 0; seriesPosition < parametersActive.getParameters().size(); seriesPosition++) {
                                                    if (!mainChartOptions.getSeries().get(seriesPosition).getData().isEmpty()) {
                                                        noData = false;
                                                        break;
                                                    }
                                                }
                                                if (noData && sensor.isEnable()) {
                                                    txt_empty.setVisibility(View.VISIBLE);
                                                    txt_empty.bringToFront();
                                                }
                                            }

                                        } else {
                                            // Main-chart series first, then secondary series: the
                                            // order the restore path and the reuse path read back.
                                            for (int seriesPosition = 0; seriesPosition < mainChartOptions.getSeries().size(); seriesPosition++) {
                                                seriesSaved.add(mainChartOptions.getSeries().get(seriesPosition).getData());
                                            }

                                            if (secondaryChartView.getVisibility() == View.VISIBLE){
                                                for (int seriesPosition = 0; seriesPosition < secondaryChartOptions.getSeries().size(); seriesPosition++) {
                                                    seriesSaved.add(secondaryChartOptions.getSeries().get(seriesPosition).getData());
                                                }
                                            }

                                        }

                                        // The finish step runs two seconds later on the Looper of
                                        // the thread that made this Handler. It applies the final
                                        // height, hides the progress bar and marks the data as
                                        // loaded.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                // Both charts take their final height.
                                                mainChart.setHeight(finalHeight);
                                                mainChartView.redraw();
                                                if (secondaryChartView.getVisibility() == View.VISIBLE) {
                                                    secondaryChart.setHeight(finalHeight);
                                                    secondaryChartView.redraw();
                                                }
                                                progressBar.setVisibility(View.GONE);
                                                isDataLoaded = true;
                                            }
                                        }, 2000);
                                    }
                                } else {
                                    // An error result is shown after one second, and the next
                                    // rounds are not started.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            // The result's only key is the result code.
                                            ErrorMessage.showErrorMessage(activity, object.keyAt(0), getString(R.string.error_get_widgets));
                                        }
                                    }, 1000);
                                }

                            } else {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        // No result, so no result code to pass.
                                        ErrorMessage.showErrorMessage(activity, null, getString(R.string.error_get_widgets));
                                    }
                                }, 1000);
                                Log.i("Error", "It was not possible to get values to draw chart");
                            }
                        });
            } else {
                // A disabled parameter moves the cursor on without a request, and the next round
                // starts at once from this background method.
                parameterPosition = parameterPosition + 1;
                if (parameterPosition != parametersActive.getParameters().size()) {

                    new GetValuesParameter().execute(parametersActive.getParameters().get(parameterPosition));
                    // Still on the task's thread: the view is raised on the main thread.
                    progressBar.post(() -> progressBar.bringToFront());

                } else {
                    // When the last parameter is disabled, loading ends on the main thread. This
                    // path adds nothing to seriesSaved.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            isDataLoaded = true;
                        }
                    });
                }
            }

            return null;
        }
    }

    /**
     * Returns [start, end] formatted as "yyyy-MM-dd HH:mm:ss" in the user's zone, with end set to
     * now. A time frame that is not recognised gives start equal to end.
     */
    private String[] calculateTimeFrame (int timeSelected, String alarmDate, String timeZone){
        String[] interval_date = new String[2];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));

        Calendar calendar = Calendar.getInstance();
        String initialDate;
        String dateNow = sdf.format(calendar.getTime());

        switch (timeSelected) {
            case ChartActivity.ONE_HOUR:
                calendar.add(Calendar.HOUR, -1);
                initialDate = sdf.format(calendar.getTime());

                if (alarmDate != null){
                    new ChartUtilities();
                    try {
                        // An alarm older than the last hour moves the window to 30 minutes on
                        // either side of it. An alarm at 08:00, seen at 12:00, gives 07:30 to
                        // 08:30.
                        if (sdf.parse(alarmDate).before(calendar.getTime())) {
                            calendar.setTime(sdf.parse(alarmDate));
                            calendar.add(Calendar.MINUTE, 30);
                            dateNow = sdf.format(calendar.getTime());

                            calendar.setTime(sdf.parse(alarmDate));
                            calendar.add(Calendar.MINUTE, -30);
                            initialDate = sdf.format(calendar.getTime());
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }

                break;

            case ChartActivity.SIX_HOURS:
                calendar.add(Calendar.HOUR, -6);
                initialDate = sdf.format(calendar.getTime());

                break;

            case ChartActivity.ONE_DAY:
                calendar.add(Calendar.DATE, -1);
                initialDate = sdf.format(calendar.getTime());

                break;

            case ChartActivity.SEVEN_DAYS:
                calendar.add(Calendar.DATE, -7);
                initialDate = sdf.format(calendar.getTime());

                break;

            default:
                initialDate = sdf.format(calendar.getTime());
                break;
        }

        interval_date[0] = initialDate;
        interval_date[1] = dateNow;

        return interval_date;
    }

    /**
     * Computes the count, sum, minimum and maximum of the points whose time lies within the zoom
     * bounds, ends included.
     */
    private Parameter getStatisticsInZoomIn(int seriesNumber){
        // The minimum starts at 10000 and the maximum at -10000, so only a value below 10000 can
        // become the minimum and only a value above -10000 the maximum.
        float parameterMinimum = 10000;
        float parameterMaximum = -10000;
        float parameterAverage_sum = 0;
        int itemSum = 0;
        Value minV_date = new Value();
        Value maxV_date = new Value();

        Number[] minV = new Number[2];
        Number[] maxV = new Number[2];

        ArrayList<Number[]> valuesList = mainChartOptions.getSeries().get(seriesNumber).getData();


        for (int index = 0; index < valuesList.size(); index++) {

            if ((valuesList.get(index)[0].longValue() >= (double) xZoomInMin) && (valuesList.get(index)[0].longValue() <= (double) xZoomInMax)){
                Number[] value = valuesList.get(index);
                itemSum += 1;
                parameterAverage_sum += value[1].floatValue();

                if (value[1].floatValue() < parameterMinimum){
                    parameterMinimum = value[1].floatValue();
                    minV = value;
                }

                if (value[1].floatValue() > parameterMaximum){
                    parameterMaximum = value[1].floatValue();
                    maxV = value;
                }
            }
        }

        Parameter statisticsValue = new Parameter();
        // With no point in range the average is 0 / 0, which is NaN.
        float parameterAverage_value = parameterAverage_sum / itemSum;
        // With a decimal point whatever the device locale, as a live update parses it.
        DecimalFormat format = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        String avg_value = format.format(parameterAverage_value);
        statisticsValue.setAverageValue(avg_value);

        Calendar cal = Calendar.getInstance();
        // With no point found, the calendar keeps the current time, and that time becomes the date
        // of the statistic.
        if (minV[0] != null) {
            cal.setTimeInMillis( minV[0].longValue());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Statistic dates are written in UTC.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = sdf.format(cal.getTime());
        minV_date.setValue(parameterMinimum);
        minV_date.setDate(formattedDate);

        statisticsValue.setMinValue(minV_date);

        if (maxV[0] != null) {
            cal.setTimeInMillis( maxV[0].longValue());
        }
        formattedDate = sdf.format(cal.getTime());

        maxV_date.setValue(parameterMaximum);
        maxV_date.setDate(formattedDate);

        statisticsValue.setMaxValue(maxV_date);

        return statisticsValue;

    }

    /**
     * The listener removes itself on its first call, so the height is read once, from the first
     * layout pass.
     */
    private void getStatisticsLayoutHeight(){
        statisticsLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        int statisticsLayoutHeight = statisticsLayout.getHeight();
                        statisticsLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        int tabHeight = 0;
                        if(isTabVisible) {
                            // A fixed 100 px is reserved for the tabs when they are shown.
                            tabHeight = 100;
                        }

                        defineChartSize(statisticsLayoutHeight, tabHeight);
                    }
                });
    }

    /**
     * Chart height in dp: screen height minus action bar, statistics layout and tabs, divided by
     * the density, minus 10. For example, 1920 − 168 − 600 = 1152 px at density 3 gives 384 − 10 =
     * 374.
     */
    private void defineChartSize(int statisticsLayoutHeight, int tabHeight){

        if(activity != null) {

            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenHeight = size.y;

            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }

            if (!isTabVisible){
                finalHeight = screenHeight - actionBarHeight - statisticsLayoutHeight;
            } else {
                finalHeight = screenHeight - actionBarHeight - statisticsLayoutHeight - tabHeight;
            }
            finalHeight = (finalHeight / getResources().getDisplayMetrics().density) - 10;

            // With two charts the stored height is halved and each chart starts at half of that
            // again; the last load round later sets each chart to the halved value. From 374,
            // finalHeight becomes 187, the charts start at 93.5, and each ends at 187.
            if (secondaryChartView.getVisibility() == View.VISIBLE) {
                finalHeight = finalHeight / 2;
                mainChart.setHeight(finalHeight / 2);
                secondaryChart.setHeight(finalHeight / 2);
            } else {
                mainChart.setHeight(finalHeight);
            }
        }
    }

    /**
     * Warns that landscape is not allowed and forces portrait. Ticking the box saves
     * "SkipMessage", which later instances read in onCreateView so they only force portrait.
     */
    private void dialogForSmallDevices(){

        if (!isSkipMessage){
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_device_small, null);
            CheckBox checkBox = view.findViewById(R.id.checkbox_small_devices);
            dialog.setTitle(getString(R.string.attention));
            dialog.setMessage(getString(R.string.not_allowed_landscape_mode));
            dialog.setView(view);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.alert_dialog_ok), (dialog12, which) -> {
                        if (checkBox.isChecked()) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SkipMessage", true);
                            // commit writes the preference synchronously before the orientation
                            // changes.
                            editor.commit();
                        }
                        forceOrientation();
                        dialog.dismiss();
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(dialog1 -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary)));
            dialog.show();
        } else {
            forceOrientation();
        }

    }

    /**
     * Portrait is forced for ten seconds, after which the orientation is released so the user can
     * rotate again.
     */
    private void forceOrientation(){
        if(activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(activity != null) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        }, 10000);
    }

    /**
     * The alarm time is parsed as UTC to the minute, with the alarm's value as y. If parsing
     * fails, the list stays empty and the alarm series is cleared.
     */
    private void addAlarmPoint(int seriesIndex) {
        TimeZone dateZone = TimeZone.getTimeZone("UTC");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat newD = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        newD.setTimeZone(dateZone);

        ArrayList<Number[]> alarmList = new ArrayList<>();
        try {
            alarmList.add(new Number[]{newD.parse(alarmReceived.getOccurrenceDate()).getTime(), Float.valueOf(alarmReceived.getValue())});
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // With a single chart the point always goes to the main chart's last series. In the split
        // view index 0 picks the main chart and index 1 the secondary chart.
        if ((secondaryChartView.getVisibility() == View.GONE) && (alarmBelongsToParameters != null)){
            mainChartOptions.getSeries().get(mainChartOptions.getSeries().size() - 1).setData(alarmList);

        }else if (seriesIndex == 0){
            mainChartOptions.getSeries().get(mainChartOptions.getSeries().size() - 1).setData(alarmList);

        } else if (seriesIndex == 1){
            secondaryChartOptions.getSeries().get(secondaryChartOptions.getSeries().size() - 1).setData(alarmList);

        }
    }

    /**
     * Sorts the shared error list in place by start date, read as UTC. Collections.sort is stable,
     * so events with equal starts keep their order.
     */
    private void sortErrorEventsByStartDate(){

        //Sort list of error events by start date
        //define Comparator for save list
        Comparator<ErrorEventDetails> comparator= (errorEvent1, errorEvent2) -> {
            int t = 0;
            try {
                TimeZone dateZone = TimeZone.getTimeZone("UTC");
                SimpleDateFormat newD = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                newD.setTimeZone(dateZone);
                Date date1 = newD.parse(errorEvent1.getStartDate());
                Date date2 = newD.parse(errorEvent2.getStartDate());
                t = date1.compareTo(date2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return t;
        };

        //using Collections.sort()
        Collections.sort(errorEventsList, comparator);
    }

    /**
     * Replaces the axis band list with one band per error event and labels each "#n" from its list
     * position. The label is also written as the event's id and the band's id, which
     * getPlotBandBandsByParameter matches on.
     */
    final void drawPlotBandsWithErrorEvents(ArrayList<ErrorEventDetails> errorEventList, HIXAxis xAxis, ArrayList<Integer> parameterIdList){
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(timeZone);
        ArrayList<HIPlotBands> plotBandsList = new ArrayList<>();

        for(int position = 0; position < errorEventList.size(); position++) {
            ErrorEventDetails errorEvent = errorEventList.get(position);
            HIPlotBands plotBands = ChartUtilities.definePlotBands(null, errorEvent, simpleDateFormat, null);
            // An event that yields no band is skipped, but its position still counts toward the
            // numbering of the events after it.
            if (plotBands != null) {
                HILabel label = new HILabel();
                label.setText("#" + (position + 1));
                errorEvent.setId(label.getText());
                plotBands.setId(label.getText());
                label.setAlign("top");
                label.setY(0);
                plotBands.setLabel(label);
                plotBandsList.add(plotBands);

                HIEvents events = new HIEvents();

                // add on click event for new plotBands
                events.setClick(new HIFunction(() -> {

                    // Clicking a band opens a dialog with the parameter name, the message, and the
                    // event's start and finish dates.
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_error_event);
                    dialog.setCanceledOnTouchOutside(false);

                    //get views
                    TextView txt_parameterName = dialog.findViewById(R.id.error_event_title);
                    TextView message = dialog.findViewById(R.id.error_event_details_message);
                    TextView txt_errorEventDate = dialog.findViewById(R.id.error_event_dates);
                    Button btn_close = dialog.findViewById(R.id.close_dialog_event_errors);

                    txt_parameterName.setText(errorEvent.getParameterName());
                    message.setText(errorEvent.getMessage());

                    String date = getString(R.string.error_event_from, errorEvent.getStartDate(), errorEvent.getFinishDate());

                    txt_errorEventDate.setText(date);

                    btn_close.setOnClickListener(view -> dialog.dismiss());
                    dialog.show();
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                }));

                plotBands.setEvents(events);
            }
        }
        // Disabled-period and prediction bands must be added after this call, because it replaces
        // the whole list.
        xAxis.setPlotBands(plotBandsList);

        //Plot bands of hidden parameters must be removed
        if (parameterIdList != null && !parameterIdList.isEmpty()){

            // Bands of parameters hidden from the legend are removed again from both the live
            // chart and the list, on the main thread.
            for (Integer parameterId : parameterIdList){
                ArrayList<HIPlotBands> plotBandsToRemove = getPlotBandBandsByParameter(parameterId);
                if (!plotBandsToRemove.isEmpty()){
                    mainChartView.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < plotBandsToRemove.size(); i++) {
                                xAxis.removePlotBand(plotBandsToRemove.get(i).getId());
                                xAxis.getPlotBands().remove(plotBandsToRemove.get(i));
                            }
                        }
                    });
                }
            }

        }

        Log.i("Total plotBands",String.valueOf(xAxis.getPlotBands().size()));
    }

    /**
     * Adds one band per disabled period of the sensor. When the axis already has bands each one is
     * added to the live chart and to the list; otherwise the new list is set on the axis.
     */
    private void setPlotBandsWithDisablePeriods(HIXAxis xAxis, ArrayList<String> binaryCategories){
        ArrayList<HIPlotBands> plotBandsList = new ArrayList<>();

        if (sensor.getActivityDetailsList() != null && !sensor.getActivityDetailsList().getDisabledPeriodDetailsList().isEmpty()){
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            SimpleDateFormat simpleDateFormat;
            // Weekly column charts match periods by day only, against the category labels; other
            // charts match to the minute.
            if ((timeSelected == ChartActivity.SEVEN_DAYS) && (mainChart.getType().equals("column"))){
                simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            } else {
                simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            }
            simpleDateFormat.setTimeZone(timeZone);

            for (int i = 0; i < sensor.getActivityDetailsList().getDisabledPeriodDetailsList().size(); i++) {

                // definePlotBands builds each disabled-period band, using the day categories on a
                // category axis.
                HIPlotBands plotBands = ChartUtilities.definePlotBands(sensor.getActivityDetailsList().getDisabledPeriodDetailsList().get(i), null, simpleDateFormat, binaryCategories);

                if (xAxis.getPlotBands() != null && !xAxis.getPlotBands().isEmpty()){
                    xAxis.addPlotBand(plotBands);
                    xAxis.getPlotBands().add(plotBands);
                } else {
                    plotBandsList.add(plotBands);
                }
            }

            if (xAxis.getPlotBands() == null || xAxis.getPlotBands().isEmpty()){
                xAxis.setPlotBands(plotBandsList);
            }

            Log.i("Total plotBands",String.valueOf(xAxis.getPlotBands().size()));
        }

    }

    /**
     * Marks the prediction from its first point to its last with a band, shows the help text, and
     * styles the first series through zones on x. Points before the first prediction time use the
     * "line" style, and the remaining zone, which has no value, makes the rest dotted.
     */
    private void drawPredictPlotBand(HIXAxis xAxis){
        HIPlotBands predictPlotBand = new HIPlotBands();
        // predictionData must hold at least one point here; both ends come from its first and last
        // x.
        predictPlotBand.setFrom(predictionData.get(0)[0]);
        predictPlotBand.setTo(predictionData.get(predictionData.size() - 1)[0]);
        predictPlotBand.setColor(HIColor.initWithHexValue("34b3a31c"));
        predictPlotBand.setZIndex(3);

        //Set Click event on textView
        txt_contextualHelp.setVisibility(View.VISIBLE);
        txt_contextualHelp.bringToFront();
        // Tapping the help text opens a dialog explaining the prediction.
        txt_contextualHelp.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_predict_data);
            dialog.setCanceledOnTouchOutside(false);
            Button btn_ok = dialog.findViewById(R.id.close_dialog_predict);
            btn_ok.setOnClickListener(view1 -> dialog.dismiss());
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        // Appends to existing bands without replacing them, so error-event and disabled-period
        // bands stay.
        if (xAxis.getPlotBands() != null && !xAxis.getPlotBands().isEmpty()){
            xAxis.addPlotBand(predictPlotBand);
            xAxis.getPlotBands().add(predictPlotBand);
        } else {
            ArrayList<HIPlotBands> plotBandsList = new ArrayList<>();
            plotBandsList.add(predictPlotBand);
            xAxis.setPlotBands(plotBandsList);
        }

        mainChartOptions.getSeries().get(0).setZoneAxis("x");

        ArrayList<HIZones> zonesList = new ArrayList<>();
        HIZones hiZones = new HIZones();
        hiZones.setValue(predictionData.get(0)[0]);
        hiZones.setDashStyle("line");
        zonesList.add(hiZones);
        HIZones hiZones1 = new HIZones();
        hiZones1.setDashStyle("dot");
        zonesList.add(hiZones1);

        mainChartOptions.getSeries().get(0).setZones(zonesList);
    }

    /**
     * Collects the x-axis bands whose id equals the id of one of this parameter's error events. It
     * needs the axis band list to exist.
     */
    private ArrayList<HIPlotBands> getPlotBandBandsByParameter(int parameterId){
        ArrayList<HIPlotBands> plotBandsList = new ArrayList<>();
        Parameter parameter = parametersActive.getParameterById(parameterId);
        if (!parameter.getErrorEventDetailsList().isEmpty()){
            for (ErrorEventDetails errorEvent : parameter.getErrorEventDetailsList()){
                for (int bandIndex = 0; bandIndex < mainChartOptions.getXAxis().get(0).getPlotBands().size(); bandIndex++) {
                    HIPlotBands findPlotBand = mainChartOptions.getXAxis().get(0).getPlotBands().get(bandIndex);
                    if (errorEvent.getId().equals(findPlotBand.getId())){
                        plotBandsList.add(findPlotBand);
                    }
                }
            }
        }

        return plotBandsList;
    }

    @Override
    public void onAttach(Context context) {
        // Keeps the activity for code that runs outside the view's lifetime, such as the delayed
        // orientation reset.
        this.activity = (Activity)context;
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // Stops live updates: this listener is removed and every auto-update channel is
        // unsubscribed.
        super.onDestroy();

        GlobalEventBus.removeListener(this);
        AutoUpdateService.unsubscribeChannels();

    }

    /**
     * Saves each series under an indexed key, with counts, the weekly categories, the split flag
     * and the alarm. onCreateView rebuilds seriesSaved from these in the same order.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!mainChartOptions.getSeries().isEmpty()) {

            outState.putInt("totalMainChartSeries", mainChartOptions.getSeries().size());
            for (int i = 0; i < mainChartOptions.getSeries().size(); i++) {
                ArrayList<Number[]> allSeries = mainChartOptions.getSeries().get(i).getData();
                outState.putSerializable("mainChartSeries" + i, allSeries);
            }

            if ((timeSelected == ChartActivity.SEVEN_DAYS) && (!ChartUtilities.showingInLinear)) {
                outState.putSerializable("chartCategories", mainChartOptions.getXAxis().get(0).getCategories());
            }

            if (secondaryChartView.getVisibility() == View.VISIBLE){
                outState.putBoolean("isVisible", true);
                outState.putInt("totalSecondaryChartSeries", secondaryChartOptions.getSeries().size());
                for (int i = 0; i < secondaryChartOptions.getSeries().size(); i++) {
                    ArrayList<Number[]> allSeries = secondaryChartOptions.getSeries().get(i).getData();
                    outState.putSerializable("secondaryChartSeries" + i, allSeries);
                }
                // Saving state on a small landscape screen with two charts also shows the dialog,
                // or forces portrait.
                if (((getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
                        && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    dialogForSmallDevices();
                }
            } else {
                outState.putBoolean("isVisible", false);
            }

            if (alarmReceived != null){
                outState.putSerializable("alarm", alarmReceived);
            }

        }
    }

}
