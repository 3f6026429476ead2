/*
 * Mutable holder of the phone's position and postal address, filled field by field through
 * setters. Nothing is validated, and unset fields stay null or 0.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * Where the phone is: position and address.
 */
public class ITmpDataGeoInfo {
    /**
     * Coordinates live in ITmpDataLocation; the strings below describe the address.
     */
    private ITmpDataLocation location;
    private String province;
    private String city;
    private String country;
    private String street;
    /**
     * The snake-case field names carry into the accessors, such as getStreet_num and
     * setAddress_detail.
     */
    private String street_num;
    private String address_detail;
    /**
     * The codes are plain ints that stay 0 when never set, so a 0 cannot be told apart from a
     * missing code.
     */
    private int ad_code;
    private int city_code;

    public ITmpDataLocation getLocation() { return location; }
    public void setLocation(ITmpDataLocation location) { this.location = location; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getStreet_num() { return street_num; }
    public void setStreet_num(String street_num) { this.street_num = street_num; }
    public String getAddress_detail() { return address_detail; }
    public void setAddress_detail(String address_detail) { this.address_detail = address_detail; }
    public int getAd_code() { return ad_code; }
    public void setAd_code(int ad_code) { this.ad_code = ad_code; }
    public int getCity_code() { return city_code; }
    public void setCity_code(int city_code) { this.city_code = city_code; }
}
