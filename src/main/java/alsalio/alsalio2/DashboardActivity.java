package alsalio.alsalio2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import alsalio.alsalio2.account.AuditAuthentication;
import alsalio.alsalio2.account.AuthenticatorActivity;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.autoUpdate.AutoUpdateServiceTools;
import alsalio.alsalio2.fragment.AlarmsFragment;
import alsalio.alsalio2.fragment.DashboardFragment;
import alsalio.alsalio2.fragment.SearchFragment;
import alsalio.alsalio2.fragment.SensorsFragment;
import alsalio.alsalio2.fragment.SettingsFragment;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.AlarmValidation;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * Main screen of a logged-in user: it hosts the dashboard, sensors, search, alarms and settings
 * fragments in its content frame, reached from the options menu.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * Success key of the results handed back by ServerConnection; it matches the HTTP code 200 of
     * the server's replies.
     */
    public static final int REQUEST_RESULT_OK = 200;
    /**
     * Request code of the read external storage permission request.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Whether the screen is kept on; SettingsFragment sets it before saving.
     */
    public static boolean isPreventFromBlocking;
    /**
     * Number of open alarms shown in the total_alarms view.
     */
    public static int totalAlarms;

    private User user;
    private boolean networkStatus;
    private TabLayout tabLayout;
    private TextView txt_totalAlarms;
    /**
     * Menu item of the fragment shown; a tab change creates that fragment again on the other tab.
     */
    private int currentItemId = R.id.menu_dashboard;
    private String textSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // The launching intent must carry a "user" extra; the settings reads below dereference it
        // without a null check.
        this.user = (User) getIntent().getSerializableExtra("user");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.txt_totalAlarms = findViewById(R.id.total_alarms);
        this.tabLayout = findViewById(R.id.tabLayout);
        // Two tabs, shared by the dashboard (favorites, not OK) and the alarms (open, history).
        this.tabLayout.addTab(this.tabLayout.newTab());
        this.tabLayout.addTab(this.tabLayout.newTab());
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showCurrentFragment();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checked once, here only; every fragment gets this value and it is not refreshed while
        // the activity lives.
        this.networkStatus = cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();

        // The splash path skips the login that stores the settings the notifications read.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("TimeZone")) {
            AuthenticatorActivity.storeSettings(this, this.user.getUserSettings());
        }
        // The lock setting is a Boolean that can be null, read as not locked.
        isPreventFromBlocking = Boolean.TRUE.equals(this.user.getUserSettings().isLockActivated());
        // The splash path never starts the live updates service.
        new AutoUpdateServiceTools(this).startAutoUpdateServiceIfNotRunning();

        if (this.networkStatus) {
            ServerConnection serverConnection = new ServerConnection();
            serverConnection.getTotalAlarmsOpened(this, this.user, result -> {
                // The reply holds one entry keyed by its status, so only a 200 key carries the
                // count.
                if (result != null && result.keyAt(0) == REQUEST_RESULT_OK) {
                    // Stored in the static field as well as the view, so the count outlives this
                    // activity instance.
                    totalAlarms = result.get(REQUEST_RESULT_OK);
                    this.txt_totalAlarms.setText(String.valueOf(totalAlarms));
                } else {
                    Log.i("Error", "It was not possible to get total alarms opened");
                }
            });
            // The organisation tree is the only source of the organisations SearchFragment lists.
            serverConnection.getPrimaryInformation(this, this.user, result -> {
                if (result != null && result.keyAt(0) == REQUEST_RESULT_OK) {
                    this.user.setOrganizations(result.get(REQUEST_RESULT_OK));
                } else {
                    Log.i("Error", "It was not possible to get the organizations");
                }
            });
        }

        // Must run before showCurrentFragment: a multiple-validation notification switches
        // currentItemId to the alarms, which the first fragment then shows.
        handleNotification();
        showCurrentFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on every resume, so the window follows isPreventFromBlocking as last set.
        if (isPreventFromBlocking) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                textSearch = query;
                // The alarms filter their own list; from any other screen the search tree opens.
                if (currentItemId != R.id.menu_alarms) {
                    currentItemId = R.id.menu_search;
                }
                showCurrentFragment();
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView; a search runs only on submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_logout) {
            ErrorMessage.closeApp(this);
            // finish ends this activity whatever closeApp does.
            finish();
            return true;
        }
        if (id == R.id.menu_dashboard || id == R.id.menu_sensors || id == R.id.menu_alarms || id == R.id.menu_settings) {
            this.currentItemId = id;
            // A screen picked from the menu starts without the previous query.
            this.textSearch = null;
            // Each screen opens on its first tab; selecting it shows the fragment.
            if (this.tabLayout.getSelectedTabPosition() != 0) {
                // Tab 0 exists because onCreate adds two tabs. Selecting it fires onTabSelected,
                // so calling showCurrentFragment here too would create the fragment twice.
                this.tabLayout.getTabAt(0).select();
            } else {
                showCurrentFragment();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the fragment of the current menu item, on the selected tab, in the content frame.
     */
    private void showCurrentFragment() {
        // Sent to every fragment, even those shown without tabs.
        int tabSelected = this.tabLayout.getSelectedTabPosition();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", this.user);
        bundle.putBoolean("networkStatus", this.networkStatus);
        bundle.putInt("tabSelected", tabSelected);
        Fragment fragment;
        int title;
        if (this.currentItemId == R.id.menu_sensors) {
            fragment = new SensorsFragment();
            title = R.string.menu_sensors;
        } else if (this.currentItemId == R.id.menu_search) {
            // May be null when no query was submitted.
            bundle.putString("textSearch", this.textSearch);
            fragment = new SearchFragment();
            title = R.string.search_menu;
        } else if (this.currentItemId == R.id.menu_alarms) {
            bundle.putString("textSearch", this.textSearch);
            // Sent as the list's page.
            bundle.putString("order", "1");
            fragment = new AlarmsFragment();
            title = R.string.menu_alarms;
            // The two tabs are shared, so their labels are rewritten each time a screen is shown.
            this.tabLayout.getTabAt(0).setText(R.string.tab_open_alarms);
            this.tabLayout.getTabAt(1).setText(R.string.alarm_history);
        } else if (this.currentItemId == R.id.menu_settings) {
            fragment = new SettingsFragment();
            title = R.string.menu_settings;
        } else {
            fragment = new DashboardFragment();
            title = R.string.menu_dashboard;
            this.tabLayout.getTabAt(0).setText(R.string.tab_favorites);
            this.tabLayout.getTabAt(1).setText(R.string.tab_not_ok);
        }
        // Only the dashboard and the alarms have tabs; SearchFragment hides them itself.
        boolean hasTabs = this.currentItemId == R.id.menu_dashboard || this.currentItemId == R.id.menu_alarms;
        this.tabLayout.setVisibility(hasTabs ? View.VISIBLE : View.GONE);
        // Once SearchFragment has set the toolbar's title, the activity's own title no longer reaches it.
        getSupportActionBar().setTitle(title);
        fragment.setArguments(bundle);
        // commitAllowingStateLoss does not throw when called after the state is saved; the
        // replacement may then be lost.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * A notification opens the dashboard with its alarm: an open alarm to validate, a closed one
     * with its history, or several alarms validated at once, whose list is then the screen shown.
     */
    private void handleNotification() {
        // A missing extra reads as 0, which counts as no notification.
        int notificationId = getIntent().getIntExtra("notificationID", 0);
        Alarm alarm = (Alarm) getIntent().getSerializableExtra("alarmByNotification");
        if (notificationId == 0 || alarm == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelled first, so the notification is gone whichever path follows.
        notificationManager.cancel(notificationId);
        Alarms alarms = (Alarms) getIntent().getSerializableExtra("alarms");
        // The constant string is the receiver of equals, so a null alarm type falls through to the
        // other branches.
        if (getString(R.string.notification_type_multiple_validation).equals(alarm.getAlarmType())) {
            this.currentItemId = R.id.menu_alarms;
        } else if (alarms != null) {
            AlarmsFragment.showAlarmHistory(this, alarm, alarms);
        } else if (this.user.isAuditActive()) {
            // Audited users confirm their password before the validation dialog opens.
            AuditAuthentication.confirmPassword(this, authenticated -> {
                if (authenticated) {
                    // The validation result is not used here; AlarmValidation gets txt_totalAlarms
                    // to show the new count itself.
                    AlarmValidation.createValidationAlert(this, this.user, alarm, null, this.txt_totalAlarms, result -> {
                    });
                }
            });
        } else {
            AlarmValidation.createValidationAlert(this, this.user, alarm, null, this.txt_totalAlarms, result -> {
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted from the settings' ringtone option, whose dialog then opens.
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).createOptionsDialog(0);
            }
        }
    }
}
