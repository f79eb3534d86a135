/*
 * Drives the login screen under Robolectric against the StandIn rule's server, covering three
 * paths: a standard-plan login that ends in a contact request, field checks and a refused
 * password, and an enterprise login that stores the account and starts the dashboard. Each test
 * starts from a MainActivity set up fresh in openTheLoginScreen. logIn reproduces the round trip
 * the system would make: it clicks login, builds the AuthenticatorActivity from the intent
 * MainActivity asked to start for a result, waits on the main looper until that activity finishes,
 * and hands its result back. Assertions then read the dialogs, toasts, started intents and
 * AccountManager entries left behind.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.account.AuthenticatorActivity;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.Utilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit applies this public rule around every test; its server is what the tests seed
     * beforehand and inspect afterwards.
     */
    @Rule
    public StandIn standIn = new StandIn();

    private MainActivity main;
    private EditText username;
    private EditText password;

    @Before
    public void openTheLoginScreen() {
        // Granted before, so the screen asks no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields below look them up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        username = main.findViewById(R.id.username);
        password = main.findViewById(R.id.password);
    }

    /**
     * Types the credentials and logs in: the AuthenticatorActivity started runs, and its result is
     * handed back to the login screen, as the system does.
     */
    private void logIn(String user, String pass) throws InterruptedException {
        username.setText(user);
        password.setText(pass);
        main.findViewById(R.id.btn_login).performClick();
        // Nothing really launches under Robolectric, so the intent MainActivity asked to start for
        // a result is taken from its shadow; reading it also removes it from the queue.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        AuthenticatorActivity authenticator = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
        // The authenticator finishes only after callbacks delivered on the main looper, so the
        // wait idles that looper until finish() has been called, failing the test after ten
        // seconds.
        MainLooperWait.until(authenticator::isFinishing, 10_000);
        // Without this hand-back, MainActivity's result handling never runs, and no dialog, toast
        // or dashboard start would follow.
        shadowOf(main).receiveResult(login, shadowOf(authenticator).getResultCode(),
                shadowOf(authenticator).getResultIntent());
    }

    @Test
    public void aStandardPlanLoginEndsInTheContactRequest() throws Exception {
        // The username is typed in mixed case; the server check further down expects it in lower
        // case.
        logIn("Ana@North.example", "north-2024");

        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_activity_request_contact), shadowOf(contact).getMessage().toString());
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The contact request goes to the server asynchronously, so the toast appears only once
        // its answer has been delivered on the main looper.
        MainLooperWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);

        assertEquals(main.getString(R.string.main_activity_contact_successfully), ShadowToast.getTextOfLatestToast());
        List<JSONObject> requests = standIn.server.contactRequests();
        // Exactly one request shows the confirm button sent the contact request once.
        assertEquals(1, requests.size());
        assertEquals("ana@north.example", requests.get(0).getString("username"));
        // The plan check: nothing is stored.
        assertEquals(0, AccountManager.get(main).getAccountsByType(main.getString(R.string.app_name)).length);
    }

    @Test
    public void aUsernameWithAPlusReachesTheServerAsTyped() throws Exception {
        // Getting as far as the contact dialog shows the server matched this account, so the plus
        // sign arrived unchanged.
        logIn("dora+night@north.example", "dora-2024");

        assertEquals(main.getString(R.string.main_activity_request_contact),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyFieldsSpecialCharactersAndAWrongPasswordAreRefused() throws Exception {
        // With both fields empty, the username check fires first; each later click fills one more
        // field to reach the next check.
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.main_activity_error_username), username.getError().toString());

        username.setText("ana@north.example");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.insert_password), password.getError().toString());

        // A bracket in the password trips the special-character check, which shows a dialog and
        // starts no login, as the assertNull below confirms.
        password.setText("north[2024");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(main.getString(R.string.main_activity_special_characters),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // A wrong password is refused by the server: MainActivity shows the invalid-user toast and
        // empties both fields.
        logIn("ana@north.example", "south-2024");
        assertEquals(main.getString(R.string.main_activity_user_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", username.getText().toString());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void anEnterpriseLoginStoresTheAccountAndOpensTheDashboard() throws Exception {
        // Marking the user as enterprise on the server before the login sends MainActivity down
        // the path that stores the account.
        standIn.server.setEnterprise("ana@north.example", true);

        logIn("ana@north.example", "north-2024");

        // The dashboard is started plainly, not for a result, so it is read with
        // getNextStartedActivity.
        Intent dashboard = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(Integer.valueOf(1), ((User) dashboard.getSerializableExtra("user")).getId());
        // The account is stored under the type given by the app_name string.
        assertEquals("ana@north.example",
                AccountManager.get(main).getAccountsByType(main.getString(R.string.app_name))[0].name);
        // getUserData reads back what the login stored, so these checks cover the id, the API
        // credentials, the company and the settings taken from the server's answer.
        User stored = Utilities.getUserData(main);
        assertEquals(Integer.valueOf(1), stored.getId());
        assertEquals("ak-ana-0001", stored.getApiKey());
        assertEquals("as-ana-0001", stored.getApiSecret());
        assertEquals("North Hospital", stored.getCompany());
        assertEquals("Europe/Lisbon", stored.getUserSettings().getTimeZone());
        assertEquals(true, stored.getUserSettings().isCriticalToneEnable());
    }
}
