/*
 * Holds the metadata of one audio entry as mutable fields with getters and setters: identity,
 * URLs, payment flags, album, ordering and paging counters. It moves between components either as
 * a Parcelable, through CREATOR and the Parcel constructor, or by Java serialization. Identity
 * depends on type: for "xmly" and "radio" entries, equals and hashCode use type, id and albumId;
 * for every other type, including null, they use type and play_url. compareTo orders entries by
 * order_id read as an integer. Several getters return a substitute value instead of the raw field.
 */
package net.fennora.sytaren.music.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Objects;

import net.fennora.sytaren.utils.L;

/**
 * 音频model类
 *
 */
public class AudioInfo implements Parcelable, Serializable, Comparable<AudioInfo> {

    /**
     * Log tag used when compareTo cannot parse an order_id.
     */
    private static String TAG = "AudioInfo";

    /**
     * Required by Parcelable; each entry is rebuilt through the protected Parcel constructor,
     * which reads fields in the order writeToParcel wrote them.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };
    /**
     * Public and mutable, and it selects which identity rule equals and hashCode apply. Changing
     * it, or the fields of the active rule, while the entry is a HashSet element or a HashMap key
     * leaves it unfindable there.
     */
    public String type;
    private String id;
    private String title;
    private String description;
    /**
     * Part of the identity for every type other than "xmly" and "radio".
     */
    private String play_url;
    private String file_size;
    public long duration = 0;
    private String md5;
    private String publish_date;
    private String cover;
    private String albumCover;
    private String my_order_id;
    /**
     * Defaults to "0"; getAdjust_volume returns "1" only when this is null or empty.
     */
    private String adjust_volume = "0";

    private String order_id;
    public long played_mills = 0;

    private boolean is_favourite;
    private boolean is_free;
    private boolean is_authorized;
    private boolean is_paid;
    private boolean is_sample;
    /**
     * Expiry time in epoch milliseconds that isUrlVaild compares with the current clock; the
     * default 0 makes the URL count as expired.
     */
    private long urlVaildTime = 0;
    private String can_download;


