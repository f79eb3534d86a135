package alsalio.alsalio2.user;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable wrapper around a list of User.
 */
public class Users implements Serializable {

    /**
     * Starts empty rather than null, so callers can add to it straight away.
     */
    private ArrayList<User> usersList = new ArrayList<>();

    /**
     * Returns the live list, so anything added through it belongs to this object.
     */
    public ArrayList<User> getUsersList() {
        return usersList;
    }

}
