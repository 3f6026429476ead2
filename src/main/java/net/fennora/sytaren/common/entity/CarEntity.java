/*
 * Tree node for the car picker: a brand's subs hold its series, and each series is itself a
 * CarEntity whose subs may be empty.
 */
package net.fennora.sytaren.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A car brand or series of the car picker: id, Chinese name and its sub series.
 */
public class CarEntity {
    private int id;
    private String cname;
    /**
     * Starts as an empty list, so getSubs returns null only after setSubs(null); getSubs hands out
     * the live list.
     */
    private List<CarEntity> subs = new ArrayList<>();

    public CarEntity() {
    }

    public CarEntity(int id, String cname) {
        this.id = id;
        this.cname = cname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public List<CarEntity> getSubs() {
        return subs;
    }

    public void setSubs(List<CarEntity> subs) {
        this.subs = subs;
    }

    @Override
    public String toString() {
        // Returns the name alone, so anything that shows the object through toString shows cname,
        // or null when it is unset.
        return cname;
    }
}
