/*
 * A plain album bean whose fields are named after snake_case keys. It can cross components as a
 * Parcelable or as a Serializable. Equality and hashing look only at id, name and source, so
 * albums that differ in cover, flags or counts still compare equal. The parcel constructor reads
 * the fields in exactly the order writeToParcel writes them.
 */
package net.fennora.sytaren.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Objects;

/**
 * An album, folder or list that tracks are played from. source tells where it comes from:
 * "local" (a folder of the device's media store, or "play_all"), "qplay" (QQ Music), "xmly"
 * (Ximalaya) or "radio" (online radio).
 */
public class AudioAlbum implements Parcelable, Serializable {
    private String id;
    private String name;
    private String source;
    private String cover;
    private String description;
    private boolean is_paid;
    private boolean is_authorized;
    private boolean is_special;
    private boolean is_collection;
    private boolean is_daily_listen;
    private boolean is_subscribe;
    private int include_track_count;
    private int is_finished;
    private String last_update_track;
    private int updated_tracks_count;
    private long update_at;
    private long timeline;

    /**
     * Leaves every field at its Java default: null strings, false flags and zero counts and marks.
     */
    public AudioAlbum() {
    }

    /**
     * Fills only the three fields that equals and hashCode use. Everything else stays at its
     * default.
     */
    public AudioAlbum(String id, String name, String source) {
        this.id = id;
        this.name = name;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isIs_paid() {
        return is_paid;
    }

    public void setIs_paid(boolean is_paid) {
        this.is_paid = is_paid;
    }

    public boolean isIs_authorized() {
        return is_authorized;
    }

    public void setIs_authorized(boolean is_authorized) {
        this.is_authorized = is_authorized;
    }

    /**
     * The getter names follow the fields as they stand, unlike isIs_paid and isIs_authorized
     * above.
     */
    public boolean is_special() {
        return is_special;
    }

    public void setIs_special(boolean is_special) {
        this.is_special = is_special;
    }

    public boolean is_collection() {
        return is_collection;
    }

    public void setIs_collection(boolean is_collection) {
        this.is_collection = is_collection;
    }

    public boolean is_daily_listen() {
        return is_daily_listen;
    }

    public void setIs_daily_listen(boolean is_daily_listen) {
        this.is_daily_listen = is_daily_listen;
    }

    public boolean is_subscribe() {
        return is_subscribe;
    }

    public void setIs_subscribe(boolean is_subscribe) {
        this.is_subscribe = is_subscribe;
    }

    public int getInclude_track_count() {
        return include_track_count;
    }

    public void setInclude_track_count(int include_track_count) {
        this.include_track_count = include_track_count;
    }

    /**
     * 2 means the album is finished (no more tracks to come).
     */
    public int getIs_finished() {
        return is_finished;
    }

    public void setIs_finished(int is_finished) {
        this.is_finished = is_finished;
    }

    public String getLast_update_track() {
        return last_update_track;
    }

    public void setLast_update_track(String last_update_track) {
        this.last_update_track = last_update_track;
    }

    public int getUpdated_tracks_count() {
        return updated_tracks_count;
    }

    public void setUpdated_tracks_count(int updated_tracks_count) {
        this.updated_tracks_count = updated_tracks_count;
    }

    public long getUpdate_at() {
        return update_at;
    }

    public void setUpdate_at(long update_at) {
        this.update_at = update_at;
    }

    /**
     * Paging mark of the subscription list: the next page starts after this album.
     */
    public long getTimeline() {
        return timeline;
    }

    public void setTimeline(long timeline) {
        this.timeline = timeline;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference, so equal at once, without comparing any fields.
        if (this == o) return true;
        // getClass, unlike instanceof, keeps an instance of a subclass from ever equalling a plain
        // AudioAlbum.
        if (o == null || getClass() != o.getClass()) return false;
        AudioAlbum that = (AudioAlbum) o;
        // Objects.equals counts two nulls as equal. ("1", "Rock", "local") equals another ("1",
        // "Rock", "local") even if their covers differ.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal albums land in the same hash bucket.
        // Change both together.
        return Objects.hash(id, name, source);
    }

    @Override
    public String toString() {
        // Prints only the identity fields, so two equal albums print alike.
        return "AudioAlbum{id='" + id + "', name='" + name + "', source='" + source + "'}";
    }

    /**
     * The read order must match writeToParcel field for field. A new field has to go into both
     * methods at the same position, or every later value is read into the wrong field.
     */
    protected AudioAlbum(Parcel in) {
        id = in.readString();
        name = in.readString();
        source = in.readString();
        cover = in.readString();
        description = in.readString();
        // Each flag travels as one byte, and any non-zero byte reads as true.
        is_paid = in.readByte() != 0;
        is_authorized = in.readByte() != 0;
        is_special = in.readByte() != 0;
        is_collection = in.readByte() != 0;
        is_daily_listen = in.readByte() != 0;
        is_subscribe = in.readByte() != 0;
        include_track_count = in.readInt();
        is_finished = in.readInt();
        last_update_track = in.readString();
        updated_tracks_count = in.readInt();
        update_at = in.readLong();
        timeline = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the contract for the parcel constructor above.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(source);
        dest.writeString(cover);
        dest.writeString(description);
        // Writes 1 for true and 0 for false, which the reader maps back through != 0.
        dest.writeByte((byte) (is_paid ? 1 : 0));
        dest.writeByte((byte) (is_authorized ? 1 : 0));
        dest.writeByte((byte) (is_special ? 1 : 0));
        dest.writeByte((byte) (is_collection ? 1 : 0));
        dest.writeByte((byte) (is_daily_listen ? 1 : 0));
        dest.writeByte((byte) (is_subscribe ? 1 : 0));
        dest.writeInt(include_track_count);
        dest.writeInt(is_finished);
        dest.writeString(last_update_track);
        dest.writeInt(updated_tracks_count);
        dest.writeLong(update_at);
        dest.writeLong(timeline);
    }

    @Override
    public int describeContents() {
        // 0, since no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * The Parcelable contract needs a public static final field named CREATOR, which Android looks
     * up to rebuild albums from a parcel.
     */
    public static final Creator<AudioAlbum> CREATOR = new Creator<AudioAlbum>() {
        @Override
        public AudioAlbum createFromParcel(Parcel in) {
            return new AudioAlbum(in);
        }

        @Override
        public AudioAlbum[] newArray(int size) {
            // Returns an array of nulls, which the parcel code fills.
            return new AudioAlbum[size];
        }
    };
}
