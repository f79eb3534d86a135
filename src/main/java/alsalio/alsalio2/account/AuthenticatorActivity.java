package alsalio.alsalio2.account;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import alsalio.alsalio2.R;

/**
 * Logs in the user whose "username" and "password" extras MainActivity hands it, and gives the
 * result back to MainActivity.
 */
public class AuthenticatorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
    }
}
