/*
 * Holds one page of rooms and the total number of pages in the listing.
 */
package alsalio.alsalio2.room;

import java.io.Serializable;
import java.util.ArrayList;

public class Rooms implements Serializable {

    private ArrayList<Room> roomsList = new ArrayList<>();

    /**
     * Starts at 1, so an empty result still counts one page.
     */
    private int totalPages = 1;

    public ArrayList<Room> getRoomsList() {
        return roomsList;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

}
