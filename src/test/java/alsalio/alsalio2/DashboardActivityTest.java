/*
 * Drives DashboardActivity under Robolectric for a user obtained from the StandIn rule. Each test
 * puts that user in the "user" extra, builds the activity through setup(), and waits until the
 * user's organisations have loaded and DashboardActivity.totalAlarms is 5. The first test moves
 * between screens through the tabs, the options menu and the toolbar's search box, then checks
 * which fragment sits in R.id.content_frame, which arguments it received and the action bar title.
 * The second test counts Volley's network dispatcher threads once that start has finished.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkDispatcher;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alsalio.alsalio2.fragment.AlarmsFragment;
import alsalio.alsalio2.fragment.DashboardFragment;
import alsalio.alsalio2.fragment.SearchFragment;
import alsalio.alsalio2.fragment.SensorsFragment;
import alsalio.alsalio2.fragment.SettingsFragment;
import alsalio.alsalio2.user.User;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Each test sets this before calling any helper, because shown(), open() and search() all read
     * it.
     */
    private DashboardActivity dashboard;

    private Fragment shown() {
        // Runs every task queued on the main looper first, so a fragment transaction posted by a
        // click or a query is committed before the lookup; without it the previous fragment would
        // still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Fragment open(int menuItemId) {
        // The shadow sends the click through the activity's own menu item handling, the same path
        // a real tap takes.
        shadowOf(dashboard).clickMenuItem(menuItemId);
        return shown();
    }

    private Fragment search(String text) {
        // setQuery with true submits the text as if search were pressed, so the activity's submit
        // handling runs, not just a text change.
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, true);
        return shown();
    }

    @Test
    public void eachFragmentIsReachedFromTheMenuTheTabsAndTheSearchBox() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        // Robolectric has no ringtone to show in the settings.
        user.getUserSettings().setRingtone(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // first fragment is attached before the wait.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The organisations the search tree lists arrive with the total of open alarms.
        MainLooperWait.until(() -> !user.getOrganizations().getOrganizationsList().isEmpty()
                && DashboardActivity.totalAlarms == 5, 10_000);

        assertTrue(shown() instanceof DashboardFragment);
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Selecting tab 1 replaces the fragment, and the new one carries the tab index under
        // "tabSelected".
        assertEquals(1, shown().getArguments().getInt("tabSelected"));
        assertTrue(open(R.id.menu_sensors) instanceof SensorsFragment);
        assertTrue(open(R.id.menu_settings) instanceof SettingsFragment);
        Fragment alarms = open(R.id.menu_alarms);
        assertTrue(alarms instanceof AlarmsFragment);
        // Opened from the menu, the alarms screen always starts on tab 0.
        assertEquals(0, alarms.getArguments().getInt("tabSelected"));
        // A search submitted while alarms are shown filters them in place: the next line checks
        // that the screen did not change.
        assertEquals("fridge", search("fridge").getArguments().getString("textSearch"));
        assertTrue(shown() instanceof AlarmsFragment);
        assertTrue(open(R.id.menu_dashboard) instanceof DashboardFragment);
        // From the dashboard, the same search box opens SearchFragment instead and sets the bar's
        // title to search_menu.
        Fragment searchTree = search("door");
        assertTrue(searchTree instanceof SearchFragment);
        assertEquals("door", searchTree.getArguments().getString("textSearch"));
        assertEquals(dashboard.getString(R.string.search_menu), dashboard.getSupportActionBar().getTitle());
        // After a search each screen shows its own title again.
        assertTrue(open(R.id.menu_sensors) instanceof SensorsFragment);
        assertEquals(dashboard.getString(R.string.menu_sensors), dashboard.getSupportActionBar().getTitle());
    }

    @Test
    public void theServerCallsShareTheAppsDispatcherThreads() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        MainLooperWait.until(() -> !user.getOrganizations().getOrganizationsList().isEmpty()
                && DashboardActivity.totalAlarms == 5, 10_000);

        // Volley's four network dispatchers, however many calls the login and the dashboard made.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
    }
}
