package net.fennora.sytaren.im.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an IM request: errCode 0 is success, anything else is the server's (or the client's)
 * error code, with an optional message.
 */
public class IResult implements Parcelable {
    /** No socket connection to the IM server; ImBaseModel shows it as the network hint. */
    public static final int SOCKET_NO_CONNECT = -1002;

    public int errCode;
    public String errMsg;

    public IResult(int errCode) {
        this(errCode, null);
    }

    public IResult(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    protected IResult(Parcel in) {
        // The read order must match writeToParcel. errMsg may be null, since the one-argument
        // constructor passes null.
        errCode = in.readInt();
        errMsg = in.readString();
    }

    /**
     * Only 0 is success. Negative codes such as SOCKET_NO_CONNECT count as failures like any
     * other.
     */
    public boolean isOk() {
        return errCode == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errCode);
        dest.writeString(errMsg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "IResult{errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }

    public static final Creator<IResult> CREATOR = new Creator<IResult>() {
        @Override
        public IResult createFromParcel(Parcel in) {
            return new IResult(in);
        }

        @Override
        public IResult[] newArray(int size) {
            return new IResult[size];
        }
    };
}
