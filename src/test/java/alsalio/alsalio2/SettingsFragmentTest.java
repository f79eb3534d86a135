package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    private DashboardActivity dashboard;

    /** Clicks a settings row and, in the options dialog it opens, the option with this text. */
    private Dialog choose(int rowId, String option) {
        dashboard.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.preferences_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(option)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aNewTimeZoneAndCriticalToneAreSavedAndComeBackFromTheServer() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The user lets the app change the notification policy, as the tones row asks.
        shadowOf((NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();

        choose(R.id.settings_zone, "America");
        choose(R.id.settings_time_zone, "America/Chicago");
        choose(R.id.settings_notification_tone, dashboard.getString(R.string.critical))
                .findViewById(R.id.close_preference_dialog).performClick();
        dashboard.findViewById(R.id.btn_save_preferences).performClick();
        MainLooperWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);

        assertEquals(dashboard.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
        JSONObject stored = standIn.server.account("ana@north.example");
        assertEquals("America/Chicago", stored.getString("timezone"));
        assertEquals("N", stored.getString("sound_alarm_critical"));
        assertEquals("N", stored.getString("sound_alarm_warning"));
        assertEquals("America/Chicago", PreferenceManager.getDefaultSharedPreferences(dashboard).getString("TimeZone", null));
        assertFalse(user.getUserSettings().isCriticalToneEnable());

        AtomicReference<SparseArray<User>> reply = new AtomicReference<>();
        new ServerConnection().getUserById(dashboard, user, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        User later = reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
        assertEquals("America/Chicago", later.getUserSettings().getTimeZone());
        assertFalse(later.getUserSettings().isCriticalToneEnable());
    }

    @Test
    public void anAuditedUsersRefusedPasswordLeavesTheStoredSettings() throws Exception {
        User user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        // The device holds the logged-in account, whose name the password check uses.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("bruno@south.example", RuntimeEnvironment.getApplication().getString(R.string.app_name)), null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();

        choose(R.id.settings_zone, "America");
        dashboard.findViewById(R.id.btn_save_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password field is the dialog's custom view.
        ((EditText) ((ViewGroup) passwordDialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("wrong-password");
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView zone = dashboard.findViewById(R.id.preference_zone);
        MainLooperWait.until(() -> zone.getText().toString().equals("Europe"), 10_000);

        assertEquals("Europe/Madrid", ((TextView) dashboard.findViewById(R.id.preference_time_zone)).getText().toString());
        assertEquals("Europe/Madrid", standIn.server.account("bruno@south.example").getString("timezone"));
    }
}
