/*
 * Carries a Bluetooth error code together with its text between Android components as a
 * Parcelable; DevicePresenter's timeout reports one through onSafeError.
 */
package net.fennora.sytaren.bluetooth.bean;

import android.os.Parcel;
import android.os.Parcelable;

import net.fennora.sytaren.bluetooth.constant.Error;

/**
 * An error of a Bluetooth accessory: its code and text.
 */
public class IErrorEvent implements Parcelable {
    public int code;
    public String message;

    public IErrorEvent(int code) {
        this.code = code;
        // The text is looked up from the code once, at construction, through Error.getMessage.
        this.message = Error.getMessage(code);
    }

    /**
     * Reads code then message, the order writeToParcel writes them; both sides must change
     * together.
     */
    protected IErrorEvent(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public static final Creator<IErrorEvent> CREATOR = new Creator<IErrorEvent>() {
        @Override
        public IErrorEvent createFromParcel(Parcel in) {
            return new IErrorEvent(in);
        }

        @Override
        public IErrorEvent[] newArray(int size) {
            return new IErrorEvent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    @Override
    public String toString() {
        return "IErrorEvent{code=" + code + ", message='" + message + "'}";
    }
}
