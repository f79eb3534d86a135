/*
 * Login screen that hands credentials to a separate authenticator activity and routes its result.
 * On creation it may offer vendor autostart settings, asks for storage read permission if not yet
 * granted, and sets up the username and password fields. The login button checks for an active
 * network, validates both fields, lowercases the username and starts AuthenticatorActivity for a
 * result. onActivityResult branches on the returned result code: success starts analytics, token
 * registration, the update service and the dashboard, while other codes show dialogs or error
 * messages. The eye-icon touch listener and the isPasswordVisible flag together keep the password
 * field's input type in step.
 */
package alsalio.alsalio2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import alsalio.alsalio2.account.AuthenticatorActivity;
import alsalio.alsalio2.autoUpdate.AutoUpdateService;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and checked first in onActivityResult, so
     * results for any other request code are ignored.
     */
    private static int LOGIN_REQUEST_RESULT = 1;
    /**
     * Flipped on each tap of the eye icon; starting at false means the first tap switches the
     * field to visible text.
     */
    private boolean isPasswordVisible = false;
    private EditText edt_username;
    private EditText edt_password;
    /**
     * Refreshed on every login click; if the connectivity service is null the value from the
     * previous click is kept.
     */
    private NetworkInfo networkInfo;

    /**
     * Result codes compared in onActivityResult; public so other classes can refer to them.
     */
    public static int ENTER_WITHOUT_NETWORK = 100;
    public static int REQUEST_BY_STANDARD = 202;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs on every creation of this activity, before the permission request, so a qualifying
        // device sees the dialog each time the login screen is created.
        offerAutostartSettings();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when the permission is not already granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, DashboardActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }

        //region LOGIN
        Button btn_login = findViewById(R.id.btn_login);
        edt_username = findViewById(R.id.username);
        Drawable usernameIcon = ContextCompat.getDrawable(this, R.drawable.ic_envelope);
        edt_username.setCompoundDrawablesWithIntrinsicBounds(usernameIcon, null, null, null);
        edt_password = findViewById(R.id.password);
        Drawable lockIcon = ContextCompat.getDrawable(this, R.drawable.ic_lock);
        Drawable eyeIcon = ContextCompat.getDrawable(this, R.drawable.ic_eye);
        if (eyeIcon != null) {
            eyeIcon.setTint(ContextCompat.getColor(this, R.color.colorLightGrey));
        }
        // Lock icon goes on the left and eye icon on the right; the right slot is index 2 of
        // getCompoundDrawables, which the touch listener reads.
        edt_password.setCompoundDrawablesWithIntrinsicBounds(lockIcon, null, eyeIcon, null);

        edt_password.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap counts as hitting the eye when its raw x lies within the icon's width from
                // the field's right edge, e.g. right edge 1000 and icon width 48 means x at or
                // past 952 toggles.
                if (event.getRawX() >= (edt_password.getRight() - edt_password.getCompoundDrawables()[2].getBounds().width())) {
                    // Tapping the eye icon toggles password visibility
                    if (!isPasswordVisible) {
                        edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        isPasswordVisible = true;
                    } else {
                        edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        isPasswordVisible = false;
                    }
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the text.
                    edt_password.setSelection(edt_password.length());
                    return true;
                }
            }
            // Touches away from the icon, or not ACTION_UP, fall through to the field's normal
            // handling such as focusing and cursor placement.
            return false;
        });

        btn_login.setOnClickListener(v -> {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkInfo = cm.getActiveNetworkInfo();

            }
            // With no active network no validation runs and only the network error toast is shown.
            if (networkInfo != null) {
                // The character class matches any one of the listed symbols, so find() is true if
                // the password contains at least one of them anywhere.
                final Pattern PASSWORD_REGEX = Pattern.compile("[/'^£&*()}{~?><,|=+¬]");
                if(edt_username.getText().toString().isEmpty()) {
                    edt_username.setError(getString(R.string.main_activity_error_username));;
                    edt_username.requestFocus();
                }
                else if(edt_password.getText().toString().isEmpty()) {
                    edt_password.setError(getString(R.string.insert_password));
                    edt_password.requestFocus();
                } else if (PASSWORD_REGEX.matcher(edt_password.getText().toString()).find() || edt_password.getText().toString().contains("["  ) || edt_password.getText().toString().contains("]")) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setMessage(getString(R.string.main_activity_special_characters));
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_dialog_ok),
                            (dialog, which) -> alertDialog.dismiss());
                    alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(ContextCompat.getColor(this, R.color.colorPrimary)));
                    // Touching outside does not close the dialog; only the OK button dismisses it.
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    edt_username.setText(edt_username.getText().toString().toLowerCase());
                    Intent intent = new Intent(this, AuthenticatorActivity.class);
                    intent.putExtra("username", edt_username.getText().toString());
                    intent.putExtra("password", edt_password.getText().toString());
                    this.startActivityForResult(intent, LOGIN_REQUEST_RESULT);
                }
            } else {
                Toast.makeText(this, getString(R.string.alert_error_network), Toast.LENGTH_SHORT).show();
            }
        });
        //endregion
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUEST_RESULT) {
            if (resultCode == RESULT_OK) {
                // The user comes from the "user" extra; if it is null nothing further happens and
                // the login screen stays as it is.
                User user = (User) data.getSerializableExtra("user");
                if (user != null) {
                    // Analytics and token registration start before the dashboard opens; neither
                    // is awaited.
                    trackingApp();
                    registerFirebaseToken(user);

                    Intent service = new Intent(this, AutoUpdateService.class);
                    startService(service);
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
            } else if (resultCode == RESULT_FIRST_USER) {
                // Only logged; the fields keep their contents.
                Log.i("Account ", "There is no account AlsaLio in the device");
            } else if (resultCode == ENTER_WITHOUT_NETWORK) {
                    // Unlike the RESULT_OK branch, this path neither registers a messaging token
                    // nor starts AutoUpdateService, and it opens the dashboard without a null
                    // check on the user.
                    User user = (User) data.getSerializableExtra("user");
                    trackingApp();
                    Intent intent = new Intent(this, DashboardActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
            } else if (resultCode == REQUEST_BY_STANDARD) {
                // Captured here so the contact button's callback can send it with the contact
                // request.
                User user = (User) data.getSerializableExtra("user");
                final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(R.string.main_activity_contact);
                alertDialog.setMessage(getString(R.string.main_activity_request_contact));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.main_activity_contact_me),
                        (dialog, which) -> {
                            ServerConnection serverConnection = new ServerConnection();
                            // The callback's Boolean gives three outcomes: true shows the success
                            // toast, while false and null both show the contact error toast.
                            serverConnection.requestContact(this, user, result -> {
                                if (result != null) {
                                    if (result) {
                                        Toast.makeText(this, getString(R.string.main_activity_contact_successfully), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(this, getString(R.string.main_activity_contact_error), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(this, getString(R.string.main_activity_contact_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alert_dialog_cancel),
                        (dialog, which) -> alertDialog.dismiss());
                alertDialog.setOnShowListener(dialogInterface -> {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                });
                alertDialog.show();
            } else if (resultCode == 5555) {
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
                // Every remaining result code clears both fields and refocuses the username; 409
                // gets a specific toast and all others go to ErrorMessage with the code and a
                // fallback message.
                edt_username.requestFocus();
                edt_username.getText().clear();
                edt_password.getText().clear();
                if (resultCode == 409) {
                    Toast.makeText(this, R.string.main_activity_user_needs_recover_password, Toast.LENGTH_SHORT).show();
                }
                else ErrorMessage.showErrorMessage(this, resultCode, getString(R.string.main_activity_user_invalid));
            }
        }
    }

    /**
     * The token arrives asynchronously and is sent to the server only when the task succeeds; a
     * failed task is ignored without any message.
     */
    private void registerFirebaseToken(User user) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            // Logs only that a token arrived, not its value.
                            Log.d("FCM_TOKEN", "Token received");
                            Utilities.sendRegistrationToServer(MainActivity.this, user, token);
                        }
                    }
                });
    }

    /**
     * On Huawei, Xiaomi and Asus devices this offers to open
     * the vendor's autostart or protected-apps screens. Other manufacturers get no dialog. The
     * manufacturer is lowercased, so its case does not matter.
     */
    private void offerAutostartSettings() {
        // This default description stays only for the first manufacturer case; the other two cases
        // overwrite it with the general text.
        String desc = getString(R.string.exception_huawei);
        List<Intent> intents = new ArrayList<>();
        switch (Build.MANUFACTURER.toLowerCase()){
            case "huawei":
                intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")));
                intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
                break;
            case "xiaomi":
                desc = getString(R.string.exception_general);
                intents.add(new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")));
                break;
            case "asus":
                desc = getString(R.string.exception_general);
                intents.add(new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")));
                intents.add(new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")));
                break;
        }

        // Manufacturers not matched by the switch leave the list empty, so no dialog appears.
        if(!intents.isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(R.string.notification_settings);
            alertDialog.setMessage(getString(R.string.main_activity_exception, desc));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok), (dialog, which) -> {
                // Each intent is resolved before starting so components absent on the device are
                // skipped; when both of a pair resolve, both are started and the second opens on
                // top of the first.
                for (Intent intent : intents) {
                    if (getPackageManager().resolveActivity(intent,
                            PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                    }
                }
            });
            alertDialog.setOnShowListener(dialogInterface -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary)));
            alertDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the credentials and sends the task to the background rather than finishing, so
        // this activity stays alive behind other apps.
        edt_username.requestFocus();
        edt_username.getText().clear();
        edt_password.getText().clear();
        moveTaskToBack(true);
    }

    private void trackingApp() {
        // Create a new Tracker instance.
        Tracker mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.tracking_id_analytics));
        // Sends one event flagged to begin a new analytics session before the tracker's settings
        // are applied.
        mTracker.send(new HitBuilders.EventBuilder().setNewSession().build());
        // Sessions end after 60 seconds without activity.
        mTracker.setSessionTimeout(60); //in seconds
        mTracker.enableExceptionReporting(true);
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
    }
}
