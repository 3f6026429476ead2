/*
 * Message item that Android can flatten into a Parcel and rebuild through CREATOR; the protected
 * constructor reads back exactly what writeToParcel wrote.
 */
package net.fennora.sytaren.common.httpapi.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One message of the message centre; createdAt in ms, read 1 once read. Parcelable: the list hands
 * an item to the detail page in a Bundle.
 */
public class MessageCenterItem implements Parcelable {
    private String title;
    private String content;
    private String createdAt;
    private String[] imgList;
    private int read;

    /**
     * Reads title, content, createdAt, imgList and read in the same order that writeToParcel
     * writes them; changing one order without the other shifts every field.
     */
    protected MessageCenterItem(Parcel in) {
        title = in.readString();
        content = in.readString();
        createdAt = in.readString();
        // createStringArray gives null back for an array that was written as null, which matches
        // writeStringArray.
        imgList = in.createStringArray();
        read = in.readInt();
    }

    public static final Creator<MessageCenterItem> CREATOR = new Creator<MessageCenterItem>() {
        @Override
        public MessageCenterItem createFromParcel(Parcel in) {
            return new MessageCenterItem(in);
        }

        @Override
        public MessageCenterItem[] newArray(int size) {
            // Parcel uses this to size arrays of items; the entries start null.
            return new MessageCenterItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(createdAt);
        dest.writeStringArray(imgList);
        dest.writeInt(read);
    }

    @Override
    public int describeContents() {
        // The item holds no file descriptors, so no special content flags are set.
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String[] getImgList() {
        return imgList;
    }

    public int getRead() {
        return read;
    }
}
