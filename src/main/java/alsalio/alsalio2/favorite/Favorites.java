/*
 * Holds a list of Favorite items and a total page count; the list starts empty and the getter
 * returns the list object itself, while the page count starts at 1.
 */
package alsalio.alsalio2.favorite;

import java.io.Serializable;
import java.util.ArrayList;

public class Favorites implements Serializable {

    private ArrayList<Favorite> favorites;
    private int totalPages;

    public Favorites() {
        favorites = new ArrayList<>();
        totalPages = 1;
    }

    public ArrayList<Favorite> getFavorites() {
        return favorites;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }
}
