/*
 * Carries one alarm configuration for a parameter: warning and critical thresholds kept as text
 * with separate enable flags, email and SMS switches, two status texts with their colors, counter
 * settings, a comment, the users to notify and four three-slot string arrays. It has no logic. The
 * constructor sets every default, and state changes through the setters or through the array and
 * Users objects the getters return.
 */
package alsalio.alsalio2.parameter;

import java.io.Serializable;

import alsalio.alsalio2.user.Users;

/**
 * Java serialization also writes usersToBeNotified, so Users must itself be Serializable, or
 * writing this object throws NotSerializableException.
 */
public class ConfigParameterAlarm implements Serializable {
    /**
     * Thresholds are stored as text and are null until set. Nothing here parses or checks them, so
     * non-numeric text is kept as is.
     */
    private String maxWarning;
    private String minWarning;
    /**
     * Four independent switches, one per channel and level, and all start false.
     */
    private boolean emailWarningNotification;
    private boolean emailCriticalNotification;
    private boolean smsWarningNotification;
    private boolean smsCriticalNotification;
    /**
     * These enable flags are separate from the threshold texts. A threshold can hold a value while
     * its flag stays false, and the reverse.
     */
    private boolean isWarningMaxEnable;
    private boolean isWarningMinEnable;
    private boolean isCriticalMaxEnable;
    private boolean isCriticalMinEnable;
    private boolean isRecursive;
    private String statusZero;
    private String statusOne;
    /**
     * These colors are kept as text with no format check, unlike the Integer color fields of
     * Parameter.
     */
    private String colorStatusZero;
    private String colorStatusOne;
    /**
     * Nullable and unbounded: nothing here limits it to 0 or 1.
     */
    private Integer currentBinaryStatus;
    private boolean counterEnable;
    /**
     * A nullable Float, so unboxing it into a float throws NullPointerException until it is set.
     */
    private Float currentCounterValue;
    private String counterDescriptionSelected;
    /**
     * The period type is free text. The period and the hour, week day and month day below are
     * nullable Integers with no range checks.
     */
    private String counterPeriodType;
    private Integer counterPeriod;
    private Integer counterHour;
    private Integer counterWeekDay;
    private Integer counterMonthDay;
    private String comment;
    /**
     * Created in the constructor and never replaced, since there is no setter. Callers change it
     * through the object that getUsersToBeNotified returns.
     */
    private Users usersToBeNotified;
    /**
     * Each of the four arrays starts with three null slots. The setters store whatever array they
     * get, of any length or null, so readers must not assume three slots.
     */
    private String[] resolutionTime;
    private String maxCritical;
    private String minCritical;
    private String[] alarmForMoreThan;
    private String[] notSolvedIn;
    private String[] notValidatedIn;


    public ConfigParameterAlarm() {
        this.maxWarning = null;
        this.minWarning = null;
        this.emailWarningNotification = false;
        this.emailCriticalNotification = false;
        this.smsWarningNotification = false;
        this.smsCriticalNotification = false;
        this.isWarningMaxEnable = false;
        this.isWarningMinEnable = false;
        this.isCriticalMaxEnable = false;
        this.isCriticalMinEnable = false;
        this.isRecursive = false;
        this.statusZero = null;
        this.statusOne = null;
        this.colorStatusZero = null;
        this.colorStatusOne = null;
        this.currentBinaryStatus = null;
        this.counterEnable = false;
        this.currentCounterValue = null;
        this.counterDescriptionSelected = null;
        this.counterPeriodType = null;
        this.counterPeriod = null;
        this.counterHour = null;
        this.counterWeekDay = null;
        this.counterMonthDay = null;
        this.comment = null;
        this.usersToBeNotified = new Users();
        this.resolutionTime = new String[3];
        this.maxCritical = null;
        this.minCritical = null;
        this.alarmForMoreThan = new String[3];
        this.notSolvedIn = new String[3];
        this.notValidatedIn = new String[3];
    }


    public String getMaxWarning() {
        return this.maxWarning;
    }

    public void setMaxWarning(String maxWarning) {
        this.maxWarning = maxWarning;
    }

    public String getMinWarning() {
        return this.minWarning;
    }

    public void setMinWarning(String minWarning) {
        this.minWarning = minWarning;
    }

    public boolean isEmailWarningNotification() {
        return this.emailWarningNotification;
    }

    public void setEmailWarningNotification(boolean emailWarningNotification) {
        this.emailWarningNotification = emailWarningNotification;
    }

    public boolean isEmailCriticalNotification() {
        return this.emailCriticalNotification;
    }

    public void setEmailCriticalNotification(boolean emailCriticalNotification) {
        this.emailCriticalNotification = emailCriticalNotification;
    }

    public boolean isSmsWarningNotification() {
        return this.smsWarningNotification;
    }

    public void setSmsWarningNotification(boolean smsWarningNotification) {
        this.smsWarningNotification = smsWarningNotification;
    }

    public boolean isSmsCriticalNotification() {
        return this.smsCriticalNotification;
    }

    public void setSmsCriticalNotification(boolean smsCriticalNotification) {
        this.smsCriticalNotification = smsCriticalNotification;
    }

