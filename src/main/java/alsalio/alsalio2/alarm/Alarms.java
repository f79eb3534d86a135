/*
 * Holds a list of alarms with a page count and picks out the ones the user has checked, either as
 * ids or as a new Alarms object.
 */
package alsalio.alsalio2.alarm;

import java.io.Serializable;
import java.util.ArrayList;

public class Alarms  implements Serializable {
    private ArrayList<Alarm> alarms = new ArrayList<>();
    private int totalPages = 1;

    public Alarms() {
    }

    /**
     * Returns the live list, so callers fill it by adding to it directly.
     */
    public ArrayList<Alarm> getAlarms() {
        return alarms;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /*
     * Return list of all selected alarms
     */
    public ArrayList<Integer> getAlarmsChecked() {
        // Ids come out in list order; an empty or unchecked list gives an empty result.
        ArrayList<Integer> tempIds = new ArrayList<>();
        for (Alarm alarm : alarms) {
            if (alarm.isChecked()) {
                tempIds.add(alarm.getId());
            }
        }
        return tempIds;
    }

    /**
     * Function to return a new alarms object with only selected alarms
     */
    public Alarms getAlarmsSelected() {
        // The new object holds the same Alarm instances, not copies, and keeps the default page
        // count of 1.
        Alarms alarmsSelected = new Alarms();
        for (Alarm alarm : alarms) {
            if (alarm.isChecked()) {
                alarmsSelected.getAlarms().add(alarm);
            }
        }
        return alarmsSelected;
    }

    /**
     * The first match wins; null when no alarm has the id.
     */
    public Alarm getAlarmById(int id) {
        for (Alarm alarm : alarms) {
            if (alarm.getId() == id)
                return alarm;
        }
        return null;
    }
}
