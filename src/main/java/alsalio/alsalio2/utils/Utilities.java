package alsalio.alsalio2.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import alsalio.alsalio2.R;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.user.User;

/**
 * Utility class use in multiples classes
 */

public class Utilities {
    // Update application language and the user's language setting
    public static void updateLanguage(Context mContext, String lang, User mUser) {

        // Default language
        String lang_name = mContext.getString(R.string.english);
        // Unknown languages fall back to English.
        String lang_code = "en";

        // Define language variables
        if (lang.equals(mContext.getString(R.string.portuguese))
                || lang.equals(mContext.getString(R.string.portuguese).toLowerCase())
                || lang.equals("pt")) {

            // This matches the localized name, its lowercase form, or the ISO code, so stored
            // names and codes both resolve.
            lang_name = mContext.getString(R.string.portuguese);
            lang_code = "pt";

        } else if (lang.equals(mContext.getString(R.string.spanish))
                || lang.equals(mContext.getString(R.string.spanish).toLowerCase())
                || lang.equals("es")) {

            lang_name = mContext.getString(R.string.spanish);
            lang_code = "es";
        }

        // Update application language
        Locale locale = new Locale(lang_code);
        // The process default locale is set as well, which affects default-locale date formatting
        // elsewhere.
        Locale.setDefault(locale);
        Resources resources = mContext.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        // updateConfiguration changes only this context's resources. Other contexts keep the old
        // locale until they are recreated.
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        //Update data on user
        mUser.getUserSettings().setLanguage(lang_name);
    }

    // Map an error handler label to the string resource shown on the parameter
    public static int manageErrorLabels(String label){
        // Throws on a null label, and unmatched labels map to the unknown label.
        switch (label){
            // Sensor hasn't values
            case "LABEL_ERROR_HANDLER_NO_DATA":

                // Set sensor with no data label
                return R.string.sensors_without_data;

            // Hardware problem labels
            case "LABEL_ERROR_HANDLER_HARDWARE_PROBLEM_SHORT_CIRCUIT":
            case "LABEL_ERROR_HANDLER_HARDWARE_PROBLEM_OPEN_CIRCUIT":

                // Return hardware error label to be used on the parameter label
                return R.string.label_hardware_problem;

            // Off range parameters labels
            case "LABEL_ERROR_HANDLER_OUT_OF_RANGE_MAXIMUM":
            case "LABEL_ERROR_HANDLER_OUT_OF_RANGE_MINIMUM":

                // Return out of range error label to be used on the parameter label
                return R.string.label_out_of_range;

            // Wrong value label
            case "LABEL_ERROR_HANDLER_WRONG_VALUE":

                // Return wrong value label to be used on the parameter label
                return R.string.label_wrong_value;

            default:
                return R.string.label_unknown;
        }
    }

    // Build the user from the stored account data and shared preferences
    public static User getUserData(Context mContext) {
        String id, apiKey, apiSecret, name, company;
        boolean isAuditActive;

        // User filled with the stored account data
        User loggedUser = new User();

        AccountManager mAccountManager = AccountManager.get(mContext);
        Account[] accounts = mAccountManager.getAccountsByType(mContext.getString(R.string.app_name));
        // Without an account, an empty User with no settings applied is returned.
        if (accounts.length > 0) {
            // Only the first account of the app's type is read.
            Account acc = accounts[0];
            id = mAccountManager.getUserData(acc, "accountId");
            apiKey = mAccountManager.getUserData(acc, "accountKey");
            apiSecret = mAccountManager.getUserData(acc, "accountSecret");
            name = mAccountManager.getUserData(acc, "userName");
            company = mAccountManager.getUserData(acc, "userCompany");
            // A missing flag parses as false.
            isAuditActive = Boolean.parseBoolean(mAccountManager.getUserData(acc, "isAuditEnable"));

            // Set user data
            loggedUser.setId(Integer.valueOf(id));
            loggedUser.setApiKey(apiKey);
            loggedUser.setApiSecret(apiSecret);
            loggedUser.setName(name);
            loggedUser.setCompany(company);
            loggedUser.setAuditActive(isAuditActive);

            // Read saved settings
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Try to get timeZone data
            String timeZone = settings.getString("TimeZone", null);

            // Try to get critical tone data
            boolean isCriticalNotificationToneEnable = settings.getBoolean("CriticalNotificationTone", false);

            // Try to get warning tone data
            boolean isWarningNotificationToneEnable = settings.getBoolean("WarningNotificationTone", false);

            // Try to get ringtone from settings
            String savedRingtone = settings.getString("Ringtone", null);

            // Try to get isLockActive data
            boolean isLockActive = settings.getBoolean("PreventBlocking", false);

            // Set user settings
            loggedUser.getUserSettings().setTimeZone(timeZone);
            loggedUser.getUserSettings().setCriticalToneEnable(isCriticalNotificationToneEnable);
            loggedUser.getUserSettings().setWarningToneEnable(isWarningNotificationToneEnable);
            loggedUser.getUserSettings().setRingtone(savedRingtone);
            loggedUser.getUserSettings().setLockActivated(isLockActive);
        }

        return loggedUser;
    }

