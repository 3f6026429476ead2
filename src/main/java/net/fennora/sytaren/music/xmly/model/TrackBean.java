package net.fennora.sytaren.music.xmly.model;

import com.google.gson.annotations.SerializedName;

/**
 * A Ximalaya track as the API sends it.
 */
public class TrackBean {
    private long id;
    /**
     * The API's key is snake_case, so the name is mapped here.
     */
    @SerializedName("track_title")
    private String trackTitle;
    private long duration;

    public long getId() {
        return id;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Where a track is played from (tracks/play-info). An empty play URL means the track must be
     * bought first.
     */
    public static class PlayInfoBean {
        @SerializedName("track_id")
        private long trackId;
        @SerializedName("play_url")
        private String playUrl;
        private long duration;

        public long getTrackId() {
            return trackId;
        }

        public String getPlayUrl() {
            // Null when the answer has no play_url. Empty means the track must be bought first.
            return playUrl;
        }

        public long getDuration() {
            return duration;
        }
    }
}