    public boolean isWarningMaxEnable() {
        return this.isWarningMaxEnable;
    }

    public void setWarningMaxEnable(boolean warningMaxEnable) {
        this.isWarningMaxEnable = warningMaxEnable;
    }

    public boolean isWarningMinEnable() {
        return this.isWarningMinEnable;
    }

    public void setWarningMinEnable(boolean warningMinEnable) {
        this.isWarningMinEnable = warningMinEnable;
    }

    public boolean isCriticalMaxEnable() {
        return this.isCriticalMaxEnable;
    }

    public void setCriticalMaxEnable(boolean criticalMaxEnable) {
        this.isCriticalMaxEnable = criticalMaxEnable;
    }

    public boolean isCriticalMinEnable() {
        return this.isCriticalMinEnable;
    }

    public void setCriticalMinEnable(boolean criticalMinEnable) {
        this.isCriticalMinEnable = criticalMinEnable;
    }

    public boolean isRecursive() {
        return isRecursive;
    }

    public void setRecursive(boolean recursive) {
        isRecursive = recursive;
    }

    public String getStatusZero() {
        return this.statusZero;
    }

    public void setStatusZero(String statusZero) {
        this.statusZero = statusZero;
    }

    public String getStatusOne() {
        return this.statusOne;
    }

    public void setStatusOne(String statusOne) {
        this.statusOne = statusOne;
    }

    public String getColorStatusZero() {
        return this.colorStatusZero;
    }

    public void setColorStatusZero(String colorStatusZero) {
        this.colorStatusZero = colorStatusZero;
    }

    public String getColorStatusOne() {
        return this.colorStatusOne;
    }

    public void setColorStatusOne(String colorStatusOne) {
        this.colorStatusOne = colorStatusOne;
    }

    public Integer getCurrentBinaryStatus() {
        return currentBinaryStatus;
    }

    public void setCurrentBinaryStatus(Integer currentBinaryStatus) {
        this.currentBinaryStatus = currentBinaryStatus;
    }

    public boolean isCounterEnable() {
        return this.counterEnable;
    }

    public void setCounterEnable(boolean counterEnable) {
        this.counterEnable = counterEnable;
    }

    public Float getCurrentCounterValue() {
        return this.currentCounterValue;
    }

    public void setCurrentCounterValue(Float currentCounterValue) {
        this.currentCounterValue = currentCounterValue;
    }

    public String getCounterDescriptionSelected() {
        return counterDescriptionSelected;
    }

    public void setCounterDescriptionSelected(String counterDescriptionSelected) {
        this.counterDescriptionSelected = counterDescriptionSelected;
    }

    public String getCounterPeriodType() {
        return this.counterPeriodType;
    }

    public void setCounterPeriodType(String counterPeriodType) {
        this.counterPeriodType = counterPeriodType;
    }

    public Integer getCounterPeriod() {
        return this.counterPeriod;
    }

    public void setCounterPeriod(Integer counterPeriod) {
        this.counterPeriod = counterPeriod;
    }

    public Integer getCounterHour() {
        return this.counterHour;
    }

    public void setCounterHour(Integer counterHour) {
        this.counterHour = counterHour;
    }

    public Integer getCounterWeekDay() {
        return this.counterWeekDay;
    }

    public void setCounterWeekDay(Integer counterWeekDay) {
        this.counterWeekDay = counterWeekDay;
    }

    /**
     * No check keeps this within a month's days; any Integer, including a negative one, is stored.
     */
    public Integer getCounterMonthDay() {
        return this.counterMonthDay;
    }

    public void setCounterMonthDay(Integer counterMonthDay) {
        this.counterMonthDay = counterMonthDay;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Users getUsersToBeNotified() {
        return this.usersToBeNotified;
    }

    /**
     * Returns the stored array itself, so writing into a slot changes this configuration.
     */
    public String[] getResolutionTime() {
        return this.resolutionTime;
    }

    /**
     * Stores the caller's array by reference, so later edits to it show up here.
     */
    public void setResolutionTime(String[] resolutionTime) {
        this.resolutionTime = resolutionTime;
    }

    public String getMaxCritical() {
        return this.maxCritical;
    }

    public void setMaxCritical(String maxCritical) {
        this.maxCritical = maxCritical;
    }

    public String getMinCritical() {
        return this.minCritical;
    }

    public void setMinCritical(String minCritical) {
        this.minCritical = minCritical;
    }

    /**
     * Shares its array the same way getResolutionTime does.
     */
    public String[] getAlarmForMoreThan() {
        return this.alarmForMoreThan;
    }

    public void setAlarmForMoreThan(String[] alarmForMoreThan) {
        this.alarmForMoreThan = alarmForMoreThan;
    }

    public String[] getNotSolvedIn() {
        return this.notSolvedIn;
    }

    public void setNotSolvedIn(String[] notSolvedIn) {
        this.notSolvedIn = notSolvedIn;
    }

    public String[] getNotValidatedIn() {
        return this.notValidatedIn;
    }

    public void setNotValidatedIn(String[] notValidatedIn) {
        this.notValidatedIn = notValidatedIn;
    }
}
