/*
 * Shows a short toast for a failed request, swapping the default text for a few status codes; for
 * 451, 423 and 401 it first calls closeApp, which stops the auto-update service, clears
 * notifications, removes the app's accounts and reopens MainActivity.
 */
package alsalio.alsalio2.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import alsalio.alsalio2.MainActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.autoUpdate.AutoUpdateService;

public class ErrorMessage {
    // Show a message for the given status code, logging the user out where needed
    public static void showErrorMessage(Context mContext, Integer statusCode, String defaultMessage) {

        // A null status code, or any code not listed, leaves defaultMessage as given.
        if (statusCode != null) {
            switch (statusCode) {
                case 451:
                    defaultMessage = mContext.getString(R.string.main_activity_user_locked);
                    closeApp(mContext);
                    break;
                case 423:
                    defaultMessage = mContext.getString(R.string.main_activity_user_needs_change_password);
                    closeApp(mContext);
                    break;
                case 401:
                    defaultMessage = mContext.getString(R.string.main_activity_user_invalid);
                    closeApp(mContext);
                    break;
                // 208 only changes the text and keeps the user signed in.
                case 208:
                    defaultMessage = mContext.getString(R.string.error_widget_already_exist);
                    break;
            }
        }

        Toast.makeText(mContext, defaultMessage, Toast.LENGTH_SHORT).show();
    }

    public static void closeApp(Context mContext) {
        mContext.stopService(new Intent(mContext, AutoUpdateService.class));

        // Clear notifications
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();

        AccountManager mAccountManager = AccountManager.get(mContext);
        // Accounts are found by type, using the app name string as that type.
        Account[] accounts = mAccountManager.getAccountsByType(mContext.getString(R.string.app_name));
        // MainActivity starts only if an account existed; with none, closing stops at clearing
        // notifications.
        if (accounts.length > 0) {
            for (Account acc : accounts) {
                // Null callback and handler mean this returns without waiting for removal to
                // finish.
                mAccountManager.removeAccount(acc, null, null);
            }

            Intent intent = new Intent(mContext, MainActivity.class);
            // NEW_TASK lets the start work when mContext is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }
}
