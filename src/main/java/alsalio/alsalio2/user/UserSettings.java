/*
 * Stores a user's preferences: language, time zone, ringtone, alert tone switches and lock state.
 */
package alsalio.alsalio2.user;

import java.io.Serializable;
import java.util.Locale;

public class UserSettings implements Serializable {

    /**
     * Defaults to the display name of the JVM default locale's language, such as "English" for
     * en_US, not a code like "en".
     */
    private String language = Locale.getDefault().getDisplayLanguage();
    private String timeZone = null;
    private String ringtone = null;
    /**
     * Boolean wrappers allow null as a third state meaning not set, distinct from true and false.
     */
    private Boolean criticalToneEnable = null;
    private Boolean warningToneEnable = null;
    private Boolean lockActivated = null;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * Returns a Boolean that may be null, and unboxing it directly in a condition then throws
     * NullPointerException.
     */
    public Boolean isCriticalToneEnable() {
        return criticalToneEnable;
    }

    public void setCriticalToneEnable(Boolean criticalToneEnable) {
        this.criticalToneEnable = criticalToneEnable;
    }

    public Boolean isWarningToneEnable() {
        return warningToneEnable;
    }

    public void setWarningToneEnable(Boolean warningToneEnable) {
        this.warningToneEnable = warningToneEnable;
    }

    public Boolean isLockActivated() {
        return lockActivated;
    }

    public void setLockActivated(Boolean lockActivated) {
        this.lockActivated = lockActivated;
    }

}
