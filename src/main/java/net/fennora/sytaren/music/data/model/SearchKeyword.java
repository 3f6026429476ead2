package net.fennora.sytaren.music.data.model;

/**
 * One entry of the music search history.
 */
public class SearchKeyword {
    /**
     * Final, so an entry never changes; each search makes a new one.
     */
    private final String keyword;

    public SearchKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }
}
