/*
 * A JUnit rule that gives each test an in-process StandInServer and sets up Firebase's manifest
 * provider before the test, then stops the server and clears Firebase's instances after it.
 * enterpriseUser marks an account as enterprise on the server and logs it in through the app's own
 * ServerConnection, returning the User from the reply. storeTheAccount writes a server account
 * onto the device as the app's account data and default preferences.
 */
package alsalio.alsalio2;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ServerConnection;
import server.StandInServer;

/**
 * The host's part around each test: the stand-in server in-process, and the manifest's Firebase
 * provider created as a device would.
 */
public class StandIn extends ExternalResource {

    /**
     * Set in before() and read by the tests, for example to look up a stored account or to change
     * the enterprise flag.
     */
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
        // Creates the Firebase init provider under the app's provider authority, as a device would
        // when the app starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "alsalio.alsalio2.firebaseinitprovider");
    }

    @Override
    protected void after() {
        server.stop();
        // Clears the Firebase instances, so that the next test's provider can create them anew.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Begins behind the plan check: the test's own call makes the account enterprise, then the
     * app's login gives the user as MainActivity hands it on.
     */
    public User enterpriseUser(String username, String password) throws InterruptedException {
        server.setEnterprise(username, true);
        // Holds the login reply; the wait below ends once the callback has set it.
        AtomicReference<SparseArray<User>> reply = new AtomicReference<>();
        new ServerConnection().login(RuntimeEnvironment.getApplication(), username, password, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        // The logged-in user is stored in the reply under REQUEST_RESULT_OK.
        return reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
    }

    /** The host: a device holding the user's logged-in account and saved settings. */
    public void storeTheAccount(String username, boolean audit) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The account's id, keys, name, company and time zone are copied from the server's JSON.
        JSONObject stored = server.account(username);
        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account(stored.getString("username"), "AlsaLio");
        // The shadow adds the account directly, without going through an authenticator.
        shadowOf(accountManager).addAccount(account);
        // All user data is stored as strings, so the id and the audit flag are converted with
        // String.valueOf.
        accountManager.setUserData(account, "accountId", String.valueOf(stored.getInt("id")));
        accountManager.setUserData(account, "accountKey", stored.getString("api_key"));
        accountManager.setUserData(account, "accountSecret", stored.getString("api_secret"));
        accountManager.setUserData(account, "userName", stored.getString("name"));
        accountManager.setUserData(account, "userCompany", stored.getString("company"));
        accountManager.setUserData(account, "isAuditEnable", String.valueOf(audit));
        // Default preferences as saved settings: the stored time zone, the default notification
        // tone, the critical tone on, the warning tone off and blocking not prevented.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("TimeZone", stored.getString("timezone"))
                .putString("Ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())
                .putBoolean("CriticalNotificationTone", true)
                .putBoolean("WarningNotificationTone", false)
                .putBoolean("PreventBlocking", false)
                .apply();
    }
}
