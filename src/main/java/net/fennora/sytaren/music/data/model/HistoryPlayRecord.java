/*
 * Holds one playback history entry as plain mutable fields: content type, album and track ids,
 * seconds played and start/end timestamps. Two records are equal when album_id and track_id match,
 * whatever their content_type, played_secs or timestamps, and hashCode hashes the same two fields.
 */
package net.fennora.sytaren.music.data.model;

import java.util.Objects;

/**
 * 历史播放Model
 *
 */
public class HistoryPlayRecord {

    private int content_type;
    private int album_id;
    private int track_id;
    private int played_secs;
    private long started_at;
    private long ended_at;

    public int getContent_type() {
        return content_type;
    }

    public int getAlbum_id() {
        return album_id;
    }

    public int getTrack_id() {
        return track_id;
    }

    public int getPlayed_secs() {
        return played_secs;
    }

    public long getStarted_at() {
        return started_at;
    }

    public long getEnded_at() {
        return ended_at;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    public void setAlbum_id(int album_id) {
        this.album_id = album_id;
    }

    public void setTrack_id(int track_id) {
        this.track_id = track_id;
    }

    public void setPlayed_secs(int played_secs) {
        this.played_secs = played_secs;
    }

    public void setStarted_at(long started_at) {
        this.started_at = started_at;
    }

    public void setEnded_at(long ended_at) {
        this.ended_at = ended_at;
    }

    @Override
    public String toString() {
        return "HistoryPlayRecord{" +
                "content_type=" + content_type +
                ", album_id=" + album_id +
                ", track_id=" + track_id +
                ", played_secs=" + played_secs +
                ", started_at=" + started_at +
                ", ended_at=" + ended_at +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HistoryPlayRecord that = (HistoryPlayRecord) o;
        // For example, two records for album 7, track 3 with different start times are equal;
        // HashSet.add keeps the first one added and rejects the second.
        return album_id == that.album_id &&
                track_id == that.track_id;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal records always land in the same hash
        // bucket.
        return Objects.hash(album_id, track_id);
    }
}
