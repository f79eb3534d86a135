/*
 * Tests the dashboard's favourites grid on a short screen, against the server held by the StandIn
 * rule. Each test seeds that server with readings or favourites, builds DashboardActivity with the
 * user in its intent, waits for the RecyclerView's adapter, and then reads tiles among the
 * children laid out. Helpers find a tile by its sensor and parameter text and read its value,
 * date, colour and alarm icon. showTab switches the tab and checks that a new grid replaced the
 * old one. The cases cover paging on scroll, the not-OK tab, the offline message, failures that
 * arrive after the user has left, the long-press favourite dialogs and a placeholder tile in a
 * recycled holder.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.adapter.DashboardAdapter;
import alsalio.alsalio2.favorite.Favorite;
import alsalio.alsalio2.favorite.Favorites;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

/** A short screen, so the grid scrolls to its next page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h400dp")
public class DashboardFragmentTest {

    /**
     * Used both to build the user and to read that account's favourites back from the server.
     */
    private static final String ANA = "ana@north.example";

    @Rule
    public StandIn standIn = new StandIn();

    private DashboardActivity dashboard;

    /**
     * setup() sends the first request but nothing waits for its reply; callers follow with grid().
     */
    private DashboardActivity startDashboard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)
                .putExtra("user", standIn.enterpriseUser(ANA, "north-2024"));
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        return dashboard;
    }

    /** The grid shown, once its first page has arrived. */
    private RecyclerView grid() throws InterruptedException {
        // The view is looked up again on every poll, because a tab switch puts a new RecyclerView
        // in place and a held reference would keep reading the old one.
        MainLooperWait.until(() -> ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getAdapter() != null, 10_000);
        return dashboard.findViewById(R.id.recycler_view);
    }

    private RecyclerView showTab(int tab) throws InterruptedException {
        // Kept so the assertion below can prove that the tab replaced the grid; otherwise grid()
        // could return at once with the old tab's adapter.
        View shown = dashboard.findViewById(R.id.recycler_view);
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Commits the fragment change posted by the tab listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(shown, dashboard.findViewById(R.id.recycler_view));
        return grid();
    }

    /** The tile of the sensor's parameter among those laid out, or null. */
    private static View tile(RecyclerView grid, String sensor, String parameter) {
        // Only children currently laid out are searched, so a tile scrolled off screen returns
        // null just as a missing one does. For this reason the first test scrolls back to position
        // 0 before it clicks.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (text(tile, R.id.dashboard_sensor_name).equals(sensor) && text(tile, R.id.dashboard_sensor_parameter_name).equals(parameter))
                return tile;
        }
        return null;
    }

    private static String text(View tile, int id) {
        return ((TextView) tile.findViewById(id)).getText().toString();
    }

    private static int colour(View tile) {
        // The cast assumes the info view's background is a ColorDrawable; any other drawable
        // throws ClassCastException.
        return ((ColorDrawable) tile.findViewById(R.id.dashboard_sensor_parameter_info).getBackground()).getColor();
    }

    private boolean isFavouriteOnServer(int parameterId) {
        // Reads the account directly from the server, so the check does not depend on the app's
        // view. If the key is absent, optJSONArray gives null and the loop then throws
        // NullPointerException.
        JSONArray favourites = standIn.server.account(ANA).optJSONArray("favorites");
        for (int i = 0; i < favourites.length(); i++)
            if (favourites.optInt(i) == parameterId)
                return true;
        return false;
    }

    @Test
    public void theDashboardShowsTheFavouritesPageByPageTheNotOkWidgetsAndOpensATilesChart() throws Exception {
        // The same instant is seeded and formatted as the expected text. The pattern has no
        // fraction, so an instant at 12:00:05.7 is shown as 12:00:05.
        Instant now = Instant.now();
        // Parameter 1 of sensor 1000 shows as the fridge's Temperature tile and parameter 2 as its
        // Relative humidity. The asserts below expect 4.2 in the primary colour with no alarm
        // icon, and 70 in the warning colour with the icon visible.
        standIn.server.addReading(1000, 1, 4.2, now);
        standIn.server.addReading(1000, 2, 70, now);
        startDashboard();
        RecyclerView favourites = grid();
        int normal = ContextCompat.getColor(dashboard, R.color.colorPrimary);
        int warning = ContextCompat.getColor(dashboard, R.color.colorWarning);

        // The first page holds four favourites; the fifth arrives only after scrolling.
        assertEquals(4, favourites.getAdapter().getItemCount());
        View temperature = tile(favourites, "Vaccine fridge", "Temperature");
        assertEquals("4.20 ºC", text(temperature, R.id.dashboard_sensor_parameter_value));
        // The expected date is rendered in the Europe/Lisbon zone, not in the JVM's default zone.
        assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(now.atZone(ZoneId.of("Europe/Lisbon"))),
                text(temperature, R.id.dashboard_sensor_parameter_datetime));
        assertEquals("North Hospital - Pharmacy", text(temperature, R.id.dashboard_organization_name));
        assertEquals(normal, colour(temperature));
        assertEquals(View.GONE, temperature.findViewById(R.id.dashboard_sensor_parameter_value_alarm).getVisibility());
        View humidity = tile(favourites, "Vaccine fridge", "Relative humidity");
        assertEquals("70.00 %", text(humidity, R.id.dashboard_sensor_parameter_value));
        assertEquals(warning, colour(humidity));
        assertEquals(View.VISIBLE, humidity.findViewById(R.id.dashboard_sensor_parameter_value_alarm).getVisibility());

        // Scrolling to the end of the grid brings the second page.
        favourites.smoothScrollBy(0, 2000);
        // Advancing the looper's clock two seconds lets the smooth scroll's frames run, so the
        // scroll listener sees the end of the grid.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        MainLooperWait.until(() -> favourites.getAdapter().getItemCount() == 5, 10_000);

        // A tile opens the chart of the sensor as the server gives it.
        favourites.scrollToPosition(0);
        // Back to the top so the Temperature tile is laid out again for tile() to find.
        shadowOf(Looper.getMainLooper()).idle();
        tile(favourites, "Vaccine fridge", "Temperature").performClick();
        // The chart starts only after an asynchronous reply. peekNextStartedActivity leaves the
        // intent queued, and getNextStartedActivity then takes it.
        MainLooperWait.until(() -> shadowOf(dashboard).peekNextStartedActivity() != null, 10_000);
        Intent chart = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(Integer.valueOf(1000), ((Sensor) chart.getSerializableExtra("sensor")).getId());

        // Tab 1 lists only tiles that are not in the normal state: humidity is there, temperature
        // is absent, and no child has the primary colour.
        RecyclerView notOk = showTab(1);
        assertEquals(warning, colour(tile(notOk, "Vaccine fridge", "Relative humidity")));
        assertNull(tile(notOk, "Vaccine fridge", "Temperature"));
        for (int i = 0; i < notOk.getChildCount(); i++)
            assertNotEquals(normal, colour(notOk.getChildAt(i)));
    }

    @Test
    public void reachingTheEndAgainWhileTheNextPageIsOnItsWayAsksForNoFurtherPage() throws Exception {
        // Four more favourites make three pages; the truck's battery, disabled, is not shown.
        User ana = standIn.enterpriseUser(ANA, "north-2024");
        // Pairs are a sensor id and a parameter id. Each addWidget call is awaited before the next
        // one, so the server holds all four before the dashboard asks for anything.
        for (int[] favourite : new int[][] {{1003, 7}, {1004, 8}, {2000, 9}, {2001, 6}}) {
            // A fresh holder each round; the callback sets it, and a non-null value means that
            // call has answered.
            AtomicReference<Integer> added = new AtomicReference<>();
            new ServerConnection().addWidget(RuntimeEnvironment.getApplication(), ana, favourite[0], favourite[1], added::set);
            MainLooperWait.until(() -> added.get() != null, 10_000);
        }
        dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", ana)).setup().get();
        RecyclerView favourites = grid();

        // At the end of the grid, a fling and the touch that stops it both come before the page.
        favourites.scrollToPosition(3);
        shadowOf(Looper.getMainLooper()).idle();
        // The fling and the stopScroll touch both reach the end-of-grid check before page two
        // arrives. If each one asked for a page, two requests would be in flight.
        favourites.smoothScrollBy(0, 100);
        favourites.stopScroll();
        MainLooperWait.until(() -> favourites.getAdapter().getItemCount() >= 7, 10_000);
        // The sleep and idle give a possible second reply time to land. Exactly 7 then shows that
        // page two was added only once.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, favourites.getAdapter().getItemCount());

        // The end reached again brings the last page.
        favourites.scrollToPosition(6);
        // Crossing the end again with no page pending must request the last page, which makes 8
        // items.
        shadowOf(Looper.getMainLooper()).idle();
        favourites.smoothScrollBy(0, 100);
        MainLooperWait.until(() -> favourites.getAdapter().getItemCount() == 8, 10_000);
    }

    @Test
    public void withoutNetworkTheDashboardSaysSoInsteadOfSpinning() throws Exception {
        User ana = standIn.enterpriseUser(ANA, "north-2024");
        // Set before the activity is built, so the dashboard starts with no active network.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", ana)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, dashboard.findViewById(R.id.progress_circular).getVisibility());
        FrameLayout frame = dashboard.findViewById(R.id.dashboard_layout);
        // The message is the hint of the frame's last child, a TextView, and not its text; the
        // spinner above must already be hidden.
        assertEquals(dashboard.getString(R.string.error_no_network), ((TextView) frame.getChildAt(frame.getChildCount() - 1)).getHint().toString());
    }

    @Test
    public void aFailureThatComesAfterTheUserLeftTheDashboardIsNotShown() throws Exception {
        startDashboard();
        grid();
        // From here on, requests to the server fail, both the not-OK tab's and the sensors
        // screen's.
        standIn.server.stop();
        // The not-OK tab, then the sensors before its widgets have come.
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The menu click comes right after the tab switch, before the tab's reply, so the
        // dashboard is gone when its failure arrives.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sensors);
        MainLooperWait.until(() -> ShadowToast.shownToastCount() > 0, 10_000);
        // After the first toast, the sleep and idle leave room for the dashboard's late failure. A
        // count of exactly 1 shows that it stayed silent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the sensors' own failure is shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aLongPressRemovesOrAddsTheFavouriteOnceItsDialogIsConfirmed() throws Exception {
        // The cold store's temperature, not a favourite, over its critical limit.
        standIn.server.addReading(2001, 6, 1.0, Instant.now());
        startDashboard();

        // Long-pressing a favourite offers alert_dialog_remove. Confirming removes the tile from
        // the grid, leaving 3 of the first page's 4, and removes parameter 1 from the account.
        tile(grid(), "Vaccine fridge", "Temperature").performLongClick();
        AlertDialog remove = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.alert_dialog_remove), remove.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until(() -> ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 3, 10_000);
        assertNull(tile(grid(), "Vaccine fridge", "Temperature"));
        assertFalse(isFavouriteOnServer(1));

        // The cold store's tile appears only on tab 1. There the dialog offers alert_dialog_add,
        // and confirming puts parameter 6 in the account's favourites.
        View coldStore = tile(showTab(1), "Cold store", "Temperature");
        assertNotNull(coldStore);
        coldStore.performLongClick();
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.alert_dialog_add), add.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until(() -> isFavouriteOnServer(6), 10_000);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aPlaceholderTileInARecycledHolderOpensAndTogglesNoOtherSensor() throws Exception {
        startDashboard();
        // Taken back from the intent, so the direct call below uses the same account as the
        // activity.
        User ana = (User) dashboard.getIntent().getSerializableExtra("user");
        // Ana's favourites as the dashboard gets them, and one whose sensor has no id: a placeholder.
        AtomicReference<SparseArray<Favorites>> reply = new AtomicReference<>();
        new ServerConnection().getWidgets(dashboard, ana, true, 1, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        // The reply maps a result code to its data; REQUEST_RESULT_OK picks out the favourites.
        Favorites favourites = reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
        Favorite placeholder = new Favorite();
        placeholder.setSensor(new Sensor());
        // The placeholder borrows a real parameter, but its Sensor has no id; it is appended as
        // the last item.
        placeholder.setParameter(favourites.getFavorites().get(0).getParameter());
        favourites.getFavorites().add(placeholder);

        // The first tile's holder, bound as on scrolling to the placeholder.
        RecyclerView grid = grid();
        // A new adapter over the altered list replaces the one the fragment set.
        grid.setAdapter(new DashboardAdapter(dashboard, ana, favourites, 0));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(0));
        // Binding the last position into the first child's holder, which already showed a real
        // tile, reproduces recycling: handlers left from the earlier bind must not survive.
        grid.getAdapter().bindViewHolder(holder, favourites.getFavorites().size() - 1);
        View tile = holder.itemView.findViewById(R.id.layout_widget);
        // performClick and performLongClick return false when no listener consumes the event, so
        // the placeholder opens no chart and no dialog.
        assertFalse(tile.performClick());
        assertFalse(tile.performLongClick());
    }
}
