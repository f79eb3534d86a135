package alsalio.alsalio2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.autoUpdate.AutoUpdateServiceTools;
import alsalio.alsalio2.fragment.ChartFragment;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ChartUtilities;

public class ChartActivity extends AppCompatActivity {

    public static final int ONE_HOUR = 0;
    public static final int SIX_HOURS = 1;
    public static final int ONE_DAY = 2;
    public static final int SEVEN_DAYS = 3;

    private User user;
    private Sensor sensor;
    private ArrayList<Parameters> parametersGroup;
    private int parametersGroupPosition = 0;
    private Parameters parametersActive = new Parameters();
    private int timeOption;
    private Integer notificationId;
    private TabLayout tabSensorParameters;
    private int tabSelected = 0;
    private Alarm alarmFromNotification;
    private boolean hiddenAlarm = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * We set up the layout
         */
        this.setContentView(R.layout.activity_chart);
        /*
         * We get the objects
         */
        Intent intentActivity = this.getIntent();
        this.user = (User) intentActivity.getSerializableExtra("user");
        this.sensor = (Sensor) intentActivity.getSerializableExtra("sensor");
        /*
         * Set notificationID to 0 is important to know an creation of the activity from DashboardActivity
         */
        this.notificationId = intentActivity.getIntExtra("notificationID", 0);
        if (this.notificationId != 0) {
            AutoUpdateServiceTools autoUpdateServiceTools = new AutoUpdateServiceTools(this);
            autoUpdateServiceTools.startAutoUpdateServiceIfNotRunning();
            // We remove the notification in the notification center when the user didn't close
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            /*
             * We get the alarm from push notification
             */
            this.alarmFromNotification = (Alarm) intentActivity.getSerializableExtra("alarm");
            /*
             * Flag to show the alarm in the ChartFragment
             */
            this.hiddenAlarm = false;
            /*
             * We erase the bundle containing the series when we change the time or the tab parameter
             */
            if (!ChartFragment.seriesSaved.isEmpty())
                ChartFragment.seriesSaved = new ArrayList<>();
        }

