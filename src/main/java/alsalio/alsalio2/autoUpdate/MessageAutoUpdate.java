/*
 * Carries one realtime update for a sensor parameter, either a new value with its date, color and
 * alarm flag, or an error event with its message.
 */
package alsalio.alsalio2.autoUpdate;

import alsalio.alsalio2.parameter.ErrorEventDetails;

public class MessageAutoUpdate {
    /**
     * Boxed Integers, though both constructors take int, so they are never null once an object is
     * built.
     */
    private Integer sensorId;
    private Integer parameterId;
    private String lastValue;
    private String lastDate;
    private Integer color;
    private boolean underAlarm;
    private String lastErrorEventMessage;
    private ErrorEventDetails errorEvent;

    public Integer getSensorId() {
        return sensorId;
    }

    public Integer getParameterId() {
        return parameterId;
    }

    public String getLastValue() {
        return lastValue;
    }

    public String getLastDate() {
        return lastDate;
    }

    public Integer getColor() {
        return color;
    }

    public boolean isUnderAlarm() {
        return underAlarm;
    }

    public String getLastErrorEventMessage() {
        return lastErrorEventMessage;
    }

    public ErrorEventDetails getErrorEvent() {
        return errorEvent;
    }

    /**
     * Value update: the error message and error details stay null.
     */
    MessageAutoUpdate(int sensorId, int parameterId, String lastValue, String lastDate, Integer color, boolean underAlarm){
        this.sensorId = sensorId;
        this.parameterId = parameterId;
        this.lastValue = lastValue;
        this.lastDate = lastDate;
        this.color = color;
        this.underAlarm = underAlarm;
    }

    /**
     * Error update: value, date and color stay null and underAlarm stays false.
     */
    MessageAutoUpdate(int sensorId, int parameterId, String lastErrorEventMessage, ErrorEventDetails lastErrorEvent){
        this.sensorId = sensorId;
        this.parameterId = parameterId;
        this.lastErrorEventMessage = lastErrorEventMessage;
        this.errorEvent = lastErrorEvent;
    }
}
