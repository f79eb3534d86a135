package alsalio.alsalio2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen of a logged-in user: it hosts the dashboard, sensors, search, alarms and settings
 * fragments in its content frame.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
    }
}
