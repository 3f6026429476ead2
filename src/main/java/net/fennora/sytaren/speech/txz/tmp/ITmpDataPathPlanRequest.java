package net.fennora.sytaren.speech.txz.tmp;

/**
 * A route to plan: type "poi", "home" or "company", the place, and the planning method.
 */
public class ITmpDataPathPlanRequest {
    private final String type;
    private final ITmpDataPoi poi;
    /**
     * Integer, so a request may carry no method at all (null).
     */
    private final Integer method;

    public ITmpDataPathPlanRequest(String type, ITmpDataPoi poi, Integer method) {
        this.type = type;
        this.poi = poi;
        this.method = method;
    }

    public String getType() { return type; }
    public ITmpDataPoi getPoi() { return poi; }
    public Integer getMethod() { return method; }
}
