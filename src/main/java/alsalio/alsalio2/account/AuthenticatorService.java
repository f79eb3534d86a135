/*
 * Runs as a bound service whose one job is to give the system the binder of an
 * AccountAuthenticator, created in onCreate before any bind arrives.
 */
package alsalio.alsalio2.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the app's AccountAuthenticator when it binds.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
