/*
 * Immutable parameters of a place search within one city: the keywords, their type and a plan
 * type, all set by the constructor.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * A place search in a city.
 */
public class ITmpDataCityPoiSearchParam {
    private final String city;
    private final String keywords;
    private final String keywordsType;
    /**
     * planType is stored as given; its values are not checked here.
     */
    private final int planType;

    public ITmpDataCityPoiSearchParam(String city, String keywords, String keywordsType, int planType) {
        this.city = city;
        this.keywords = keywords;
        this.keywordsType = keywordsType;
        this.planType = planType;
    }

    public String getCity() { return city; }
    public String getKeywords() { return keywords; }
    public String getKeywordsType() { return keywordsType; }
    public int getPlanType() { return planType; }
}
