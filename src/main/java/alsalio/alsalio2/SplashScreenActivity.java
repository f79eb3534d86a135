/*
 * Startup router that decides between resuming a stored session and showing the login screen. It
 * reads accounts of the type named by app_name from AccountManager; with none it opens
 * MainActivity after one second and finishes. For each stored account it rebuilds a User from the
 * saved id, key and secret and asks the server for that user, needing an active network. The
 * server reply is a collection keyed by result code, and only its first key decides whether the
 * dashboard opens, an update dialog shows or the app closes with a message.
 */
package alsalio.alsalio2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;

public class SplashScreenActivity extends AppCompatActivity {
    //region ATTRIBUTES
    private ServerConnection serverConnection;
    //endregion

    //region METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverConnection = new ServerConnection();
        setContentView(R.layout.activity_splash_screen);

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_name));
        // goToDashboard is called once per stored account, so each one triggers its own server
        // request.
        if(accounts.length > 0) {
            for (Account accountApp : accounts) {
                String account_id = accountManager.getUserData(accountApp, "accountId");
                String account_key = accountManager.getUserData(accountApp, "accountKey");
                String account_secret = accountManager.getUserData(accountApp, "accountSecret");
                User user = new User();
                // Integer.valueOf throws NumberFormatException if the stored accountId is missing
                // or not numeric.
                user.setId(Integer.valueOf(account_id));
                user.setApiKey(account_key);
                user.setApiSecret(account_secret);
                goToDashboard(user);

            }
        } else {
            // The one-second delay keeps the splash layout on screen; finishing afterwards means
            // Back from the login screen does not return here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mainIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    SplashScreenActivity.this.startActivity(mainIntent);
                    SplashScreenActivity.this.finish();
                }
            }, 1000);
        }
    }

    private void goToDashboard(final User user) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Requires both a connectivity service and an active network; otherwise the network toast
        // is shown and the splash finishes.
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            serverConnection.getUserById(this, user, usersByCode -> {
            if (usersByCode != null) {
                // Only the first key of the reply is read; 5555 shows the same store-link dialog
                // as MainActivity, with OK as its only button.
                if (usersByCode.keyAt(0) == 5555) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setMessage(getString(R.string.main_activity_v3_error));
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok),
                            (dialog, which) -> {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=alsalio.alsalio3")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(this, getString(R.string.main_activity_contact_error), Toast.LENGTH_SHORT).show();
                                }
                            });

                    alertDialog.setOnShowListener(dialogInterface -> {
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                        });
                    alertDialog.show();
                } else {
                    if (usersByCode.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                        User userResult = usersByCode.get(DashboardActivity.REQUEST_RESULT_OK);
                        // A returned user with no id or on the standard plan closes the app with
                        // the contact error toast.
                        if (userResult.getId() == null || userResult.isStandardPlan()) {
                            ErrorMessage.closeApp(this);
                            Toast.makeText(this, getString(R.string.main_activity_contact_error), Toast.LENGTH_SHORT).show();
                        } else {
                            // Key and secret are copied from the stored account onto the returned
                            // user before it is handed to the dashboard.
                            userResult.setApiKey(user.getApiKey());
                            userResult.setApiSecret(user.getApiSecret());
                            final Intent intent = new Intent(this, DashboardActivity.class);
                            intent.putExtra("user", userResult);
                            startActivity(intent);
                            finish();
                        }

                    } else if (usersByCode.keyAt(0) == 401) {
                        ErrorMessage.closeApp(this);
                        Toast.makeText(this, getString(R.string.main_activity_user_invalid), Toast.LENGTH_SHORT).show();
                    } else if (usersByCode.keyAt(0) == 409) {
                        ErrorMessage.closeApp(this);
                        Toast.makeText(this, getString(R.string.main_activity_user_needs_recover_password), Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other code is passed to ErrorMessage and the splash finishes.
                        ErrorMessage.showErrorMessage(this, usersByCode.keyAt(0), getString(R.string.main_activity_user_invalid));
                        this.finish();
                    }
                }
            } else {
                // A null reply closes the app with no toast.
                ErrorMessage.closeApp(this);
            }
        });
        } else {
            Toast.makeText(this, getString(R.string.alert_error_network), Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }
    //endregion
}
