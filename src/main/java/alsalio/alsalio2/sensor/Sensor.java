/*
 * Describes a single sensor: its descriptions, serial number, polling settings, parameters,
 * enabled flag, type, virtual flag and the history of periods it was disabled. It only holds data,
 * and every collaborator object starts out created, so a new sensor can be filled in through its
 * getters without first setting parts.
 */
package alsalio.alsalio2.sensor;

import java.io.Serializable;

import alsalio.alsalio2.parameter.Parameters;

public class Sensor implements Serializable {

    /**
     * Null until an id is assigned.
     */
    private Integer id = null;
    private String shortDescription = null;
    private String fullDescription = null;
    private String organizationDescription = null;
    private String serviceDescription = null;
    private String roomDescription = null;
    private String serialNumber = null;
    /**
     * Polling time and minutes without data are stored as strings, not numbers.
     */
    private String pollingTime = null;
    /**
     * Created empty here, so getParameters() returns non-null unless setParameters(null) is
     * called.
     */
    private Parameters parameters = new Parameters();
    private String minutesWithoutData = null;
    /**
     * New sensors start enabled.
     */
    private boolean enable = true;
    /**
     * Defaults to STATIC when no type is set.
     */
    private SensorType sensorType = SensorType.STATIC;
    /**
     * Created through the package-private ActivityDetailsList constructor, which only code in this
     * package can call.
     */
    private ActivityDetailsList activityDetailsList = new ActivityDetailsList();
    private boolean virtual = false;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getOrganizationDescription() {
        return organizationDescription;
    }

    public void setOrganizationDescription(String organizationDescription) {
        this.organizationDescription = organizationDescription;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    public void setRoomDescription(String roomDescription) {
        this.roomDescription = roomDescription;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(String pollingTime) {
        this.pollingTime = pollingTime;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public String getMinutesWithoutData() {
        return minutesWithoutData;
    }

    public void setMinutesWithoutData(String minutesWithoutData) {
        this.minutesWithoutData = minutesWithoutData;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public void setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public ActivityDetailsList getActivityDetailsList() {
        return activityDetailsList;
    }

    public void setActivityDetailsList(ActivityDetailsList activityDetailsList) {
        this.activityDetailsList = activityDetailsList;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * Returns the full description, so lists that show a sensor through toString display that
     * text, or null when it is unset.
     */
    @Override
    public String toString() {
        return this.fullDescription;
    }

}
