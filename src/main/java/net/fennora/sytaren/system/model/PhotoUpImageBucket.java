/*
 * Holds an album (name, stated count, pictures) or a single built-in picture with a default path,
 * and travels between pages as a Parcelable. The parcel constructor must read the fields in the
 * order writeToParcel writes them: name, count, list, default path.
 */
package net.fennora.sytaren.system.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo album of the phone, or (with a default path) one built-in avatar picture.
 */
public class PhotoUpImageBucket implements Parcelable {
    private String bucketName;
    /**
     * Set separately and never derived from imageList, so the two can disagree.
     */
    private int count;
    /**
     * Starts empty, but setImageList may store null; a null list written with writeTypedList comes
     * back null from createTypedArrayList.
     */
    private List<PhotoUpImageItem> imageList = new ArrayList<>();
    private String defaultPath;

    public PhotoUpImageBucket() {
    }

    protected PhotoUpImageBucket(Parcel in) {
        bucketName = in.readString();
        count = in.readInt();
        // Each picture is rebuilt through PhotoUpImageItem.CREATOR, matching writeTypedList in
        // writeToParcel.
        imageList = in.createTypedArrayList(PhotoUpImageItem.CREATOR);
        defaultPath = in.readString();
    }

    public static final Creator<PhotoUpImageBucket> CREATOR = new Creator<PhotoUpImageBucket>() {
        @Override
        public PhotoUpImageBucket createFromParcel(Parcel in) {
            return new PhotoUpImageBucket(in);
        }

        @Override
        public PhotoUpImageBucket[] newArray(int size) {
            return new PhotoUpImageBucket[size];
        }
    };

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<PhotoUpImageItem> getImageList() {
        return imageList;
    }

    public void setImageList(List<PhotoUpImageItem> imageList) {
        this.imageList = imageList;
    }

    public String getDefaultPath() {
        return defaultPath;
    }

    public void setDefaultPath(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucketName);
        dest.writeInt(count);
        // Each picture is written with its own writeToParcel.
        dest.writeTypedList(imageList);
        dest.writeString(defaultPath);
    }
}
