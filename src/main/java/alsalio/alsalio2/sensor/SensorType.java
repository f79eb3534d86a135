/*
 * Kinds of sensor; Sensor defaults to STATIC.
 */
package alsalio.alsalio2.sensor;

public enum SensorType {
    STATIC,
    TRANSPORT
}