        /*
         * We keep the screen on if the user activate the lock mode
         */
        if (this.user.getUserSettings().isLockActivated())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar chartToolBar = findViewById(R.id.toolbar_chart);
        this.setSupportActionBar(chartToolBar);
        this.setTitle(getString(R.string.data_with_white_space, this.sensor.getFullDescription(),
                this.sensor.getSerialNumber()));

        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                <= Configuration.SCREENLAYOUT_SIZE_LARGE) &&
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            chartToolBar.setVisibility(View.GONE);
        } else {
            chartToolBar.setVisibility(View.VISIBLE);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setSubtitle(getString(R.string.data_with_white_space, this.sensor.getServiceDescription(),
                        this.sensor.getRoomDescription()));
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        /*
         * We group the parameters according to the type
         */
        this.parametersGroup = new ArrayList<>();
        Parameters parameters = null;
        for (int i = 0; i < this.sensor.getParameters().getParameters().size(); i++) {
            // A new group starts at the first parameter, at every third index once the current
            // group holds three, or (below) whenever the parameter type changes from the previous
            // one. With types A,A,A,A,B the groups are [A,A,A],[A],[B]. Parameters is null until i
            // is 0, so the i == 0 test must stay first.
            if (i == 0 || (i % 3 == 0 && parameters.getParameters().size() == 3)) {
                parameters = new Parameters();
                this.parametersGroup.add(parameters);
            } else {
                // Comparing with the previous entry means only adjacent parameters of the same
                // type share a group; the same type appearing again later starts another group.
                if (!this.sensor.getParameters().getParameters().get(i).getParameterType().
                        equals(this.sensor.getParameters().getParameters().get(i - 1).getParameterType())) {
                    parameters = new Parameters();
                    this.parametersGroup.add(parameters);
                }
            }
            parameters.getParameters().add(this.sensor.getParameters().getParameters().get(i));
        }
        this.tabSensorParameters = this.findViewById(R.id.tab_sensor_parameters);
        this.timeOption = ChartActivity.ONE_HOUR;
        // Must run before defineTabLayout and before parametersGroup is read, because it can leave
        // groups empty and reports which ones they are.
        List<Integer> disabledParametersGroups = this.removeParametersDisabled();
        if (this.parametersGroup.size() > 1) {
            // Nine or more parameters selects the fixed four-tab layout instead of one tab per
            // group built from parameter names.
            if (this.sensor.getParameters().getParameters().size() >= 9) {
                this.defineTabLayout(true, disabledParametersGroups);
            } else {
                this.defineTabLayout(false, disabledParametersGroups);
            }
        } else {
            this.tabSensorParameters.setVisibility(View.GONE);
        }
        // A sensor without parameters, or with all of them disabled, has nothing to chart.
        if (this.parametersGroup.isEmpty() || this.parametersGroup.get(0).getParameters().isEmpty()) {
            Toast.makeText(this, getString(R.string.error_get_widgets), Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        this.parametersActive.getParameters().addAll(this.parametersGroup.get(this.parametersGroupPosition).getParameters());
        if (savedInstanceState != null) {
            this.timeOption = savedInstanceState.getInt("timeSelected");
            this.tabSelected = savedInstanceState.getInt("currentTab");
            // Clearing by removeAll on the same list leaves it empty; the restored tab then picks
            // which group is shown.
            this.parametersActive.getParameters().removeAll(this.parametersActive.getParameters());
            this.parametersActive.getParameters().addAll(this.parametersGroup.get(this.tabSelected).getParameters());
            /*
             * We select the Tab's position if we change of orientation or go to the background
             */
            if (this.tabSensorParameters.getVisibility() == View.VISIBLE) {
                // Tab 0 is already selected by default, so only a non-zero tab needs an explicit
                // select.
                if (this.tabSelected != 0) {
                    this.tabSensorParameters.getTabAt(this.tabSelected).select();
                }
            }

        }
        // Listeners
        this.tabSensorParameters.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // We wait for the loading of the values in the chart
                if (!ChartFragment.isDataLoaded) {
                    // We restore the previous tab selected
                    tabSensorParameters.getTabAt(tabSelected).select();
                    Toast.makeText(ChartActivity.this, getString(R.string.wait_for_values_chart), Toast.LENGTH_SHORT).show();
                } else {
                    tabSelected = tab.getPosition();
                    // For the fixed four-tab layout, tab positions line up with parametersGroup
                    // indexes only when no tabs were removed, so this index may point at a
                    // different group.
                    parametersGroupPosition = tabSensorParameters.getSelectedTabPosition();
                    /*
                     * We clear the ArrayList containing the parameters and add the parameters
                     * according to the tab selected
                     */
                    parametersActive.getParameters().removeAll(parametersActive.getParameters());
                    parametersActive.getParameters().addAll(parametersGroup.get(parametersGroupPosition).getParameters());
                    /*
                     * We erase the bundle containing the series when we change the time or the tab parameter
                     */
                    if (!ChartFragment.seriesSaved.isEmpty())
                        ChartFragment.seriesSaved = new ArrayList<>();
                    // Each tab change resets the chart to its default scale and drops the cached
                    // series before a new fragment is built.
                    ChartUtilities.showingInLinear = false;
                    createChartFragment();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        /*
         * It is important to take into consideration the number of parameters per group
         */
        if (this.notificationId != 0) {
            // Finds the group that holds the alarm's parameter and opens its tab. isDataLoaded is
            // forced true first so the tab listener accepts the change instead of reverting it.
            // The break only leaves the inner loop, so a later group with the same id would win.
            if (this.parametersGroup.size() > 1 && this.tabSensorParameters.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < this.parametersGroup.size(); i++) {
                    for (Parameter parameter : this.parametersGroup.get(i).getParameters()) {
                        // alarmFromNotification comes from the "alarm" extra and is dereferenced
                        // without a null check whenever notificationId is non-zero.
                        if (parameter.getId().equals(this.alarmFromNotification.getParameter().getId())) {
                            this.tabSelected = i;
                            ChartFragment.isDataLoaded = true;
                            this.tabSensorParameters.getTabAt(this.tabSelected).select();
                            break;
                        }
                    }
                }
            }
        }

        /*
         * We create our fragment
         */
        createChartFragment();
    }

    /**
     * Joins the parameter names of one group with the platform line separator, one name per line,
     * to label its tab.
     */
    private String getParametersName(int position) {
        StringBuilder parametersName = new StringBuilder();
        for (int i = 0; i < this.parametersGroup.get(position).getParameters().size(); i++) {
            if (i == 0)
                parametersName.append(this.parametersGroup.get(position).getParameters().get(i).getName());
            else {
                parametersName.append(System.getProperty("line.separator")).
                        append(this.parametersGroup.get(position).getParameters().get(i).getName());
            }
        }
        return parametersName.toString();
    }

    /**
     * The isEnedis tabs are four fixed labels, so the tab count can differ from the number of
     * groups. Empty groups are removed from both lists together so that indexes stay aligned.
     */
    private void defineTabLayout(boolean isEnedis, List<Integer> groupEmpty) {
        /*
         * Create the tabs
         */
        if (isEnedis) {
            // We create four tabs for Enedis sensors
            this.tabSensorParameters.addTab(this.tabSensorParameters.newTab().setText(R.string.voltages_energy_sensor));
            this.tabSensorParameters.addTab(this.tabSensorParameters.newTab().setText(R.string.currents_energy_sensor));
            this.tabSensorParameters.addTab(this.tabSensorParameters.newTab().setText(R.string.power_factor_energy_sensor));
            this.tabSensorParameters.addTab(this.tabSensorParameters.newTab().setText(R.string.phase_voltage_energy_sensor));
            /*
             * Set the tabs according to the Enedis parameters unused
             */
            // With exactly three groups, one of the four fixed tabs has no group. The first
            // group whose first name lacks the expected text decides which tab is dropped.
            // Only one tab is ever removed here. Nine parameters of one type make three groups
            // of three, so the names are read from the sensor, where a disabled parameter
            // that left its group empty still is.
            if (this.parametersGroup.size() == 3) {
                // We remove the tab of the missing parameter group
                if (!this.sensor.getParameters().getParameters().get(0).getName().
                        contains(getString(R.string.voltage))) {
                    this.tabSensorParameters.removeTabAt(0);
                } else if (!this.sensor.getParameters().getParameters().get(3).getName().
                        contains(getString(R.string.current))) {
                    this.tabSensorParameters.removeTabAt(1);
                } else if (!this.sensor.getParameters().getParameters().get(6).getName().
                        contains(getString(R.string.power_factor))) {
                    this.tabSensorParameters.removeTabAt(2);
                } else if (!this.sensor.getParameters().getParameters().get(6).getName().
                        contains(getString(R.string.voltage)) && !this.sensor.getParameters().
                        getParameters().get(6).getName().contains("-")) {
                    this.tabSensorParameters.removeTabAt(3);
                }
            }
            // The tabs left now match the groups, so an empty group goes with its own tab.
            if (groupEmpty.size() != 0) {
                for (int i = 0; i < this.parametersGroup.size(); i++) {
                    if (this.parametersGroup.get(i).getParameters().isEmpty()) {
                        // Stepping i back after removal keeps the next element from being skipped.
                        this.parametersGroup.remove(i);
                        this.tabSensorParameters.removeTabAt(i);
                        i--;
                    }
                }
            }
        } else {
            /*
             * Set the tabs according to the parameters unused
             */
            if (groupEmpty.size() != 0) {
                for (int i = 0; i < this.parametersGroup.size(); i++) {
                    if (this.parametersGroup.get(i).getParameters().isEmpty()) {
                        this.parametersGroup.remove(i);
                        i--;
                    }
                }
            }
            // We create N tabs according the quantity of parameters
            for (int i = 0; i < this.parametersGroup.size(); i++) {
                this.tabSensorParameters.addTab(this.tabSensorParameters.newTab().setText(this.getParametersName(i)));
            }
        }
        // If we have only one tab we remove them
        if (this.parametersGroup.size() > 1) {
            this.tabSensorParameters.setVisibility(View.VISIBLE);
        } else {
            this.tabSensorParameters.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.chart_menu, menu);
        /*
         * We get the spinner that contains the time options of the chart
         */
        Spinner timeMenuItem = (Spinner) menu.findItem(R.id.option_menu_time).getActionView();
        // The time options array order must match ONE_HOUR..SEVEN_DAYS, because the spinner
        // position is stored directly as timeOption.
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_time_options, getResources().getStringArray(R.array.time_options)) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                // Set the background of the item in the dropdown list
                if (position == timeOption)
                    v.setBackgroundColor(ContextCompat.getColor(ChartActivity.this, R.color.colorPrimary));
                else {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.colorText));
                    v.setBackgroundColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAccent));
                }
                return v;
            }
        };
        timeMenuItem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the selection to the current option also triggers this callback; the
                // equality check stops that from rebuilding the chart.
                if (timeOption != position) {
                    if (ChartFragment.isDataLoaded) {
                        timeOption = position;
                        if (!ChartFragment.seriesSaved.isEmpty())
                            /*
                             * We erase the bundle containing the series when we change the time or the tab parameter
                             */
                            ChartFragment.seriesSaved.clear();
                        /*
                         * We hide the alarm in the case that we wanted to see the latest values
                         * in the chart when we were looking the missing alarm
                         */
                        if (timeOption == ChartActivity.ONE_DAY || timeOption == ChartActivity.SEVEN_DAYS) {
                            if (alarmFromNotification != null)
                                hiddenAlarm = true;
                        }
                        ChartUtilities.showingInLinear = false;
                        ChartFragment.isPredictVisible = false;
                        // Prediction state is tied to the old range, so it is dropped before the
                        // fragment is rebuilt.
                        ChartFragment.predictionData.clear();
                        createChartFragment();
                    } else {
                        Toast.makeText(ChartActivity.this, getString(R.string.wait_for_values_chart), Toast.LENGTH_SHORT).show();
                        // Setting the previous option chart
                        timeMenuItem.setSelection(timeOption);
                    }
                    // We modify the text color of the spinner
                    TextView textView = (TextView) view;
                    textView.setTextColor(ContextCompat.getColor(ChartActivity.this, R.color.colorAccent));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // We create and set the adapter
        timeMenuItem.setAdapter(timeAdapter);
        // This must follow setAdapter; it restores a saved or default option without reloading,
        // because position equals timeOption.
        timeMenuItem.setSelection(this.timeOption);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            /*
             * We erase all data saved in the bundle because they take too much memory
             */
            ChartFragment.seriesSaved.clear();
            ChartFragment.predictionData.clear();
            ChartUtilities.showingInLinear = false;
            // An activity opened from a notification has no dashboard beneath it, so it opens one
            // and passes the user along.
            if (this.notificationId != 0) {
                // In this case we close de activity and we go to the DashboardActivity
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("user", this.user);
                this.startActivity(intent);
            } else {
                this.setResult(Activity.RESULT_CANCELED);
            }
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Create and call an instance of the fragment
     */
    private void createChartFragment() {
        // Objects used for the replacing fragment inside the layout
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        // Every time or tab change builds a fresh fragment from the current state instead of
        // updating the existing one.
        ChartFragment chartFragment = new ChartFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", this.user);
        bundle.putSerializable("sensor", this.sensor);
        bundle.putSerializable("parameters", this.parametersActive);
        bundle.putSerializable("timeSelected", this.timeOption);
        // Information to know in the ChartFragment if we show the tabs
        if (this.tabSensorParameters.getVisibility() == View.VISIBLE)
            bundle.putBoolean("tabVisible", true);
        else
            bundle.putBoolean("tabVisible", false);
        bundle.putSerializable("alarm", this.alarmFromNotification);
        bundle.putSerializable("hiddenAlarm", this.hiddenAlarm);
        // currentTab is left out for tab 0, so the fragment must treat a missing key as the first
        // tab.
        if (this.tabSelected != 0)
            bundle.putInt("currentTab", this.tabSelected);
        chartFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.chart_fragment, chartFragment);
        // commitAllowingStateLoss lets this run from onCreate and listeners even after state was
        // saved; the cost is that the transaction can be lost.
        fragmentTransaction.commitAllowingStateLoss(); // this bypasses the stateloss
    }

    /**
     * Removes disabled parameters from each group, stepping x back after each removal. It returns
     * the indexes of groups left empty. An index is added each time an inner pass finds the group
     * empty, so one index can repeat. A group that starts empty is never reported.
     */
    private List<Integer> removeParametersDisabled() {
        List<Integer> groupEmpty = new ArrayList<>();
        for (int i = 0; i < this.parametersGroup.size(); i++) {
            for (int x = 0; x < this.parametersGroup.get(i).getParameters().size(); x++) {
                if (!this.parametersGroup.get(i).getParameters().get(x).isEnable()) {
                    this.parametersGroup.get(i).getParameters().remove(x);
                    x--;
                }
                if (this.parametersGroup.get(i).getParameters().isEmpty()) {
                    groupEmpty.add(i);
                }
            }
        }
        return groupEmpty;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate to restore the range and tab after a rotation or
        // after the process is restored.
        outState.putInt("timeSelected", this.timeOption);
        outState.putInt("currentTab", this.tabSelected);
    }

    @Override
    public void onBackPressed() {
        // With notificationId at 0, finish is called and then the default back handling runs as
        // well.
        this.finish();
        /*
         * We erase all data saved in the bundle because they take too much memory
         */
        ChartUtilities.showingInLinear = false;
        ChartFragment.predictionData.clear();
        if (this.notificationId != 0) {
            ChartFragment.seriesSaved.clear();
            // In this case we close de activity and we go to the DashboardActivity
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra("user", this.user);
            this.startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing again here empties the cache even when the activity ends without Up or back,
        // for example when the system destroys it.
        ChartFragment.seriesSaved.clear();
    }
}
