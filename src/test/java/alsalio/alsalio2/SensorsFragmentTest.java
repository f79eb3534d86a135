/*
 * Robolectric tests of the sensors screen that DashboardActivity opens from its menu, run against
 * the in-process server that the StandIn rule starts before each test and stops after it. Each
 * test logs a user in through the app's own login call, builds the dashboard, drives the screen by
 * clicks, and checks both the views and the account the server has stored. Favourites are checked
 * by reading the server's JSON favorites array as text. Replies that come off the main thread are
 * awaited with MainLooperWait.until and a 10 000 ms limit. Posted main-thread work is run with
 * shadowOf(Looper.getMainLooper()).idle() before any view is read.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.fragment.SensorsFragment;
import alsalio.alsalio2.organization.Organization;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.service.Service;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

@RunWith(RobolectricTestRunner.class)
public class SensorsFragmentTest {

    /**
     * JUnit makes a new rule instance for each test, so each test gets its own started server and
     * its own Firebase provider.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The dashboard of the user, showing the sensors from its menu. */
    private DashboardActivity sensors(User user) {
        // The user goes in as the "user" extra of the intent that starts the dashboard.
        Intent intent = new Intent(app, DashboardActivity.class).putExtra("user", user);
        // setup() takes the activity through create, start and resume, so its menu can be clicked
        // at once.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menu_sensors);
        // Runs the fragment transaction and the tasks it posted, so the sensors view exists when
        // the dashboard is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard;
    }

    /**
     * Compared as text, the array's order counts: after favourite 1 is removed it reads
     * "[2,3,4,5]", and re-adding 1 puts it last, "[2,3,4,5,1]".
     */
    private String favourites() {
        return standIn.server.account("ana@north.example").optJSONArray("favorites").toString();
    }

    /** The hint SensorsFragment adds over the list, or null. */
    private static CharSequence hint(DashboardActivity dashboard) {
        FrameLayout frame = dashboard.findViewById(R.id.dashboard_layout);
        // A hint added over the list is the frame's last child. With no children, getChildAt(-1)
        // returns null, and a last child that is not a TextView also gives null.
        View last = frame == null ? null : frame.getChildAt(frame.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getHint() : null;
    }

    @Test
    public void favouriteSensorsByRoomWithValuesStarsAndChart() throws Exception {
        DashboardActivity dashboard = sensors(standIn.enterpriseUser("ana@north.example", "north-2024"));
        RecyclerView rooms = dashboard.findViewById(R.id.recycler_view);
        // The room cards are only laid out once the server's data has reached the adapter, so the
        // test waits for a first child before reading them.
        MainLooperWait.until(() -> rooms.getChildCount() > 0, 10_000);

        // Ana's five favourites lie in three rooms.
        assertEquals(3, rooms.getAdapter().getItemCount());
        // The first card holds the first room and the first sensor in that room.
        View room = rooms.getChildAt(0);
        assertEquals("Pharmacy - Fridge room", ((TextView) room.findViewById(R.id.sensor_local)).getText().toString());
        assertEquals("Vaccine fridge (SN-1000-A)", ((TextView) room.findViewById(R.id.sensor_name)).getText().toString());
        // One list row for each parameter of the sensor: row 0 is the temperature and row 1 the
        // humidity.
        ListView parameters = room.findViewById(R.id.sensor_parameters_values);
        TextView temperature = parameters.getChildAt(0).findViewById(R.id.sensor_parameter_value);
        TextView humidity = parameters.getChildAt(1).findViewById(R.id.sensor_parameter_value);
        // Two decimals and the unit, with an optional minus sign, so both "4.25 ºC" and "-0.50 ºC"
        // match.
        assertTrue(temperature.getText().toString().matches("-?\\d+\\.\\d\\d ºC"));
        // The reading time must have the form of 4, 2 and 2 digits, then hh:mm:ss.
        assertTrue(((TextView) parameters.getChildAt(0).findViewById(R.id.sensor_parameter_date)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A value within its limits is drawn in colorPrimary, and its alarm icon is gone.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), temperature.getCurrentTextColor());
        assertEquals(View.GONE, parameters.getChildAt(0).findViewById(R.id.sensor_parameter_alarm).getVisibility());
        // The humidity is above its warning limit.
        assertEquals(ContextCompat.getColor(app, R.color.colorWarning), humidity.getCurrentTextColor());
        assertEquals(View.VISIBLE, parameters.getChildAt(1).findViewById(R.id.sensor_parameter_alarm).getVisibility());

        // The star removes the favourite after its dialog, and adds it back at once.
        parameters.getChildAt(0).findViewById(R.id.sensor_parameter_favorite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooperWait.until(() -> favourites().equals("[2,3,4,5]"), 10_000);
        // The app's own reply, not only the server, must have come before the next tap.
        MainLooperWait.until(() -> !((Parameter) parameters.getItemAtPosition(0)).isFavorite(), 10_000);
        parameters.getChildAt(0).findViewById(R.id.sensor_parameter_favorite).performClick();
        // The re-added id goes to the end of the stored array.
        MainLooperWait.until(() -> favourites().equals("[2,3,4,5,1]"), 10_000);

        // A value opens the sensor's chart.
        temperature.performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it on the next line.
        MainLooperWait.until(() -> shadowOf(app).peekNextStartedActivity() != null, 10_000);
        Intent chart = shadowOf(app).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        // Sensor 1000 is the first card's sensor (SN-1000-A), whose temperature value was tapped.
        assertEquals(Integer.valueOf(1000), ((Sensor) chart.getSerializableExtra("sensor")).getId());
    }

    /**
     * The adapter comes back as a raw type, so the bindViewHolder calls below are unchecked.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void eachRoomFoldsOnItsOwnAndARecycledCardShowsItsNewRoom() throws Exception {
        User ana = standIn.enterpriseUser("ana@north.example", "north-2024");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app, DashboardActivity.class).putExtra("user", ana)).setup().get();
        // The sensors menu is not opened here; the test only waits until ana's organizations are
        // filled in, because the rooms are collected from them.
        MainLooperWait.until(() -> !ana.getOrganizations().getOrganizationsList().isEmpty(), 10_000);
        // The pharmacy's two rooms and the empty office, shown as a room opened from the search is.
        Rooms rooms = new Rooms();
        // Takes every room of the service named Pharmacy and any room named Office, in list order.
        // The office therefore becomes the third card, at adapter position 2.
        for (Organization organization : ana.getOrganizations().getOrganizationsList())
            for (Service service : organization.getServices().getServicesList())
                for (Room room : service.getRooms().getRoomsList())
                    if (service.getName().equals("Pharmacy") || room.getName().equals("Office"))
                        rooms.getRoomsList().add(room);
        Bundle args = new Bundle();
        args.putSerializable("user", ana);
        args.putSerializable("rooms", rooms);
        args.putBoolean("networkStatus", true);
        SensorsFragment fragment = new SensorsFragment();
        fragment.setArguments(args);
        // commitNow runs the transaction at once, so the fragment's view is non-null on the next
        // line.
        dashboard.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        RecyclerView cards = fragment.getView().findViewById(R.id.recycler_view);
        shadowOf(Looper.getMainLooper()).idle();

        // The first card folded, a tap on the second's header folds the second.
        cards.getChildAt(0).findViewById(R.id.layout_head).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cards.getChildAt(1).findViewById(R.id.layout_head).performClick();
        // Folding one card leaves another card's state alone, so the second card folds on its own
        // tap.
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.layout_body).getVisibility());

        // The folded first card's holder, bound twice as on scrolling to the office, then back.
        RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(0));
        ViewGroup body = holder.itemView.findViewById(R.id.layout_body);
        // Binding the folded holder twice, as a recycled card would be, must not stack a second
        // extra view in its body: the checks below find two children, not three.
        cards.getAdapter().bindViewHolder(holder, 2);
        cards.getAdapter().bindViewHolder(holder, 2);
        // The office card opens even though this holder was folded, because the folded state goes
        // with the room, not with the holder. Its sensors list is hidden for the empty room.
        assertEquals(View.VISIBLE, body.getVisibility());
        assertEquals(View.GONE, body.findViewById(R.id.sensors_list).getVisibility());
        assertEquals(2, body.getChildCount());
        holder.itemView.findViewById(R.id.layout_head).performClick();
        // A tap on the office card's header leaves its body open.
        assertEquals(View.VISIBLE, body.getVisibility());
        // Bound back to position 0, the holder shows that room as folded again, with the list
        // visible and the office's extra view removed, leaving one child.
        cards.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.GONE, body.getVisibility());
        assertEquals(View.VISIBLE, body.findViewById(R.id.sensors_list).getVisibility());
        assertEquals(1, body.getChildCount());
    }

    @Test
    public void aFailureThatComesAfterTheUserLeftTheSensorsIsNotShown() throws Exception {
        Intent intent = new Intent(app, DashboardActivity.class).putExtra("user", standIn.enterpriseUser("ana@north.example", "north-2024"));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        MainLooperWait.until(() -> ((RecyclerView) dashboard.findViewById(R.id.recycler_view)).getAdapter() != null, 10_000);
        // With the server stopped, both the dashboard's request and the sensors' request fail.
        standIn.server.stop();
        // The sensors, then the dashboard again before the sensors have come.
        shadowOf(dashboard).clickMenuItem(R.id.menu_sensors);
        shadowOf(dashboard).clickMenuItem(R.id.menu_dashboard);
        MainLooperWait.until(() -> ShadowToast.shownToastCount() > 0, 10_000);
        // Gives the sensors request time to fail after the first toast, and idle() then runs
        // whatever it posted, so a second toast would be counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // Only the dashboard's own failure is shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void noFavouritesAndNoNetworkShowTheirHints() throws Exception {
        User bruno = standIn.enterpriseUser("bruno@south.example", "south-2024");
        // Bruno's only favourite is removed through the app's own call: the server answers 206.
        AtomicReference<Integer> removed = new AtomicReference<>();
        // The callback only stores the reply; a non-null value is enough to know that the removal
        // is done.
        new ServerConnection().removeWidget(app, bruno, 2001, 6, removed::set);
        MainLooperWait.until(() -> removed.get() != null, 10_000);
        DashboardActivity dashboard = sensors(bruno);
        // The hint appears once the fragment has learned that the list is empty.
        MainLooperWait.until(() -> hint(dashboard) != null, 10_000);
        assertEquals(app.getString(R.string.sensors_list_empty), hint(dashboard).toString());

        // With no active network info, the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new dashboard is built so that its sensors fragment starts while offline.
        assertEquals(app.getString(R.string.error_no_network), hint(sensors(bruno)).toString());
    }
}
