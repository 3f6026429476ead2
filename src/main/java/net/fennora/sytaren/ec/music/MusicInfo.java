package net.fennora.sytaren.ec.music;

/**
 * A track as the host app sees it: where it plays ("sources": "net.fennora" for the phone app, a
 * package name for a VM app), the kind of source, title, singer, numeric song and album ids (0 when the source has none or a non-numeric one) and cover.
 */
public class MusicInfo {
    /**
     * Every field starts empty, with null strings and 0 ids, until a setter fills it.
     */
    private String sources;
    private String type;
    private String title;
    private String singer;
    /**
     * Ids are plain ints, so 0 stands for "no id"; check for 0 before looking one up.
     */
    private int songId;
    private int albumId;
    private String coverPath;

    public String getSources() {
        return sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public int getSongId() {
        return songId;
    }

    public void setSongId(int songId) {
        this.songId = songId;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    @Override
    public String toString() {
        // Only sources, type, title and singer go into the log text; the ids and the cover path
        // are left out.
        return "MusicInfo{" + sources + ", " + type + ", " + title + ", " + singer + "}";
    }
}
