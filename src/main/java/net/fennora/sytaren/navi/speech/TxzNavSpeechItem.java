/*
 * Extends the voice place item with display details for TXZ results: rating and price as text, a
 * keyword list, the coordinates the distance was measured from and a ready-made distance
 * description. The fields are plain settable values with no checks.
 */
package net.fennora.sytaren.navi.speech;

import java.util.List;

/**
 * A place for the TXZ voice platform, which also shows rating, price, keywords and where the
 * distance was measured from.
 */
public class TxzNavSpeechItem extends NaviSpeechItem {
    private String score;
    private String price;
    /**
     * Null until set; the list passed in is stored and returned as the same object, not copied.
     */
    private List<String> keywords;
    private double startLat;
    private double startLon;
    private String distanceDes;

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public double getStartLon() {
        return startLon;
    }

    public void setStartLon(double startLon) {
        this.startLon = startLon;
    }

    public String getDistanceDes() {
        return distanceDes;
    }

    public void setDistanceDes(String distanceDes) {
        this.distanceDes = distanceDes;
    }
}
