/*
 * Holds one pickable picture, an id and a path, as a Parcelable so it can be passed in a Bundle
 * under "IMAGE_CLIP_FLAG".
 */
package net.fennora.sytaren.system.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture that can become the avatar: a file path, or "local://&lt;asset&gt;" for a built-in one.
 */
public class PhotoUpImageItem implements Parcelable {
    private String imageId;
    private String imagePath;

    public PhotoUpImageItem() {
    }

    /**
     * Reads id then path, the order writeToParcel writes them; changing one side alone swaps the
     * values.
     */
    protected PhotoUpImageItem(Parcel in) {
        imageId = in.readString();
        imagePath = in.readString();
    }

    public static final Creator<PhotoUpImageItem> CREATOR = new Creator<PhotoUpImageItem>() {
        @Override
        public PhotoUpImageItem createFromParcel(Parcel in) {
            return new PhotoUpImageItem(in);
        }

        @Override
        public PhotoUpImageItem[] newArray(int size) {
            return new PhotoUpImageItem[size];
        }
    };

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageId);
        dest.writeString(imagePath);
    }
}
