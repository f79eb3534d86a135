package alsalio.alsalio2.account;

import android.app.Activity;

import alsalio.alsalio2.utils.CallBack;

/**
 * Asks the logged-in user for the password again before an action that changes records, while
 * audit mode is active.
 */
public class AuditAuthentication {

    /**
     * Hands callBack whether the user confirmed the password.
     */
    public static void confirmPassword(Activity activity, CallBack<Boolean> callBack) {
        // Filled by its own issue: the password prompt and check.
    }
}
