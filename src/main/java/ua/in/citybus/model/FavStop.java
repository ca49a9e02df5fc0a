/*
 * A plain ObjectBox entity: the store uses the no-argument constructor, and a new favourite uses
 * the two-argument one, whose id stays 0 until the store assigns it on put.
 */
package ua.in.citybus.model;

import io.objectbox.annotation.Entity;

/**
 * A stop saved as favourite. stopId is the stored Stop's id, and id is assigned by the store.
 */
@Entity
public class FavStop {

    private long id;

    private String name;

    private long stopId;

    private int order = 0;

    public FavStop() {

    }

    public FavStop(String name, long stopId) {
        this.name = name;
        this.stopId = stopId;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getOrder() {
        return this.order;
    }

    public long getStopId() {
        return this.stopId;
    }

    public void setId(long id) {
        this.id = id;
    }

}
