/*
 * Immutable parameters of a place search around a centre point, set once by the constructor.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * A place search around a place (centerPoi in centerCity) within radius metres.
 */
public class ITmpDataNearbyPoiSearchParam {
    private final String keywords;
    private final String keywordsType;
    private final String centerCity;
    private final String centerPoi;
    /**
     * Stored unchecked, so a radius of 0 or a negative radius passes through as given.
     */
    private final int radius;

    /**
     * The argument order is keywords, keyword type, centre city, then centre place; all four are
     * strings and easy to swap.
     */
    public ITmpDataNearbyPoiSearchParam(String keywords, String keywordsType, String centerCity, String centerPoi, int radius) {
        this.keywords = keywords;
        this.keywordsType = keywordsType;
        this.centerCity = centerCity;
        this.centerPoi = centerPoi;
        this.radius = radius;
    }

    public String getKeywords() { return keywords; }
    public String getKeywordsType() { return keywordsType; }
    public String getCenterCity() { return centerCity; }
    public String getCenterPoi() { return centerPoi; }
    public int getRadius() { return radius; }
}
