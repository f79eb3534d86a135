/*
 * Exercises the dashboard's search entry and the expandable lists it fills, starting from an
 * enterprise user the StandIn rule prepares and a DashboardActivity set up with that user. search
 * types a query, idles the main looper and flattens the adapter's groups into one
 * organisation{service{room[sensor, ...]}} string, so each test compares the whole filtered tree
 * at once. Other tests tap organisation headers, redraw a sensor row, and open a room's sensors to
 * remove a favourite. Where the server answers, the tests wait on the main looper.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import alsalio.alsalio2.fragment.SensorsFragment;
import alsalio.alsalio2.organization.Organization;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.service.Service;
import alsalio.alsalio2.user.User;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    private DashboardActivity dashboard;

    @Before
    public void openDashboard() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // Searches must run against loaded data, so the setup waits until the user's organisation
        // list is filled.
        MainLooperWait.until(() -> !user.getOrganizations().getOrganizationsList().isEmpty(), 10_000);
    }

    private Fragment shown() {
        // The fragment currently in content_frame, polled to see when the sensors screen has
        // replaced the list.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Types the text in the dashboard's search entry and gives the tree shown, as
     * organisation{service{room[sensor, ...], ...}, ...}.
     */
    private String search(String text) {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, true);
        // setQuery with submit true runs the filter; idling the looper applies it to the list
        // before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the organisation level comes from the adapter; services, rooms and sensors are read
        // from the model objects, so the string shows the filtered data rather than the drawn
        // rows.
        ExpandableListAdapter adapter = ((ExpandableListView) dashboard.findViewById(R.id.items_expandable_list)).getExpandableListAdapter();
        StringJoiner tree = new StringJoiner(", ");
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            Organization organization = (Organization) adapter.getGroup(i);
            StringJoiner services = new StringJoiner(", ", organization.getName() + "{", "}");
            for (Service service : organization.getServices().getServicesList()) {
                StringJoiner rooms = new StringJoiner(", ", service.getName() + "{", "}");
                for (Room room : service.getRooms().getRoomsList()) {
                    StringJoiner sensors = new StringJoiner(", ", room.getName() + "[", "]");
                    for (Sensor sensor : room.getSensors().getSensors()) {
                        // Each sensor appears by its full description, such as "Vaccine fridge".
                        sensors.add(sensor.getFullDescription());
                    }
                    rooms.add(sensors.toString());
                }
                services.add(rooms.toString());
            }
            tree.add(services.toString());
        }
        return tree.toString();
    }

    @Test
    public void accentsAreIgnoredInTheOrganisationName() {
        // "sante" matches "Santé", so accents are dropped before comparing.
        assertEquals("Centre de Santé{Pédiatrie{Consultation[]}}", search("sante"));
    }

    @Test
    public void aMatchAtOneLevelKeepsWhatIsBeneathIt() {
        // A match on a service keeps all its rooms and sensors; a match on a room, as with
        // "loading", keeps all that room's sensors.
        assertEquals("North Hospital{Pharmacy{Fridge room[Vaccine fridge, Fridge room door], Storage[Storage door counter]}}",
                search("pharmacy"));
        assertEquals("South Clinic{Logistics{Loading bay[Delivery truck 7]}}", search("loading"));
        // Where only sensors match, the others of their room go.
        assertEquals("North Hospital{Pharmacy{Fridge room[Vaccine fridge, Fridge room door]}, "
                + "Laboratory{Freezer room[Average fridge temperature]}}", search("fridge"));
    }

    @Test
    public void anOrganisationsHeaderHidesOnlyItsOwnServices() {
        // "stor" leaves four rows: two organisations, each followed by one service.
        search("stor");
        ExpandableListView list = dashboard.findViewById(R.id.items_expandable_list);
        // North Hospital, its Pharmacy, South Clinic, its Logistics.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The collapse takes effect on the main looper, so row visibility is read only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        // The first header hides its own service at row 1, while row 3, under the other
        // organisation, stays visible.
        assertEquals(View.GONE, list.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).getVisibility());

        // The second header, at row 2, then hides its own service at row 3.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getChildAt(3).getVisibility());
    }

    @Test
    public void aSensorsRowDrawnAgainListsItsOwnParametersOnce() {
        search("fridge");
        // The Fridge room with its Vaccine fridge (two parameters) and its door (one).
        ExpandableListView rooms = dashboard.findViewById(R.id.service_rooms_list);
        // Row 1 is the Vaccine fridge, whose parameters section holds one view per parameter.
        View row = rooms.getChildAt(1);
        ViewGroup parameters = row.findViewById(R.id.room_child_parameters);
        assertEquals(2, parameters.getChildCount());

        // Its view drawn again for the same sensor, then for the door, as the list does on a refresh.
        rooms.getExpandableListAdapter().getChildView(0, 0, false, row, rooms);
        // Reusing the row for the same sensor must not add its parameters again: still two.
        assertEquals(2, parameters.getChildCount());
        rooms.getExpandableListAdapter().getChildView(0, 1, true, row, rooms);
        // Rebinding the row to the door clears the fridge's views and leaves only the door's
        // single parameter.
        assertEquals(1, parameters.getChildCount());
        assertEquals("Door", ((TextView) parameters.getChildAt(0).findViewById(R.id.parameter_name_adapter)).getText().toString());
    }

    @Test
    public void aRoomOpensItsSensors() throws Exception {
        search("fridge");
        View fridgeRoom = dashboard.findViewById(R.id.group_room);
        // The room header shows the room's name followed by its sensor count.
        assertEquals("Fridge room (2)", ((TextView) fridgeRoom).getText().toString());
        fridgeRoom.performClick();
        // Tapping the room replaces the content frame's fragment with SensorsFragment on the main
        // looper.
        MainLooperWait.until(() -> shown() instanceof SensorsFragment, 10_000);
        RecyclerView rooms = shown().getView().findViewById(R.id.recycler_view);
        // The sensors are loaded from the server, so the wait lasts until the recycler has drawn a
        // row.
        MainLooperWait.until(() -> rooms.getChildCount() > 0, 10_000);

        View room = rooms.getChildAt(0);
        assertEquals("Pharmacy - Fridge room", ((TextView) room.findViewById(R.id.sensor_local)).getText().toString());
        assertEquals("Vaccine fridge (SN-1000-A)", ((TextView) room.findViewById(R.id.sensor_name)).getText().toString());
        // The value is a live reading, so only its format is checked: an optional minus, two
        // decimals, then the unit.
        assertTrue(((TextView) room.findViewById(R.id.sensor_parameter_value)).getText().toString().matches("-?\\d+\\.\\d\\d ºC"));

        // A star tapped there removes the favourite on the server, after a dialog naming the room.
        room.findViewById(R.id.sensor_parameter_favorite).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog names the parameter, the sensor's code and its service–room location.
        assertEquals("Remove Temperature of FR-01 (Pharmacy - Fridge room) from your favorites?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends the removal; the wait polls the account on the server until its
        // favorites read [2,3,4,5].
        MainLooperWait.until(() -> standIn.server.account("ana@north.example").optJSONArray("favorites").toString()
                .equals("[2,3,4,5]"), 10_000);
    }
}
