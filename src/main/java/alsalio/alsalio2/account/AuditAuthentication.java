package alsalio.alsalio2.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.utils.CallBack;
import alsalio.alsalio2.utils.ServerConnection;

/**
 * Asks the logged-in user for the password again before an action that changes records, while
 * audit mode is active.
 */
public class AuditAuthentication {

    /**
     * Hands callBack whether the user confirmed the password: the password typed is checked with
     * the server's login for the stored account's username. Cancelling answers false. callBack is
     * answered once, on the UI thread, never with null.
     */
    public static void confirmPassword(Activity activity, CallBack<Boolean> callBack) {
        // The account type is the app name, the same type storeAccount writes.
        Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.app_name));
        // Without a stored account there is no username to check, so the answer is false and no
        // dialog opens.
        if (accounts.length == 0) {
            callBack.getResult(false);
            return;
        }
        // storeAccount keeps one account per username; with several, the first one returned is
        // used.
        String username = accounts[0].name;

        EditText edt_password = new EditText(activity);
        edt_password.setHint(R.string.hint_password);
        edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.insert_password));
        // The field is indented as the message is (24dp).
        int spacing = (int) (24 * activity.getResources().getDisplayMetrics().density);
        alertDialog.setView(edt_password, spacing, 0, spacing, 0);
        // The OK and Cancel buttons dismiss the dialog without cancelling it, so each path
        // answers once.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.alert_dialog_ok),
                (dialog, which) -> new ServerConnection().login(activity, username, edt_password.getText().toString(),
                        result -> callBack.getResult(result != null && result.size() > 0
                                && result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK)));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.alert_dialog_cancel),
                (dialog, which) -> callBack.getResult(false));
        // Back or a touch outside cancels the dialog; that path also answers false.
        alertDialog.setOnCancelListener(dialog -> callBack.getResult(false));
        // Colors are set on show, because getButton returns null before the dialog is shown.
        alertDialog.setOnShowListener(dialogInterface -> {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        });
        alertDialog.show();
    }
}
