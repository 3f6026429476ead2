/*
 * Holds an icon resource id, a name and a radius in meters for one nearby entry. Equality and
 * hashing use the name alone, so entries that share a name but differ in icon or radius count as
 * equal in sets and maps.
 */
package net.fennora.sytaren.navi.driver.bean;

public class NearbyBean {
    private int iconResId;
    private String name;
    private int radiusInMeters;

    public NearbyBean(int iconResId, String name, int radiusInMeters, int extra) {
        this.iconResId = iconResId;
        this.name = name;
        this.radiusInMeters = radiusInMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this ==o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        NearbyBean nearbyBean = (NearbyBean)o;
        // Two entries whose names are both null are equal, which matches hashCode returning 0 for
        // a null name.
        return name != null ? name.equals(nearbyBean.name) : nearbyBean.name == null;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public int getRadiusInMeters() {
        return radiusInMeters;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
