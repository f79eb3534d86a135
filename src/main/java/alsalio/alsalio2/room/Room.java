package alsalio.alsalio2.room;

import java.io.Serializable;

import alsalio.alsalio2.sensor.Sensors;

/**
 * One room of a service, with the name of that service. Its sensors start as an empty container,
 * not null.
 */
public class Room implements Serializable {

    private Integer id = null;
    private String name = null;
    /**
     * Kept on the room itself, so a room shown on its own still names its service.
     */
    private String serviceName = null;
    /**
     * Unlike Organization and Service, this container can be replaced through setSensors, and a
     * null there replaces the empty default.
     */
    private Sensors sensors = new Sensors();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Sensors getSensors() {
        return sensors;
    }

    public void setSensors(Sensors sensors) {
        this.sensors = sensors;
    }

}
