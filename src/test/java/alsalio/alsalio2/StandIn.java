package alsalio.alsalio2;

import android.util.SparseArray;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.concurrent.atomic.AtomicReference;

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

    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "alsalio.alsalio2.firebaseinitprovider");
    }

    @Override
    protected void after() {
        server.stop();
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Begins behind the plan check: the test's own call makes the account enterprise, then the
     * app's login gives the user as MainActivity hands it on.
     */
    public User enterpriseUser(String username, String password) throws InterruptedException {
        server.setEnterprise(username, true);
        AtomicReference<SparseArray<User>> reply = new AtomicReference<>();
        new ServerConnection().login(RuntimeEnvironment.getApplication(), username, password, reply::set);
        MainLooperWait.until(() -> reply.get() != null, 10_000);
        return reply.get().get(DashboardActivity.REQUEST_RESULT_OK);
    }
}
