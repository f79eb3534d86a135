package alsalio.alsalio2.favorite;

import java.io.Serializable;

import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.sensor.Sensor;

/**
 * One dashboard widget: a parameter of a sensor. Both stay null until set.
 */
public class Favorite implements Serializable {

    /**
     * Serialized with the favorite, so Sensor and Parameter must be Serializable too.
     */
    private Sensor sensor = null;
    private Parameter parameter = null;

    public Sensor getSensor() {
        return sensor;
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

}
