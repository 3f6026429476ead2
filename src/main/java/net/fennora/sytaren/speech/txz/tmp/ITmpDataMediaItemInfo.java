/*
 * Immutable description of the media now playing, set by the constructor.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * What is playing: id, title, artists, album, keywords.
 */
public class ITmpDataMediaItemInfo {
    private final String id;
    private final String title;
    private final String[] artists;
    private final String album;
    private final String[] keywords;

    /**
     * The arrays are kept by reference, not copied, so later changes made by the caller show
     * through the getters.
     */
    public ITmpDataMediaItemInfo(String id, String title, String[] artists, String album, String[] keywords) {
        this.id = id;
        this.title = title;
        this.artists = artists;
        this.album = album;
        this.keywords = keywords;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String[] getArtists() { return artists; }
    public String getAlbum() { return album; }
    public String[] getKeywords() { return keywords; }
}
