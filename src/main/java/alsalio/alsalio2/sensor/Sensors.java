/*
 * Holds one page of sensors and the total number of pages in the listing.
 */
package alsalio.alsalio2.sensor;

import java.io.Serializable;
import java.util.ArrayList;

public class Sensors implements Serializable {

    private ArrayList<Sensor> sensors = new ArrayList<>();

    /**
     * Starts at 1, so an empty result still counts one page.
     */
    private int totalPages = 1;

    public ArrayList<Sensor> getSensors() {
        return sensors;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
