/*
 * Robolectric tests of the splash screen's routing. Without a stored account, it starts
 * MainActivity once one second has passed and finishes. With an account stored by a real login
 * through AuthenticatorActivity, it starts DashboardActivity with the server's user. If the server
 * then marks the account as not enterprise, it shows an error, removes the account and goes back
 * to MainActivity.
 */
package alsalio.alsalio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alsalio.alsalio2.account.AuthenticatorActivity;
import alsalio.alsalio2.user.User;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void withNoStoredAccountTheSplashOpensTheLoginScreenAfterOneSecond() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // At 900 ms, nothing has started yet.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // 900 + 100 = 1000 ms, the point at which MainActivity is started.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAStoredAccountOnlyAnEnterpriseUserReachesTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plan check is passed only by an enterprise account.
        standIn.server.setEnterprise("ana@north.example", true);
        Intent login = new Intent(app, AuthenticatorActivity.class)
                .putExtra("username", "ana@north.example").putExtra("password", "north-2024");
        // Logging in through AuthenticatorActivity stores the account on the device, and the
        // activity finishes when it is done.
        AuthenticatorActivity authenticator = Robolectric.buildActivity(AuthenticatorActivity.class, login).setup().get();
        MainLooperWait.until(authenticator::isFinishing, 10_000);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        MainLooperWait.until(splash::isFinishing, 10_000);
        // The splash starts the dashboard through the application, so the intent is read from the
        // application's shadow.
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        User user = (User) dashboard.getSerializableExtra("user");
        // The user's id and API key come from the server's stored account.
        assertEquals(Integer.valueOf(1), user.getId());
        assertEquals("ak-ana-0001", user.getApiKey());

        // The plan check: the same account on the standard plan is refused and removed.
        standIn.server.setEnterprise("ana@north.example", false);
        // A new splash with the same stored account runs the plan check again.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        MainLooperWait.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals(app.getString(R.string.main_activity_contact_error), ShadowToast.getTextOfLatestToast());
        // No account of the app's type remains on the device.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.app_name)).length);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
