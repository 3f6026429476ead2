package net.fennora.sytaren.navi.speech;

import net.fennora.sytaren.ChinesePinYinUtils.PinyinMatchUnit;

/**
 * One place offered to the voice assistant: its position in the offered list, names, point and
 * distance. It is also read from the speech engine's POI JSON, so the field names are the JSON
 * keys.
 */
public class NaviSpeechItem {
    private int id;
    private String title;
    private String subTitle;
    private String description;
    private String location;
    private double lat;
    private double lng;
    private String adCode;
    private String poiId;
    private float distance;
    private double keySimilar;
    private boolean startNavi;
    /**
     * transient keeps the pinyin caches out of serialisation; they are rebuilt on first use.
     */
    private transient PinyinMatchUnit titleMatchUnit;
    private transient PinyinMatchUnit locationMatchUnit;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // Drops the cached pinyin so the next match uses the new title.
        titleMatchUnit = null;
    }

    /**
     * The second line under the title: the sub title when there is one, else the location.
     */
    public String getSubTitle() {
        return subTitle != null ? subTitle : location;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getDescription() {
        // Chain: description, else sub title, else location; null only when all three are null.
        return description != null ? description : getSubTitle();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
        // Drops the cached pinyin so the next match uses the new location.
        locationMatchUnit = null;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public double getKeySimilar() {
        return keySimilar;
    }

    public void setKeySimilar(double keySimilar) {
        this.keySimilar = keySimilar;
    }

    public boolean isStartNavi() {
        return startNavi;
    }

    public void setStartNavi(boolean startNavi) {
        this.startNavi = startNavi;
    }

    /**
     * Pinyin of the title, for matching what the user says against the offered places.
     */
    public PinyinMatchUnit getTitleMatchUnit() {
        if (titleMatchUnit == null) {
            // A null title matches as empty text; the unit is built once and reused until the
            // title changes.
            titleMatchUnit = new PinyinMatchUnit(title == null ? "" : title);
        }
        return titleMatchUnit;
    }

    public PinyinMatchUnit getLocationMatchUnit() {
        if (locationMatchUnit == null) {
            // A null location matches as empty text; rebuilt only after setLocation.
            locationMatchUnit = new PinyinMatchUnit(location == null ? "" : location);
        }
        return locationMatchUnit;
    }
}
