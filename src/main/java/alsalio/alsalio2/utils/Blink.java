package alsalio.alsalio2.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import alsalio.alsalio2.R;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;

/**
 * Makes the views of a parameter under alarm blink.
 */
public class Blink {

    /**
     * Start the blinking of the selected icon.
     *
     * @param context   The activity which is called.
     * @param parameter The parameter which changes its color.
     * @param icon      The icon which blinks.
     * @param text      The text which blinks.
     */
    public static void isToBlink(Context context, Parameter parameter, ImageView icon, TextView text) {
        // Only linear parameters can be a warning; every other type blinks as critical.
        boolean isCritical = true;
        Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_critical);
        if (parameter.getParameterType().equals(ParameterType.linear)) {
            if (parameter.getColorAlarmStatus().equals(ContextCompat.getColor(context, R.color.colorWarning)) ||
                    parameter.getColorAlarmStatus().equals(ContextCompat.getColor(context, R.color.colorCritical))) {
                if (parameter.getColorAlarmStatus().equals(ContextCompat.getColor(context, R.color.colorWarning))) {
                    isCritical = false;
                    iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_warning);
                }
            }
        }
        if (icon != null) {
            if (parameter.getCurrentAlarmIcon() != null) {
                // An alarm icon name containing "down" turns the icon upside down.
                if (parameter.getCurrentAlarmIcon().contains("down")) {
                    icon.setRotation(180);
                }
            }
            icon.setImageDrawable(iconDrawable);
            blinkingView(icon, isCritical);
        }
        // The text always blinks, so it must not be null even when the icon is.
        blinkingView(text, isCritical);
    }

    /**
     * Start the blinking animation to the selected view.
     *
     * @param view The view which blinks.
     * @param isCritical If true the view blinks faster.
     */
    private static void blinkingView(View view, boolean isCritical) {
        // A critical alarm fades in 1 second and a warning in 3 seconds.
        int blinkDuration = isCritical ? 1000 : 3000;

        //Start the animation
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(blinkDuration);
        // Reverse mode fades back in, so the view pulses until its animation is cleared.
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }
}