    // Function responsible by send registration token (for push notification) the server
    public static void sendRegistrationToServer(Context mContext, User loggedUser, String tokenId) {
        // Object of serverConnection with methods to serverConnection with server
        ServerConnection serverConnection = new ServerConnection();

        // Sending registration token
        serverConnection.addTokenAndTopic(mContext, loggedUser, tokenId, tokenSaved -> {
            // The callback logs only the outcome, and a null token means the save failed.
            if (tokenSaved != null) {
                Log.i("Token_saved: ", String.valueOf(tokenSaved));
            } else {
                Log.i("Token_saved: ", "Error");
            }
        });
    }

    // Function to set blinking animation if alarm is of type critical or warning
    public static void isToBlink(Context mContext, Parameter theParameter, ImageView theParameterImageView, TextView theParameterTextView){
        // Drawable currently loaded into ImageView
        Drawable imageViewGUI = null;

        // Standard time value to animation
        boolean isCritical = true;

        // Image of actual parameter alarm is critical?
        imageViewGUI = ContextCompat.getDrawable(mContext, R.drawable.ic_critical);

        // Verify all possibilities and set the proper alarm blinking
        if(theParameter.getParameterType().equals(ParameterType.linear) && (theParameter.getColorAlarmStatus().equals(ContextCompat.getColor(mContext, R.color.colorWarning)) ||
                theParameter.getColorAlarmStatus().equals(ContextCompat.getColor(mContext, R.color.colorCritical)) )){

            // Warning linear alarms use the warning icon and the slow pulse. Every other case
            // shows the critical icon and the fast pulse.
            if (theParameter.getColorAlarmStatus().equals(ContextCompat.getColor(mContext, R.color.colorWarning))) {
                // Image of actual parameter alarm is warning
                imageViewGUI = ContextCompat.getDrawable(mContext, R.drawable.ic_warning);

                // A warning blinks slower
                isCritical = false;
            }
        }

        // Apply values to the GUI
        if(theParameterImageView != null) {
            // Verify if little icon of down parameter was set to upside down
            if(theParameter.getCurrentAlarmIcon() != null && theParameter.getCurrentAlarmIcon().contains("down")) {
                // The rotation is never reset, so a recycled view keeps 180 degrees when it is
                // reused for a non-down alarm.
                theParameterImageView.setRotation(180);
            }
            // Set image associated with axis
            theParameterImageView.setImageDrawable(imageViewGUI);

            // Apply animation params
            blinkingView(theParameterImageView, isCritical);
        }

        // Apply animation params
        blinkingView(theParameterTextView, isCritical);
    }

    // Function that starts an endless blinking animation on the given view
    private static void blinkingView(View theView, boolean isCritical) {
        // Animation duration
        int animationDuration;

        // Critical alarms fade every 1 second and warnings every 3 seconds, and in both cases the
        // fade reverses forever.
        if(isCritical)
            animationDuration = 1000;
        else animationDuration = 3000;

        // Define AlphaAnimation representing the blinking effect
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(animationDuration);

        // Set reverse as repeat mode
        animation.setRepeatMode(Animation.REVERSE);

        // Set infinity cycles to animation time
        animation.setRepeatCount(Animation.INFINITE);

        // Apply linear interpolation to the view animation
        animation.setInterpolator(new LinearInterpolator());

        // theView must not be null. Only the image view is null-checked by the caller.
        theView.startAnimation(animation);
    }
}
