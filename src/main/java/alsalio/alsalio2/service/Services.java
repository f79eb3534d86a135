/*
 * Holds a list of services, which starts empty and is changed through its getter.
 */
package alsalio.alsalio2.service;

import java.io.Serializable;
import java.util.ArrayList;

public class Services implements Serializable {

    private ArrayList<Service> servicesList = new ArrayList<>();

    public ArrayList<Service> getServicesList() {
        return servicesList;
    }

}
