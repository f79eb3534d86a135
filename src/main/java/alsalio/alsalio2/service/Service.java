package alsalio.alsalio2.service;

import java.io.Serializable;

import alsalio.alsalio2.room.Rooms;

/**
 * One service of an organization. Its rooms start as an empty container, not null.
 */
public class Service implements Serializable {

    private Integer id = null;
    private String name = null;
    /**
     * There is no setter, so this container stays the same one for the service's life.
     */
    private Rooms rooms = new Rooms();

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
     * Returns the live container, so rooms added through it belong to this service.
     */
    public Rooms getRooms() {
        return rooms;
    }

}
