package net.fennora.sytaren.navi.presenter.bean;

/**
 * A service area or toll gate ahead (type 0 service area, 1 toll gate) and its distance in metres.
 */
public class ServiceAreaInfo {
    private final String name;
    private final int type;
    private final int remainDist;

    /**
     * Values are kept as given, the distance in metres as the engine reports it.
     */
    public ServiceAreaInfo(String name, int type, int remainDist) {
        this.name = name;
        this.type = type;
        this.remainDist = remainDist;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getRemainDist() {
        return remainDist;
    }
}
