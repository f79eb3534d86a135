/*
 * Wraps a sensor's list of disabled periods and starts it empty.
 */
package alsalio.alsalio2.sensor;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivityDetailsList implements Serializable {

    private ArrayList<DisabledPeriodDetails> disabledPeriodDetailsList = new ArrayList<>();

    public ArrayList<DisabledPeriodDetails> getDisabledPeriodDetailsList() {
        return disabledPeriodDetailsList;
    }

    public void setDisabledPeriodDetailsList(ArrayList<DisabledPeriodDetails> disabledPeriodDetailsList) {
        this.disabledPeriodDetailsList = disabledPeriodDetailsList;
    }

    /**
     * Package-private, so only code in the sensor package, such as Sensor, creates instances.
     */
    ActivityDetailsList() {
    }
}
