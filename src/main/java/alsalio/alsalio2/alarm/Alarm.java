/*
 * Carries one alarm's data between server replies, lists and notifications; being Serializable, it
 * travels in intent extras, as DashboardActivity reads it from "alarmByNotification". Every member
 * is a plain getter or setter with no checks, so any value, null included, is stored as given.
 */
package alsalio.alsalio2.alarm;

import java.io.Serializable;

import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.user.User;

/**
 * One alarm raised on a sensor parameter. Dates are kept as plain "yyyy-MM-dd HH:mm:ss" strings.
 * Everything stays null until set, except the id (0), the unchecked selection state and the
 * resolution time.
 */
public class Alarm implements Serializable {

    /**
     * Primitive, so it reads 0 before it is set, unlike the boxed sensorId, which reads null.
     */
    private int id = 0;
    private String value = null;
    /**
     * Held as text only; no date parsing happens in this class.
     */
    private String occurrenceDate = null;
    private String lastActionDate = null;
    /**
     * Null until set, so a reader must check it before using the state.
     */
    private AlarmState status = null;
    /**
     * Holds a resolved color (ARGB), not a color resource id.
     */
    private Integer alarmColor = null;
    /**
     * Serialized with the alarm, so a non-null parameter must be of a Serializable type.
     */
    private Parameter parameter = null;
    private Integer sensorId = null;
    private String sensorName = null;
    private String roomName = null;
    private String serviceName = null;
    private String organizationName = null;
    /**
     * Kept as the text given, with no unit or parsing applied here.
     */
    private String sensorPollingTime = null;
    /**
     * The user who acted on the alarm; null when nobody has.
     */
    private User user = null;
    private String comment = null;
    /**
     * Always {days, hours, minutes}; starts with three null slots.
     */
    private String[] resolutionTime = new String[3];
    /**
     * Boxed, so null means no id was set; DashboardActivity cancels the notification from its own
     * intent extra, not from this field.
     */
    private Integer notificationId = null;
    /**
     * DashboardActivity matches it against the notification_type_multiple_validation string to
     * open the alarms list; a null type just fails that match, as equals is called on the string.
     */
    private String alarmType = null;
    /**
     * Selection state in the alarms list.
     */
    private boolean checked = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOccurrenceDate() {
        return occurrenceDate;
    }

    public void setOccurrenceDate(String occurrenceDate) {
        this.occurrenceDate = occurrenceDate;
    }

    public String getLastActionDate() {
        return lastActionDate;
    }

    public void setLastActionDate(String lastActionDate) {
        this.lastActionDate = lastActionDate;
    }

    public AlarmState getStatus() {
        return status;
    }

    public void setStatus(AlarmState status) {
        this.status = status;
    }

    public Integer getAlarmColor() {
        return alarmColor;
    }

    public void setAlarmColor(Integer alarmColor) {
        this.alarmColor = alarmColor;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public Integer getSensorId() {
        return sensorId;
    }

    public void setSensorId(Integer sensorId) {
        this.sensorId = sensorId;
    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getSensorPollingTime() {
        return sensorPollingTime;
    }

    public void setSensorPollingTime(String sensorPollingTime) {
        this.sensorPollingTime = sensorPollingTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Returns the array itself, so writing one of its slots changes this alarm.
     */
    public String[] getResolutionTime() {
        return resolutionTime;
    }

    /**
     * Stores the given array as it is, with no copy and no length check.
     */
    public void setResolutionTime(String[] resolutionTime) {
        this.resolutionTime = resolutionTime;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Integer notificationId) {
        this.notificationId = notificationId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * The flag is not transient, so it is serialized along with the alarm's data.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
