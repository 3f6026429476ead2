/*
 * Immutable media search query set by the constructor; nothing is checked, so any field may be
 * null.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * What to search for: title, artists, album and keywords.
 */
public class ITmpDataMediaSearchRequest {
    private final String title;
    private final String[] artist;
    private final String album;
    /**
     * Read through getKeywrods; like artist, this array is held by reference.
     */
    private final String[] keywrods;

    public ITmpDataMediaSearchRequest(String title, String[] artist, String album, String[] keywrods) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.keywrods = keywrods;
    }

    public String getTitle() { return title; }
    public String[] getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String[] getKeywrods() { return keywrods; }
}
