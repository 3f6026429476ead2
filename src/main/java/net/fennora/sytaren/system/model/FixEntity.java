/*
 * A value object pairing a display title and a drawable resource id with a home type, whose
 * equality, hash code and string form depend on the home type alone.
 */
package net.fennora.sytaren.system.model;

import java.util.Objects;

import net.fennora.sytaren.common.home.IHomeType;

public class FixEntity {
    private IHomeType homeType;
    private String tittle;
    private int drawableRes;
    public FixEntity(String tittle,IHomeType homeType){
        this.tittle = tittle;
        this.homeType = homeType;
    }

    public String getTittle() {
        return tittle;
    }

    public int getDrawableRes() {
        return drawableRes;
    }

    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    /**
     * Two entities are equal only when they hold the same home type reference, so entities that
     * differ only in title or drawable are treated as duplicates in sets and lists.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null||(getClass() != obj.getClass())) return false;
        FixEntity that = (FixEntity) obj;

        return homeType == that.homeType;
    }

    @Override
    public String toString() {
        return "FixEntity{" +
                "homeType=" + homeType +
                '}';
    }

    /**
     * Hashes only the home type, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(homeType);
    }
}
