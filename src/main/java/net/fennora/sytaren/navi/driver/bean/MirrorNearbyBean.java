package net.fennora.sytaren.navi.driver.bean;

/**
 * One nearby-search category of the car screen: the keyword, its icon and the search radius.
 */
public class MirrorNearbyBean {
    /**
     * Values are fixed at construction; the radius is in meters, so 5000 means 5 km.
     */
    private final String name;
    private final int iconRes;
    private final int radiusInMeters;

    public MirrorNearbyBean(String name, int iconRes, int radiusInMeters) {
        this.name = name;
        this.iconRes = iconRes;
        this.radiusInMeters = radiusInMeters;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getRadiusInMeters() {
        return radiusInMeters;
    }
}
