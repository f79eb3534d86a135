package alsalio.alsalio2.organization;

import java.io.Serializable;

import alsalio.alsalio2.service.Services;

/**
 * One organization of the search tree. Its services start as an empty container, not null.
 */
public class Organization implements Serializable {

    private Integer id = null;
    private String name = null;
    /**
     * There is no setter, so this container stays the same one for the organization's life.
     */
    private Services services = new Services();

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

    /**
     * Returns the live container, so services added through it belong to this organization.
     */
    public Services getServices() {
        return services;
    }

}
