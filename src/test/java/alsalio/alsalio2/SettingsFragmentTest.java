/*
 * Robolectric tests of the settings screen opened from DashboardActivity, run against the StandIn
 * server. Helpers open the screen, click a row, and pick an option by its text in the list dialog
 * that the row opens. The tests then check what a save leaves in the server's stored account, in
 * the local preferences and on the User object. One test saves a new time zone and tone state and
 * reads them back from the server. Two tests answer an audited user's password dialog wrongly and
 * check that the screen returns to the stored values. One test previews ringtones served by the
 * Tones provider and checks that Close mutes the alarm volume again.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by openSettings or by a test itself, then read by every helper below.
     */
    private DashboardActivity dashboard;

    /** The device's media store, holding two notification tones. */
    public static class Tones extends ContentProvider {
        /**
         * Returning true marks the provider as ready, so Robolectric can hand it queries.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The ringtone manager asks for _id, title, title, title_key.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only paths under /internal/ get the two tones. Any other path, such as external
            // storage, gets an empty cursor with the asked columns, so the ringtone list offers
            // Chime and Bell only.
            if (uri.getPath().startsWith("/internal/")) {
                cursor.addRow(new Object[]{7, "Chime", "Chime", "chime"});
                cursor.addRow(new Object[]{8, "Bell", "Bell", "bell"});
            }
            return cursor;
        }
        /**
         * Writes are not supported: they return null or 0 and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Opens the settings screen from the dashboard of this user. */
    private void openSettings(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The user lets the app change the notification policy, as the tones row asks.
        shadowOf((NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // The settings view is reached through the dashboard's menu, as a user would reach it.
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int tonesIcon() {
        // The resource the tone status icon was made from, which the tests compare with R.mipmap
        // ids such as ic_option_off.
        return shadowOf(((ImageView) dashboard.findViewById(R.id.preference_notification_tone_status)).getDrawable()).getCreatedFromResId();
    }

    /** Clicks a settings row and gives the options dialog it opens. */
    private Dialog open(int rowId) {
        dashboard.findViewById(rowId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the row opened is the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a settings row and, in the options dialog it opens, the option with this text. */
    private Dialog choose(int rowId, String option) {
        return pick(open(rowId), option);
    }

    private Dialog pick(Dialog dialog, String option) {
        ListView list = dialog.findViewById(R.id.preferences_list);
        // Clicks every row whose item equals the option, passing i as both position and id. An
        // option not in the list clicks nothing, and the same dialog is still returned.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(option)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Runs what the click posted, so the row's new value is shown before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void aNewTimeZoneAndCriticalToneAreSavedAndComeBackFromTheServer() throws Exception {
        User user = standIn.enterpriseUser("ana@north.example", "north-2024");
        openSettings(user);

        // The zone is picked first, then a time zone under it.
        choose(R.id.settings_zone, "America");
        choose(R.id.settings_time_zone, "America/Chicago");
        // Picking the critical option switches that tone, and Close shuts the dialog.
        choose(R.id.settings_notification_tone, dashboard.getString(R.string.critical))
                .findViewById(R.id.close_preference_dialog).performClick();
        // Opened again, the dialog shows the tone off, as it will be saved.
        open(R.id.settings_notification_tone).findViewById(R.id.close_preference_dialog).performClick();
        assertEquals(R.mipmap.ic_option_off, tonesIcon());
        dashboard.findViewById(R.id.btn_save_preferences).performClick();
        // Saving goes through the server, so the test waits for the result toast.
        MainLooperWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);

        assertEquals(dashboard.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
        JSONObject stored = standIn.server.account("ana@north.example");
        assertEquals("America/Chicago", stored.getString("timezone"));
        // The server stores an off tone as "N"; the warning tone is off as well.
        assertEquals("N", stored.getString("sound_alarm_critical"));
        assertEquals("N", stored.getString("sound_alarm_warning"));
        // The save also writes the time zone under the "TimeZone" preference key.
        assertEquals("America/Chicago", PreferenceManager.getDefaultSharedPreferences(dashboard).getString("TimeZone", null));
        // The save also updates the User object that was passed in.
        assertFalse(user.getUserSettings().isCriticalToneEnable());

        AtomicReference<SparseArray<User>> reply = new AtomicReference<>();
        // The app's own request reads the settings back; the reply's user is stored under
        // REQUEST_RESULT_OK.
        new ServerConnection().getUserById(dashboard, user, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        User later = reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
        assertEquals("America/Chicago", later.getUserSettings().getTimeZone());
        assertFalse(later.getUserSettings().isCriticalToneEnable());
    }

    /** Save, answering the audit's password dialog with a wrong password. */
    private void saveWithAWrongPassword() {
        dashboard.findViewById(R.id.btn_save_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The save opens the password dialog as the latest dialog.
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The password field is the dialog's custom view.
        ((EditText) ((ViewGroup) passwordDialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("wrong-password");
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anAuditedUsersRefusedPasswordLeavesTheStoredSettings() throws Exception {
        User user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        // The device holds the logged-in account, whose name the password check uses.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("bruno@south.example", RuntimeEnvironment.getApplication().getString(R.string.app_name)), null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("user", user);
        // Built directly, without openSettings, so notification policy access is never granted in
        // this test.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();

        choose(R.id.settings_zone, "America");
        saveWithAWrongPassword();
        TextView zone = dashboard.findViewById(R.id.preference_zone);
        // A refused password puts the stored zone back on screen, so the test waits for "Europe".
        MainLooperWait.until(() -> zone.getText().toString().equals("Europe"), 10_000);

        assertEquals("Europe/Madrid", ((TextView) dashboard.findViewById(R.id.preference_time_zone)).getText().toString());
        // The server still holds the old time zone, so nothing was saved.
        assertEquals("Europe/Madrid", standIn.server.account("bruno@south.example").getString("timezone"));
    }

    @Test
    public void settingsTheServerLeftUnsetOpenAndARefusedPasswordShowsThemUnset() throws Exception {
        User user = standIn.enterpriseUser("bruno@south.example", "south-2024");
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("bruno@south.example", RuntimeEnvironment.getApplication().getString(R.string.app_name)), null, null);
        // A reply without a time zone and app definitions leaves these unset.
        user.getUserSettings().setTimeZone(null);
        user.getUserSettings().setCriticalToneEnable(null);
        user.getUserSettings().setWarningToneEnable(null);
        user.getUserSettings().setLockActivated(null);
        openSettings(user);

        // The tones dialog is opened and closed without a choice, with the tone settings unset.
        open(R.id.settings_notification_tone).findViewById(R.id.close_preference_dialog).performClick();
        Dialog timeZones = open(R.id.settings_time_zone);
        // With no time zone set, the list starts at "Etc/UTC".
        assertEquals("Etc/UTC", ((ListView) timeZones.findViewById(R.id.preferences_list)).getItemAtPosition(0));
        timeZones.onBackPressed();
        choose(R.id.settings_zone, "America");
        saveWithAWrongPassword();
        TextView zone = dashboard.findViewById(R.id.preference_zone);
        // After the refusal, the zone goes back to unset, which shows as empty text.
        MainLooperWait.until(() -> zone.getText().toString().isEmpty(), 10_000);

        assertEquals(R.mipmap.ic_option_off, tonesIcon());
        // The server's time zone is unchanged.
        assertEquals("Europe/Madrid", standIn.server.account("bruno@south.example").getString("timezone"));
    }

    @Test
    public void previewedRingtonesCloseOnlyWithCloseWhichMutesTheAlarmVolumeAgain() throws Exception {
        // Registers Tones under the "media" authority, so the ringtone manager's queries reach it.
        Robolectric.setupContentProvider(Tones.class, "media");
        // The device plays each tone for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_000, 0));
        // Granted so that the device's tones can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openSettings(standIn.enterpriseUser("ana@north.example", "north-2024"));
        // The alarm volume is muted; a preview raises it.
        AudioManager audioManager = dashboard.getSystemService(AudioManager.class);
        // Mutes the alarm stream, so the test can check that it is muted again at the end.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

        // The ringtone row opens its dialog with Chime picked, then Bell is picked in the same
        // dialog.
        Dialog ringtones = pick(choose(R.id.settings_ringtone, "Chime"), "Bell");
        // The back key leaves the dialog open, for its Close to end the preview.
        ringtones.onBackPressed();
        assertTrue(ringtones.isShowing());
        ringtones.findViewById(R.id.close_preference_dialog).performClick();

        // Close has muted the alarm stream again.
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("Bell", ((TextView) dashboard.findViewById(R.id.preference_ringtone)).getText().toString());
    }
}
