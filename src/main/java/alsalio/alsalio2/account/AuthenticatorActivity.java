package alsalio.alsalio2.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.MainActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.user.UserSettings;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

/**
 * Logs in the user whose "username" and "password" extras MainActivity hands it, and gives the
 * result back to MainActivity.
 */
public class AuthenticatorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);

        String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");

        // The reply is keyed by status code; null means no reply and an empty one means an
        // unreadable reply.
        new ServerConnection().login(this, username, password, result -> {
            Intent data = new Intent();
            if (result == null) {
                // No reply from the server: a stored account enters without network.
                User storedUser = Utilities.getUserData(this);
                // A stored user with a null id means no account was ever stored.
                if (storedUser.getId() != null) {
                    data.putExtra("user", storedUser);
                    setResult(MainActivity.ENTER_WITHOUT_NETWORK, data);
                } else {
                    // No network and no stored account.
                    setResult(RESULT_FIRST_USER);
                }
            } else if (result.size() == 0) {
                // The reply could not be read: no code to hand back.
                setResult(RESULT_CANCELED);
            } else if (result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                User user = result.get(DashboardActivity.REQUEST_RESULT_OK);
                // Standard-plan accounts are never stored here, so they have no account to enter
                // with later.
                if (user.isStandardPlan()) {
                    // The standard-plan reply has no username; requestContact sends it.
                    user.setUsername(username);
                    data.putExtra("user", user);
                    setResult(MainActivity.REQUEST_BY_STANDARD, data);
                } else {
                    storeAccount(username, user);
                    data.putExtra("user", user);
                    setResult(RESULT_OK, data);
                }
            } else {
                // Any other status becomes the result code itself, so MainActivity sees the
                // server's code.
                setResult(result.keyAt(0));
            }
            // Every branch sets a result before finishing.
            finish();
        });
    }

    /**
     * Stores the account read by the splash, Utilities.getUserData and ErrorMessage, and the
     * settings read by Utilities, AlarmReceiver and NotificationService.
     */
    private void storeAccount(String username, User user) {
        AccountManager accountManager = AccountManager.get(this);
        // Named by the login username, which AuditAuthentication reads back as the account name.
        Account account = new Account(username, getString(R.string.app_name));
        // Returns false when the account exists already; its data is then overwritten below.
        accountManager.addAccountExplicitly(account, null, null);
        // A null id is stored as the text "null".
        accountManager.setUserData(account, "accountId", String.valueOf(user.getId()));
        accountManager.setUserData(account, "accountKey", user.getApiKey());
        accountManager.setUserData(account, "accountSecret", user.getApiSecret());
        accountManager.setUserData(account, "userName", user.getName());
        accountManager.setUserData(account, "userCompany", user.getCompany());
        // Stored as the text "true" or "false".
        accountManager.setUserData(account, "isAuditEnable", Boolean.toString(user.isAuditActive()));

        storeSettings(this, user.getUserSettings());
    }

    /**
     * Stores the user's settings as the default preferences read by Utilities, AlarmReceiver and
     * NotificationService. The readers default to false for an unset flag, as a null setting is
     * stored here.
     */
    public static void storeSettings(Context context, UserSettings settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // The key DashboardActivity checks to see whether the settings were ever stored.
        editor.putString("TimeZone", settings.getTimeZone());
        editor.putString("Ringtone", settings.getRingtone());
        editor.putBoolean("CriticalNotificationTone", Boolean.TRUE.equals(settings.isCriticalToneEnable()));
        editor.putBoolean("WarningNotificationTone", Boolean.TRUE.equals(settings.isWarningToneEnable()));
        editor.putBoolean("PreventBlocking", Boolean.TRUE.equals(settings.isLockActivated()));
        // commit writes synchronously, so the values are saved before the result reaches
        // MainActivity.
        editor.commit();
    }
}
