/*
 * Opens ChartActivity under Robolectric the way a dashboard tile or a new-alarm notification opens
 * it, and compares the Highcharts options it builds with readings held by the StandIn rule's
 * server. Opening waits until the wall clock is a second past the newest reading, builds the
 * activity visible and steps the main looper until ChartFragment.isDataLoaded; selectTime changes
 * the time spinner and waits the same way. Expected values come from the server's readings through
 * shown (the window ending at the newest reading), days (per-day closed and open counts) and
 * points, which writes readings and chart data alike as "epochMillis=value" strings so lists
 * compare directly. ChartFragment's static flags are the state the tests wait on, and leave
 * finishes the last opened activity.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.core.HIChartView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.fragment.ChartFragment;
import alsalio.alsalio2.notificationService.NotificationService;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * The chart screen opened as a dashboard tile or a notification opens it, against the stand-in server: each time
 * option's series hold the stand-in's readings, and the footer its statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    /**
     * Indexed by time option: the tests use WINDOWS[option] with option running from ONE_HOUR to
     * SEVEN_DAYS, and index 0, 2 and 3 for one hour, one day and seven days.
     */
    private static final Duration[] WINDOWS = {Duration.ofHours(1), Duration.ofHours(6), Duration.ofDays(1), Duration.ofDays(7)};
    /**
     * The pattern of the footer's maximum and minimum dates.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Rule
    public StandIn standIn = new StandIn();

    private User user;
    /**
     * The user's time zone, in which the app shows readings; tests that use another account
     * replace it along with user.
     */
    private ZoneId zone;
    /**
     * Set by open on every call; leave ends only this last controller, so a test that opens two
     * ends the first itself.
     */
    private ActivityController<ChartActivity> controller;

    @Before
    public void logIn() throws InterruptedException {
        // Robolectric's own Spinner shortcut calls the listener without a selected view; a device
        // lays the spinner out and passes it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        user = standIn.enterpriseUser("ana@north.example", "north-2024");
        // Expected points and days convert each reading's instant through this zone.
        zone = ZoneId.of(user.getUserSettings().getTimeZone());
    }

    @After
    public void leave() {
        // Cleared so the real spinner selection does not carry over to tests run later in the same
        // process.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (controller != null) {
            // Back is pressed before the lifecycle ends, so the activity leaves through its own
            // back path.
            controller.get().onBackPressed();
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void eachTimeOptionChartsTheStandInReadingsOfALinearSensorWithTheirStatistics() throws Exception {
        ChartActivity chart = open(1000);
        assertEquals("Vaccine fridge SN-1000-A", chart.getTitle().toString());
        assertEquals("Pharmacy Fridge room", chart.getSupportActionBar().getSubtitle().toString());

        // Every time option is charted in turn; selectTime returns at once for the option already
        // shown.
        for (int option = ChartActivity.ONE_HOUR; option <= ChartActivity.SEVEN_DAYS; option++) {
            selectTime(chart, option);
            HIOptions options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
            // The readings that fall in this option's window, ending at the newest reading.
            NavigableMap<Instant, Double> temperature = shown(1000, 1, WINDOWS[option]);
            // Series 0 and 1 hold parameters 1 and 2; readings are drawn at their wall-clock time
            // in the user's zone read as UTC, so with the user's zone at UTC+1 a reading at 12:00
            // UTC is plotted at the epoch of 13:00 UTC.
            assertEquals(points(temperature, ZoneOffset.UTC), points(options.getSeries().get(0).getData()));
            assertEquals(points(shown(1000, 2, WINDOWS[option]), ZoneOffset.UTC), points(options.getSeries().get(1).getData()));

            // Strict comparisons keep the first of equal values, and the map runs in time order,
            // so a tie gives the earliest reading's date.
            Map.Entry<Instant, Double> max = null;
            Map.Entry<Instant, Double> min = null;
            double sum = 0;
            for (Map.Entry<Instant, Double> reading : temperature.entrySet()) {
                max = max == null || reading.getValue() > max.getValue() ? reading : max;
                min = min == null || reading.getValue() < min.getValue() ? reading : min;
                sum += reading.getValue();
            }
            // The footer pages are found by their shown parameter name, not by position.
            View footer = footerPage(chart, "Temperature");
            // Locale.ROOT keeps a dot as decimal mark, matching the two-decimal footer text.
            assertEquals(String.format(Locale.ROOT, "%.2f ºC", max.getValue()), text(footer, R.id.footer_max_value));
            // Footer dates are the reading's time in the user's zone.
            assertEquals(DATE.format(max.getKey().atZone(zone)), text(footer, R.id.footer_max_value_date));
            assertEquals(String.format(Locale.ROOT, "%.2f ºC", min.getValue()), text(footer, R.id.footer_min_value));
            assertEquals(DATE.format(min.getKey().atZone(zone)), text(footer, R.id.footer_min_value_date));
            // The average is the plain mean of the window's readings.
            assertEquals(String.format(Locale.ROOT, "%.2f ºC", sum / temperature.size()), text(footer, R.id.footer_avg_value));
        }
    }

    @Test
    public void aBinaryParameterIsALineOfItsStatesAndOverSevenDaysDailyColumnsOrALine() throws Exception {
        ChartActivity chart = open(1001);
        HIOptions options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        // Over one hour a binary parameter is one line of its readings.
        assertEquals(points(shown(1001, 3, WINDOWS[0]), ZoneOffset.UTC), points(options.getSeries().get(0).getData()));

        selectTime(chart, ChartActivity.SEVEN_DAYS);
        List<List<String>> days = days(1001, 3);
        options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        // Over seven days the x axis categories are the days in the user's zone, as yyyy-MM-dd
        // strings.
        assertEquals(days.get(0), options.getXAxis().get(0).getCategories());
        // "Closed" counts readings other than 1 per day and "Open" counts readings of 1, as days
        // builds them.
        assertEquals("Closed", options.getSeries().get(0).getName());
        assertEquals(days.get(1), points(options.getSeries().get(0).getData()));
        assertEquals("Open", options.getSeries().get(1).getName());
        assertEquals(days.get(2), points(options.getSeries().get(1).getData()));

        // The switch redraws the seven days as a line of the raw readings.
        chart.findViewById(R.id.switch_chart_view).performClick();
        awaitChart();
        options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        assertEquals(points(shown(1001, 3, WINDOWS[3]), ZoneOffset.UTC), points(options.getSeries().get(0).getData()));
    }

    @Test
    public void aCounterIsColumnsOfItsReadingsAndOverSevenDaysOfDailySums() throws Exception {
        ChartActivity chart = open(1002);
        // Counter columns are read in the device's default zone, not UTC as for line charts.
        ZoneId device = ZoneId.systemDefault();
        selectTime(chart, ChartActivity.ONE_DAY);
        HIOptions options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        assertEquals("column", options.getChart().getType());
        // The one-day chart holds one column per reading.
        assertEquals(points(shown(1002, 4, WINDOWS[2]), device), points(options.getSeries().get(0).getData()));

        selectTime(chart, ChartActivity.SEVEN_DAYS);
        // Readings are summed per day in the user's zone; the insertion order follows the sorted
        // readings, so days stay in order.
        Map<LocalDate, Double> days = new LinkedHashMap<>();
        for (Map.Entry<Instant, Double> reading : shown(1002, 4, WINDOWS[3]).entrySet())
            days.merge(LocalDate.from(reading.getKey().atZone(zone)), reading.getValue(), Double::sum);
        List<String> sums = new ArrayList<>();
        for (Map.Entry<LocalDate, Double> day : days.entrySet())
            sums.add(day.getKey().atStartOfDay(device).toInstant().toEpochMilli() + "=" + String.format(Locale.ROOT, "%.2f", day.getValue()));
        options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        assertEquals(sums, points(options.getSeries().get(0).getData()));
    }

    @Test
    public void aNotificationsChartOfTwoBinaryParametersDrawsEachInItsOwnChartAndTheAlarmPoint() throws Exception {
        // Seed alarm 9: Gate A of bruno's dock gates (sensor 4000: Gate A and Gate B, both binary), open.
        standIn.storeTheAccount("bruno@south.example", true);
        // The account is not logged in here, so the zone is read from the server's account record.
        zone = ZoneId.of(standIn.server.account("bruno@south.example").getString("timezone"));
        // Alarm 9 is on parameter 10; its notification's chart action gives the intent.
        Intent intent = notificationChart("bruno@south.example", 4000, 10, 9);
        ChartActivity chart = open(intent);

        HIOptions main = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        HIOptions second = ((HIChartView) chart.findViewById(R.id.second_chart)).getOptions();
        assertEquals(points(shown(4000, 10, WINDOWS[0]), ZoneOffset.UTC), points(main.getSeries().get(0).getData()));
        // Parameter 11, the sensor's other binary parameter, gets the second chart.
        assertEquals(points(shown(4000, 11, WINDOWS[0]), ZoneOffset.UTC), points(second.getSeries().get(0).getData()));
        // The alarm's occurrence date is read to the minute in UTC, matching how the chart reads
        // wall-clock times as UTC.
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        minutes.setTimeZone(TimeZone.getTimeZone("UTC"));
        long occurrence = minutes.parse(((Alarm) intent.getSerializableExtra("alarm")).getOccurrenceDate()).getTime();
        // The alarm is a single point at value 1 in series 1 of the main chart.
        assertEquals(List.of(occurrence + "=1.00"), points(main.getSeries().get(1).getData()));
    }

    @Test
    public void aSensorOfThreeBinaryParametersDrawsEachInItsOwnSeriesOfTheMainChart() throws Exception {
        // Seed sensor 4001: bruno's yard gates, Gate C, D and E (ids 12 to 14), all binary, one group.
        user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        zone = ZoneId.of(user.getUserSettings().getTimeZone());
        ChartActivity chart = open(4001);
        HIOptions options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        // Gate n's series is parameter 12 + n, so series 0 to 2 hold parameters 12, 13 and 14.
        for (int gate = 0; gate < 3; gate++)
            assertEquals(points(shown(4001, 12 + gate, WINDOWS[0]), ZoneOffset.UTC), points(options.getSeries().get(gate).getData()));

        selectTime(chart, ChartActivity.SEVEN_DAYS);
        options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        for (int gate = 0; gate < 3; gate++) {
            List<List<String>> days = days(4001, 12 + gate);
            // Over seven days each gate has two series, closed then open: gate 1 uses series 2 and
            // 3.
            assertEquals(days.get(1), points(options.getSeries().get(2 * gate).getData()));
            assertEquals(days.get(2), points(options.getSeries().get(2 * gate + 1).getData()));
        }
    }

    @Test
    public void anEnergyMeterWithItsCurrentsDisabledHasTheTabsOfItsOtherGroups() throws Exception {
        // Seed sensor 4002: bruno's energy meter, Voltage, Current (disabled) and Power factor L1 to L3 (ids 15 to 23).
        user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        zone = ZoneId.of(user.getUserSettings().getTimeZone());
        ChartActivity chart = open(4002);
        TabLayout tabs = chart.findViewById(R.id.tab_sensor_parameters);
        // The disabled Current group gets no tab, leaving two.
        assertEquals(2, tabs.getTabCount());
        assertEquals(chart.getString(R.string.power_factor_energy_sensor), tabs.getTabAt(1).getText().toString());

        // Selecting the second tab reloads the chart with the power factor group.
        tabs.getTabAt(1).select();
        awaitChart();
        HIOptions options = ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions();
        for (int phase = 0; phase < 3; phase++) {
            assertEquals("Power factor L" + (phase + 1), options.getSeries().get(phase).getName());
            // Phase n's series is parameter 21 + n.
            assertEquals(points(shown(4002, 21 + phase, WINDOWS[0]), ZoneOffset.UTC), points(options.getSeries().get(phase).getData()));
        }
    }

    @Test
    public void aNotificationsChartOfAnAlarmOnADisabledParameterKeepsAllReadingsWhenTurned() throws Exception {
        // Seed alarm 10: Current L1 of bruno's energy meter (sensor 4002), a parameter since disabled.
        user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        zone = ZoneId.of(user.getUserSettings().getTimeZone());
        standIn.storeTheAccount("bruno@south.example", true);
        // The notification is for parameter 18, which is disabled.
        open(notificationChart("bruno@south.example", 4002, 18, 10));
        // recreate runs the activity through a configuration change; the new instance must load
        // its chart again.
        controller.recreate();
        awaitChart();
        HIOptions options = ((HIChartView) controller.get().findViewById(R.id.main_chart)).getOptions();
        // Series n of the recreated chart is parameter 15 + n, so parameters 15, 16 and 17.
        for (int phase = 0; phase < 3; phase++)
            assertEquals(points(shown(4002, 15 + phase, WINDOWS[0]), ZoneOffset.UTC), points(options.getSeries().get(phase).getData()));
    }

    @Test
    public void aSensorWithoutParametersOrWithAllDisabledClosesWithAMessage() throws Exception {
        Sensor none = sensor(1000);
        // A fetched sensor with its parameter list emptied.
        none.getParameters().getParameters().clear();
        // Seed sensor 2000: Cargo temperature, and Battery disabled.
        Sensor disabled = sensor(2000);
        // Disabling the first parameter leaves this sensor with no enabled one.
        disabled.getParameters().getParameters().get(0).setEnable(false);
        for (Sensor sensor : List.of(none, disabled)) {
            // Only create is run: the activity is expected to finish during it.
            ActivityController<ChartActivity> closed = Robolectric.buildActivity(ChartActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class).putExtra("user", user).putExtra("sensor", sensor)).create();
            assertTrue(closed.get().isFinishing());
            assertEquals(closed.get().getString(R.string.error_get_widgets), ShadowToast.getTextOfLatestToast());
            // Destroyed here, since this controller is not the one leave ends.
            closed.destroy();
        }
    }

    @Test
    public void predictionTappedWhileTheChartLoadsCanBeAskedOnceItHasLoaded() throws Exception {
        ChartActivity chart = open(1000);
        // The user taps predict while the new window's chart finishes, its values all arrived.
        AtomicReference<String> tapped = new AtomicReference<>();
        // The runnable re-posts itself every 10 ms while the flag is set or nothing is saved, so
        // it taps predict only in the span where the new window's series are saved but
        // isDataLoaded is still false.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (ChartFragment.isDataLoaded || ChartFragment.seriesSaved.isEmpty()) {
                    main.postDelayed(this, 10);
                } else {
                    shadowOf((View) footerPage(chart, "Temperature").findViewById(R.id.view_prediction)).checkedPerformClick();
                    tapped.set(ShadowToast.getTextOfLatestToast());
                }
            }
        });
        // awaitChart steps the main looper in 100 ms slices during selectTime, which runs the
        // posted runnable during the reload.
        selectTime(chart, ChartActivity.SIX_HOURS);
        // A tap during loading gets the toast asking to wait for the values.
        assertEquals(chart.getString(R.string.wait_for_values_chart), tapped.get());

        // Once loaded, the same tap shows the prediction.
        shadowOf((View) footerPage(chart, "Temperature").findViewById(R.id.view_prediction)).checkedPerformClick();
        MainLooperWait.until(() -> ChartFragment.isPredictVisible, 10_000);
    }

    @Test
    public void leavingAParametersAlarmLimitsByTheFooterDotsShowsThePageTapped() throws Exception {
        ChartActivity chart = open(1000);
        ((ViewPager) chart.findViewById(R.id.chart_view_pager)).setCurrentItem(1);
        // Lets the pager settle on page 1 before its footer is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the parameter name on the humidity page charts that parameter alone, one series.
        shadowOf((View) footerPage(chart, "Relative humidity").findViewById(R.id.footer_parameter_name)).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions().getSeries().size());

        ((TabLayout) chart.findViewById(R.id.chart_view_pager_footer)).getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting dot 0 shows page 0 again and brings back both series.
        assertEquals(0, ((ViewPager) chart.findViewById(R.id.chart_view_pager)).getCurrentItem());
        assertEquals(2, ((HIChartView) chart.findViewById(R.id.main_chart)).getOptions().getSeries().size());
    }

    @Test
    public void aNotificationsChartPredictsOnceAfterAnotherChartsPrediction() throws Exception {
        ChartActivity first = open(1000);
        // The first chart's prediction is shown before the second chart opens.
        shadowOf((View) footerPage(first, "Temperature").findViewById(R.id.view_prediction)).checkedPerformClick();
        MainLooperWait.until(() -> ChartFragment.isPredictVisible, 10_000);

        // Seed alarm 1: Temperature of the vaccine fridge, open; its notification opens a second chart.
        ActivityController<ChartActivity> underneath = controller;
        // The account is stored for the notification service, here with false where the other
        // notification tests pass true.
        standIn.storeTheAccount("ana@north.example", false);
        // open replaces controller, so the first activity is kept in underneath for ending below.
        ChartActivity second = open(notificationChart("ana@north.example", 1000, 1, 1));
        shadowOf((View) footerPage(second, "Temperature").findViewById(R.id.view_prediction)).checkedPerformClick();
        MainLooperWait.until(() -> ChartFragment.isPredictVisible, 10_000);
        shadowOf(Looper.getMainLooper()).idle();
        List<Number[]> shown = ((HIChartView) second.findViewById(R.id.main_chart)).getOptions().getSeries().get(0).getData();
        // The second chart's prediction points have strictly increasing x values.
        for (int i = 1; i < shown.size(); i++)
            assertTrue(shown.get(i - 1)[0].longValue() < shown.get(i)[0].longValue());
        // The first activity is ended here, since leave ends only controller.
        underneath.pause().stop().destroy();
    }

    /** Delivers the new-alarm notification of the stored account's alarm; gives the intent its chart action opens. */
    private Intent notificationChart(String username, int sensorId, int parameterId, int alarmId) throws Exception {
        // The service receives a message intent whose "info" JSON names the sensor, parameter and
        // alarm; group_topic carries the account's id and notif_id the alarm's id.
        Robolectric.buildService(NotificationService.class).create().get().handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "123456789012").putExtra("group_topic", String.valueOf(standIn.server.account(username).getInt("id")))
                .putExtra("notif_id", String.valueOf(alarmId))
                .putExtra("info", new JSONObject().put("sensor_id", sensorId).put("parameter_id", parameterId).put("original_alarm_id", String.valueOf(alarmId))
                        .put("alarm_type", "critical").put("notif_type", "new_alarm").put("status", "open").toString()));
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is looked up by the alarm id, so the wait holds until the service has
        // posted it.
        MainLooperWait.until(() -> notifications.getNotification(alarmId) != null, 10_000);
        // The saved intent of action 0's PendingIntent is what opening the chart from the
        // notification starts.
        return shadowOf(notifications.getNotification(alarmId).actions[0].actionIntent).getSavedIntent();
    }

    /** The sensor as a dashboard tile fetches it by id. */
    private Sensor sensor(int sensorId) throws InterruptedException {
        AtomicReference<SparseArray<Sensor>> reply = new AtomicReference<>();
        // The callback receives a SparseArray keyed by result code; on success the sensor sits
        // under REQUEST_RESULT_OK.
        new ServerConnection().getSensorById(RuntimeEnvironment.getApplication(), user, sensorId, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        return reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
    }

    /**
     * Opens the chart as a dashboard tile does: the sensor fetched by id, then ChartActivity with
     * "user" and "sensor".
     */
    private ChartActivity open(int sensorId) throws InterruptedException {
        return open(new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("user", user).putExtra("sensor", sensor(sensorId)));
    }

    /**
     * The app asks for its window up to its now in whole seconds; once a second has passed since
     * the stand-in's newest reading, the window holds exactly the last readings of its length.
     */
    private ChartActivity open(Intent intent) throws InterruptedException {
        Sensor sensor = (Sensor) intent.getSerializableExtra("sensor");
        // The newest reading of the sensor's first parameter, in epoch seconds.
        long newest = standIn.server.readings(sensor.getId(), sensor.getParameters().getParameters().get(0).getId()).lastKey().getEpochSecond();
        // If the newest reading is at second 1000, opening waits until the clock reads second
        // 1001.
        while (Instant.now().getEpochSecond() <= newest)
            Thread.sleep(20);
        // visible() after setup() lays the views out, so charts and pager pages exist for the
        // lookups.
        controller = Robolectric.buildActivity(ChartActivity.class, intent).setup().visible();
        awaitChart();
        return controller.get();
    }

    /** Picks a time option in the chart menu's spinner. */
    private static void selectTime(ChartActivity chart, int option) throws InterruptedException {
        Spinner spinner = chart.findViewById(R.id.option_menu_time);
        // Only a change of option is selected and awaited; the current position is left as it is.
        if (spinner.getSelectedItemPosition() != option) {
            spinner.setSelection(option);
            awaitChart();
        }
    }

    /** Runs the main looper (and its clock) until the chart says its values are loaded. */
    private static void awaitChart() throws InterruptedException {
        // A 20 second limit in real time, independent of the looper's clock.
        long deadline = System.nanoTime() + 20_000_000_000L;
        do {
            if (System.nanoTime() > deadline)
                fail("the chart did not load");
            // idleFor moves the main looper's clock 100 ms and runs what falls due; the sleep
            // gives other threads real time. The do-while always takes at least one step, even
            // when the flag is already set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        } while (!ChartFragment.isDataLoaded);
    }

    /** The stand-in's readings of the last window up to its newest one. */
    private NavigableMap<Instant, Double> shown(int sensorId, int parameterId, Duration window) {
        NavigableMap<Instant, Double> readings = standIn.server.readings(sensorId, parameterId);
        // The start is excluded and the newest reading included: with the newest at 12:00 a
        // one-hour window takes readings after 11:00 up to 12:00.
        return readings.subMap(readings.lastKey().minus(window), false, readings.lastKey(), true);
    }

    /** A binary parameter's last seven days as the week's columns count them: its days in the user's zone, then per day the closed and the open readings. */
    private List<List<String>> days(int sensorId, int parameterId) {
        Map<String, int[]> days = new LinkedHashMap<>();
        for (Map.Entry<Instant, Double> reading : shown(sensorId, parameterId, WINDOWS[3]).entrySet())
            days.computeIfAbsent(LocalDate.from(reading.getKey().atZone(zone)).toString(), day -> new int[2])[reading.getValue() == 1 ? 1 : 0]++;
        List<String> closed = new ArrayList<>();
        List<String> open = new ArrayList<>();
        for (int[] counts : days.values()) {
            // Counts are written as floats, so 3 becomes "3.0", as points prints a one-value chart
            // point.
            closed.add(String.valueOf((float) counts[0]));
            open.add(String.valueOf((float) counts[1]));
        }
        // Three lists: the day strings, the closed counts and the open counts, all in day order.
        return List.of(new ArrayList<>(days.keySet()), closed, open);
    }

    /** Readings as the chart draws them: their wall-clock in the user's zone read in the given zone. */
    private List<String> points(NavigableMap<Instant, Double> readings, ZoneId readIn) {
        List<String> points = new ArrayList<>();
        for (Map.Entry<Instant, Double> reading : readings.entrySet())
            points.add(reading.getKey().atZone(zone).toLocalDateTime().atZone(readIn).toInstant().toEpochMilli()
                    + "=" + String.format(Locale.ROOT, "%.2f", reading.getValue()));
        return points;
    }

    private static List<String> points(List<Number[]> data) {
        List<String> points = new ArrayList<>();
        for (Number[] point : data)
            points.add(point.length == 1 ? String.valueOf(point[0]) : point[0].longValue() + "="
                    + String.format(Locale.ROOT, "%.2f", point[1].doubleValue()));
        return points;
    }

    private static View footerPage(ChartActivity chart, String parameterName) {
        ViewPager pager = chart.findViewById(R.id.chart_view_pager);
        // Searches only the pages the pager has created as children; a name with no page fails the
        // test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (parameterName.equals(text(pager.getChildAt(i), R.id.footer_parameter_name)))
                return pager.getChildAt(i);
        }
        throw new AssertionError("no footer page for " + parameterName);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
