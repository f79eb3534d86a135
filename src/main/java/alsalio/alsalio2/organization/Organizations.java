/*
 * Serializable holder of an organization list, created empty and handed out by reference, so
 * callers fill it in place.
 */
package alsalio.alsalio2.organization;

import java.io.Serializable;
import java.util.ArrayList;

public class Organizations implements Serializable {
    private ArrayList<Organization> organizationsList;

    public Organizations() {
        this.organizationsList = new ArrayList<>();
    }

    public ArrayList<Organization> getOrganizationsList() {
        return organizationsList;
    }
}