    /**
     * Sets only these seven fields; all others keep their declared defaults, for example order_num
     * and order_position -1, adjust_volume "0" and every flag false.
     */
    public AudioInfo(String id, String title, String description, String play_url, String file_size, String md5, String publish_date) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.play_url = play_url;
        this.file_size = file_size;
        this.md5 = md5;
        this.publish_date = publish_date;
    }

    /**
     * Leaves every field at its declared default, so all values must come from the setters.
     */
    public AudioInfo() {
    }

    public void setOrder_position(int order_position) {
        this.order_position = order_position;
    }

    /**
     * Both counters start at -1, which stays apart from any real index of 0 or more.
     */
    private int order_num = -1;
    private int order_position = -1;

    public int getOrder_num() {
        return order_num;
    }

    public void setOrder_num(int order_num) {
        this.order_num = order_num;
    }

    public int getOrder_position() {
        return order_position;
    }

    public long getPlayed_mills() {
        return played_mills;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlay_url() {
        return play_url;
    }

    public String getMd5() {
        return md5;
    }

    public String getId() {
        return id;
    }

    public String getPublish_date() {
        return publish_date;
    }

    public String getFile_size() {
        return file_size;
    }

    public String getCover() {
        return cover;
    }

    public String getAlbumCover() {
        // Turns a null album cover into an empty string, so callers can use it without a null
        // check; getCover has no such fallback.
        return albumCover == null ? "" : albumCover;
    }

    public String getMy_order_id() {
        return my_order_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getAdjust_volume() {
        // TextUtils.isEmpty is true for both null and "". For example, setAdjust_volume(null)
        // makes this return "1", while a fresh object returns its default "0".
        if (TextUtils.isEmpty(adjust_volume)) {
            return "1";
        }
        return adjust_volume;
    }

    public String getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPlay_url(String play_url) {
        this.play_url = play_url;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public void setFile_size(String file_size) {
        this.file_size = file_size;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setAlbumCover(String albumCover) {
        this.albumCover = albumCover;
    }

    public void setMy_order_id(String my_order_id) {
        this.my_order_id = my_order_id;
    }

    public void setAdjust_volume(String adjust_volume) {
        this.adjust_volume = adjust_volume;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    public void setPlayed_mills(long played_mills) {
        this.played_mills = played_mills;
    }

    public boolean is_favourite() {
        return is_favourite;
    }

    public boolean is_free() {
        return is_free;
    }

    public boolean isIs_authorized() {
        return is_authorized;
    }

    public boolean isIs_paid() {
        return is_paid;
    }

    public boolean isIs_sample() {
        return is_sample;
    }

    /**
     * Valid only while the stored expiry lies in the future: with urlVaildTime set to now plus
     * 60000, this is true for about one minute and false after that.
     */
    public boolean isUrlVaild() {
        return urlVaildTime > System.currentTimeMillis();
    }

    public String getDescription() {
        return description;
    }

    public void setIs_favourite(boolean is_favourite) {
        this.is_favourite = is_favourite;
    }

    public void setIs_free(boolean is_free) {
        this.is_free = is_free;
    }

    public void setIs_authorized(boolean is_authorized) {
        this.is_authorized = is_authorized;
    }

    public void setIs_paid(boolean is_paid) {
        this.is_paid = is_paid;
    }

    public void setIs_sample(boolean is_sample) {
        this.is_sample = is_sample;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrlVaildTime(long urlVaildTime) {
        this.urlVaildTime = urlVaildTime;
    }

    public String getCan_download() {
        return can_download;
    }

    public void setCan_download(String can_download) {
        this.can_download = can_download;
    }

    /**
     * Written with writeParcelable, so it must be an AudioAlbum that can be parcelled; it may be
     * null.
     */
    private AudioAlbum mAlbum;//音频的专辑

    public AudioAlbum getAlbum() {
        return mAlbum;
    }

    public void setAlbum(AudioAlbum mAlbum) {
        this.mAlbum = mAlbum;
    }

    private String artist;
    private String localalbum;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getLocalalbum() {
        return localalbum;
    }

    public void setLocalalbum(String localalbum) {
        this.localalbum = localalbum;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFm() {
        return fm;
    }

    public void setFm(String fm) {
        this.fm = fm;
    }

    private String fm;//电台频率

    public long getPlay_count() {
        return play_count;
    }

    public void setPlay_count(long play_count) {
        this.play_count = play_count;
    }

    private long play_count;//播放总数

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    private int total;//列表结果总数

    public int getOffsetCount() {
        return offsetCount;
    }

    public void setOffsetCount(int offsetCount) {
        this.offsetCount = offsetCount;
    }

    private int offsetCount;//第几页

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    private String albumId;//专辑id

    @Override
    public boolean equals(Object o) {
        // The getClass comparison means an instance of a subclass is never equal to a plain
        // AudioInfo, even with the same fields.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioInfo audioInfo = (AudioInfo) o;
        // For example, two "xmly" entries with the same id and albumId are equal even when their
        // play_url differs. Two entries with a null type and the same play_url are also equal,
        // through the else branch. Because type is compared in both branches, the result is the
        // same whichever side calls equals.
        if ("xmly".equals(type) || "radio".equals(type)) {
            return Objects.equals(type, audioInfo.type) &&
                    Objects.equals(id, audioInfo.id) &&
                    Objects.equals(albumId, audioInfo.albumId);
        } else {
            return Objects.equals(type, audioInfo.type) &&
                    Objects.equals(play_url, audioInfo.play_url);
        }

    }

    @Override
    public int hashCode() {
        // Must use the same branches and fields as equals, so that equal entries always produce
        // the same hash.
        if ("xmly".equals(type) || "radio".equals(type)) {
            return Objects.hash(type, id, albumId);
        }
        return Objects.hash(type, play_url);
    }

    @Override
    public String toString() {
        return "AudioInfo{" +
                "type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", play_url='" + play_url + '\'' +
                ", file_size='" + file_size + '\'' +
                ", md5='" + md5 + '\'' +
                ", publish_date='" + publish_date + '\'' +
                ", cover='" + cover + '\'' +
                ", albumCover='" + albumCover + '\'' +
                ", my_order_id='" + my_order_id + '\'' +
                ", adjust_volume='" + adjust_volume + '\'' +
                ", order_id='" + order_id + '\'' +
                ", played_mills=" + played_mills +
                ", is_favourite=" + is_favourite +
                ", is_free=" + is_free +
                ", is_authorized=" + is_authorized +
                ", is_paid=" + is_paid +
                ", is_sample=" + is_sample +
                ", urlVaildTime=" + urlVaildTime +
                ", can_download='" + can_download + '\'' +
                ", order_num=" + order_num +
                ", order_position=" + order_position +
                ", mAlbum=" + mAlbum +
                ", artist='" + artist + '\'' +
                ", localalbum='" + localalbum + '\'' +
                ", duration=" + duration +
                ", fm='" + fm + '\'' +
                ", play_count=" + play_count +
                ", total=" + total +
                ", offsetCount=" + offsetCount +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Any reordering, or adding a
     * field on only one side, shifts every later value. Booleans come back as bytes, where any
     * nonzero value means true.
     */
    protected AudioInfo(Parcel in) {
        type = in.readString();
        id = in.readString();
        title = in.readString();
        description = in.readString();
        play_url = in.readString();
        file_size = in.readString();
        md5 = in.readString();
        publish_date = in.readString();
        cover = in.readString();
        albumCover = in.readString();
        my_order_id = in.readString();
        adjust_volume = in.readString();
        order_id = in.readString();
        played_mills = in.readLong();
        is_favourite = in.readByte() != 0;
        is_free = in.readByte() != 0;
        is_authorized = in.readByte() != 0;
        is_paid = in.readByte() != 0;
        is_sample = in.readByte() != 0;
        urlVaildTime = in.readLong();
        can_download = in.readString();
        order_num = in.readInt();
        order_position = in.readInt();
        // The AudioAlbum class loader is passed so the parcelled album can be instantiated in the
        // receiving process.
        mAlbum = in.readParcelable(AudioAlbum.class.getClassLoader());
        artist = in.readString();
        localalbum = in.readString();
        duration = in.readLong();
        fm = in.readString();
        albumId = in.readString();
        total = in.readInt();
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must be written at the same position that the Parcel constructor reads
     * it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(play_url);
        dest.writeString(file_size);
        dest.writeString(md5);
        dest.writeString(publish_date);
        dest.writeString(cover);
        dest.writeString(albumCover);
        dest.writeString(my_order_id);
        dest.writeString(adjust_volume);
        dest.writeString(order_id);
        dest.writeLong(played_mills);
        dest.writeByte((byte) (is_favourite ? 1 : 0));
        dest.writeByte((byte) (is_free ? 1 : 0));
        dest.writeByte((byte) (is_authorized ? 1 : 0));
        dest.writeByte((byte) (is_paid ? 1 : 0));
        dest.writeByte((byte) (is_sample ? 1 : 0));
        dest.writeLong(urlVaildTime);
        dest.writeString(can_download);
        dest.writeInt(order_num);
        dest.writeInt(order_position);
        dest.writeParcelable(mAlbum, flags);
        dest.writeString(artist);
        dest.writeString(localalbum);
        dest.writeLong(duration);
        dest.writeString(fm);
        dest.writeString(albumId);
        dest.writeInt(total);
    }

    @Override
    public int compareTo(AudioInfo o) {
        // Both values start at 0 and null order_id counts as 0, so the comparison is numeric: "3"
        // sorts before "10". If this order_id fails to parse, the exception skips parsing o's
        // value and both stay 0, so the entries compare equal. If only o's fails, it counts as 0:
        // "5" against "x" gives a positive result.
        int order = 0;
        int thisOrder = 0;
        try {
            thisOrder = order_id == null ? 0 : Integer.parseInt(order_id);
            order = o.order_id == null ? 0 : Integer.parseInt(o.order_id);
        } catch (NumberFormatException e) {
            L.e(TAG, e);
        }
        return Integer.compare(thisOrder, order);
    }
}
