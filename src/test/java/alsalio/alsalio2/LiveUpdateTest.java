/*
 * Checks that readings and error events added on the server after a screen has loaded reach that
 * screen through AutoUpdateService. Before each test the user is taken from the StandIn rule and
 * the service's channel statics are cleared. Helpers start the service and either a
 * DashboardActivity or a ChartActivity for sensor 1000, then wait until the server reports that
 * sensor as subscribed. Tests add data on the server and poll with await until the view shows it.
 * After each test, leave() tears down the activity first and then the service.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.highsoft.highcharts.common.hichartsclasses.HIPlotBands;
import com.highsoft.highcharts.core.HIChartView;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import alsalio.alsalio2.autoUpdate.AutoUpdateService;
import alsalio.alsalio2.fragment.ChartFragment;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * Live updates: the stand-in publishes what the sensor adds on the sensor's channel, and the
 * screen subscribed to it shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    /**
     * Seconds and no fraction, so expected instants are truncated to seconds before they are
     * added.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    private User user;
    /**
     * The user's own zone from settings, used both for expected dates and for chart band edges.
     */
    private ZoneId zone;
    /**
     * Kept, like the controller below, so leave() can tear down whatever a test started; it stays
     * null if a test built none.
     */
    private ServiceController<AutoUpdateService> service;
    private ActivityController<?> controller;

    @Before
    public void logIn() throws InterruptedException {
        user = standIn.enterpriseUser("ana@north.example", "north-2024");
        zone = ZoneId.of(user.getUserSettings().getTimeZone());
        // Robolectric keeps the app's statics between tests; a new process has no channels yet.
        AutoUpdateService.unsubscribeChannels();
    }

    @After
    public void leave() {
        // The activity goes through pause, stop and destroy before the service is destroyed.
        if (controller != null)
            controller.pause().stop().destroy();
        if (service != null)
            service.destroy();
    }

    @Test
    public void aReadingAddedForAFavouriteShowsOnItsTileWithItsDateAndColour() throws Exception {
        ActivityController<DashboardActivity> dashboard = listeningDashboard();

        Instant when = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        standIn.server.addReading(1000, 1, 9.87, when);
        // Polls the tile's value rather than waiting a fixed time; tile() looks the child up again
        // on each poll, because rebinding can move which child holds it.
        await(() -> "9.87 ºC".equals(text(tile(dashboard.get()), R.id.dashboard_sensor_parameter_value)));
        View tile = tile(dashboard.get());
        // The date is shown in the user's zone, and this reading puts the tile in the warning
        // colour.
        assertEquals(DATE.format(when.atZone(zone)), text(tile, R.id.dashboard_sensor_parameter_datetime));
        assertEquals(ContextCompat.getColor(app, R.color.colorWarning),
                ((ColorDrawable) tile.findViewById(R.id.dashboard_sensor_parameter_info).getBackground()).getColor());
    }

    @Test
    public void afterTheServiceRestartsTheDashboardJoinsItsChannelsAgain() throws Exception {
        ActivityController<DashboardActivity> dashboard = listeningDashboard();

        // The service stops and starts again with a new client; a scroll asks for the same channels.
        service.destroy();
        // Destroying the service must drop the server-side subscription before the new instance
        // starts. startCommand(0, 2) passes flags 0 and start id 2, a second start.
        await(() -> !standIn.server.subscribed(1000));
        service = Robolectric.buildService(AutoUpdateService.class).create().startCommand(0, 2);
        ((RecyclerView) dashboard.get().findViewById(R.id.recycler_view)).scrollBy(0, 1);
        await(() -> standIn.server.subscribed(1000));

        standIn.server.addReading(1000, 1, 9.65, Instant.now().truncatedTo(ChronoUnit.SECONDS));
        await(() -> "9.65 ºC".equals(text(tile(dashboard.get()), R.id.dashboard_sensor_parameter_value)));
    }

    @Test
    public void anErrorEventAddedForTheChartedSensorShowsAsABandWithItsDetails() throws Exception {
        ActivityController<ChartActivity> chart = vaccineFridgeChart();

        // The band ends on a whole minute five minutes ago and spans 15 minutes.
        Instant to = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(Duration.ofMinutes(5));
        Instant from = to.minus(Duration.ofMinutes(15));
        standIn.server.addErrorEvent(1000, 1, "LABEL_ERROR_HANDLER_HARDWARE_PROBLEM_OPEN_CIRCUIT", from, to);
        HIChartView mainChart = chart.get().findViewById(R.id.main_chart);
        await(() -> mainChart.getOptions().getXAxis().get(0).getPlotBands() != null);
        List<HIPlotBands> bands = mainChart.getOptions().getXAxis().get(0).getPlotBands();
        assertEquals(1, bands.size());
        // The chart draws the user's wall-clock as if it were UTC.
        assertEquals(from.atZone(zone).toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli(), bands.get(0).getFrom().longValue());
        assertEquals(to.atZone(zone).toLocalDateTime().toInstant(ZoneOffset.UTC).toEpochMilli(), bands.get(0).getTo().longValue());

        // Calls the band's click handler directly with null, so the details dialog opens without a
        // rendered chart.
        bands.get(0).getEvents().getClick().call(null);
        Dialog details = ShadowDialog.getLatestDialog();
        // The dialog shows label_hardware_problem for the event's label, with both dates in the
        // user's zone.
        assertEquals(app.getString(R.string.label_hardware_problem), text(details.getWindow().getDecorView(), R.id.error_event_details_message));
        assertEquals(app.getString(R.string.error_event_from, DATE.format(from.atZone(zone)), DATE.format(to.atZone(zone))),
                text(details.getWindow().getDecorView(), R.id.error_event_dates));
    }

    @Test
    public void onADeviceWritingDecimalCommasTheChartKeepsAveragingTheReadingsAdded() throws Exception {
        Locale device = Locale.getDefault();
        // The French locale writes decimal commas; the finally block restores the JVM default,
        // which later tests share.
        Locale.setDefault(Locale.FRANCE);
        try {
            ActivityController<ChartActivity> chart = vaccineFridgeChart();
            // Keeps the series' own data list; the wait below relies on the chart appending to
            // this same list.
            List<Number[]> temperatures = ((HIChartView) chart.get().findViewById(R.id.main_chart)).getOptions().getSeries().get(0).getData();
            int count = temperatures.size();
            // Recovers the current sum from the shown average times the point count, so an average
            // of 5.00 over 10 points gives 50. Float.parseFloat accepts only a dot, so a footer
            // written with a comma would throw here.
            float sum = Float.parseFloat(average(chart.get())) * count;

            Instant when = Instant.now().truncatedTo(ChronoUnit.SECONDS);
            standIn.server.addReading(1000, 1, 9.5, when);
            standIn.server.addReading(1000, 1, 1.5, when.plusSeconds(1));
            await(() -> temperatures.size() == count + 2);
            // Continuing the example: (50 + 9.5 + 1.5) / 12 ≈ 5.08. The tolerance of 0.011 absorbs
            // rounding in the shown text and in float arithmetic.
            assertEquals((sum + 9.5f + 1.5f) / (count + 2), Float.parseFloat(average(chart.get())), 0.011);
        } finally {
            Locale.setDefault(device);
        }
    }

    /** The dashboard shown and subscribed to the vaccine fridge's channel. */
    private ActivityController<DashboardActivity> listeningDashboard() throws Exception {
        // Only create() runs here, so the service start that the activity requests can be taken
        // from the shadow application and run before the tiles arrive.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("user", user)).create();
        controller = dashboard;
        // The system starts the service DashboardActivity asks for before the tiles arrive.
        service = Robolectric.buildService(AutoUpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The rest of the lifecycle is driven by hand, after the service is running.
        dashboard.start().postCreate(null).resume().visible();
        await(() -> standIn.server.subscribed(1000));
        return dashboard;
    }

    /**
     * The vaccine fridge's chart, loaded and listening, with the service running as MainActivity
     * started it at login.
     */
    private ActivityController<ChartActivity> vaccineFridgeChart() throws Exception {
        // Started with no intent and with start id 1, before the chart exists, so the service is
        // up when the chart subscribes.
        service = Robolectric.buildService(AutoUpdateService.class).create().startCommand(0, 1);
        AtomicReference<SparseArray<Sensor>> reply = new AtomicReference<>();
        // Fetches sensor 1000 from the server, so the chart receives a Sensor the way the app
        // would pass it.
        new ServerConnection().getSensorById(app, user, 1000, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        ActivityController<ChartActivity> chart = Robolectric.buildActivity(ChartActivity.class, new Intent(app, ChartActivity.class)
                .putExtra("user", user).putExtra("sensor", reply.get().get(DashboardActivity.REQUEST_RESULT_OK)));
        controller = chart;
        chart.setup().visible();
        // ChartFragment.isDataLoaded is static; also waiting for the subscription means readings
        // the tests add later go to a chart that is already subscribed.
        await(() -> ChartFragment.isDataLoaded && standIn.server.subscribed(1000));
        return chart;
    }

    /** The average in the Temperature page of the chart's footer, without its unit. */
    private static String average(ChartActivity chart) {
        ViewGroup pager = chart.findViewById(R.id.chart_view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Searches only the pager pages laid out; the unit is stripped so the caller can parse
            // the number.
            if ("Temperature".equals(text(pager.getChildAt(i), R.id.footer_parameter_name)))
                return text(pager.getChildAt(i), R.id.footer_avg_value).replace(" ºC", "");
        }
        throw new AssertionError("no Temperature page");
    }

    /** The Temperature tile of the vaccine fridge. */
    private static View tile(DashboardActivity dashboard) {
        ViewGroup tiles = dashboard.findViewById(R.id.recycler_view);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // Returns the first laid-out child whose parameter name is Temperature, whichever
            // sensor it belongs to.
            if ("Temperature".equals(text(tiles.getChildAt(i), R.id.dashboard_sensor_parameter_name)))
                return tiles.getChildAt(i);
        }
        throw new AssertionError("no Temperature tile");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and its clock, for layout passes) until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 20-second wall-time deadline, measured with nanoTime so changes to the system clock
        // don't affect it.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline)
                throw new AssertionError("timed out");
            // idleFor moves the looper clock 100 ms and runs the tasks that are due, so delayed
            // posts such as layout passes fire; the short sleep leaves background threads time to
            // deliver replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
