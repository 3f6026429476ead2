// Stand-in for the Baidu map SDK (not served): the camera of a map: centre, zoom, tilt, rotation,
// and the screen rectangle the map is drawn in (winRound, set by the map, not by an update).
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

/**
 * Holds a camera state that can be built from an older one through Builder and passed through a
 * Parcel as fields followed by the four window bounds.
 */
public final class MapStatus implements Parcelable {
    public final LatLng target;
    public final Point targetScreen;
    public final float zoom;
    public final float overlook;
    public final float rotate;
    public final WinRound winRound;

    MapStatus(LatLng target, Point targetScreen, float zoom, float overlook, float rotate, WinRound winRound) {
        this.target = target;
        this.targetScreen = targetScreen;
        this.zoom = zoom;
        this.overlook = overlook;
        this.rotate = rotate;
        this.winRound = winRound != null ? winRound : new WinRound();
    }

    protected MapStatus(Parcel in) {
        target = in.readParcelable(LatLng.class.getClassLoader());
        targetScreen = in.readParcelable(Point.class.getClassLoader());
        zoom = in.readFloat();
        overlook = in.readFloat();
        rotate = in.readFloat();
        winRound = new WinRound();
        winRound.left = in.readInt();
        winRound.right = in.readInt();
        winRound.top = in.readInt();
        winRound.bottom = in.readInt();
    }

    public static final Creator<MapStatus> CREATOR = new Creator<MapStatus>() {
        @Override
        public MapStatus createFromParcel(Parcel in) {
            return new MapStatus(in);
        }

        @Override
        public MapStatus[] newArray(int size) {
            return new MapStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(target, flags);
        dest.writeParcelable(targetScreen, flags);
        dest.writeFloat(zoom);
        dest.writeFloat(overlook);
        dest.writeFloat(rotate);
        dest.writeInt(winRound.left);
        dest.writeInt(winRound.right);
        dest.writeInt(winRound.top);
        dest.writeInt(winRound.bottom);
    }

    public static final class Builder {
        private LatLng target;
        private Point targetScreen;
        private float zoom = BaiduMap.DEFAULT_ZOOM;
        private float overlook;
        private float rotate;
        private WinRound winRound;

        public Builder() {
        }

        public Builder(MapStatus status) {
            if (status != null) {
                target = status.target;
                targetScreen = status.targetScreen;
                zoom = status.zoom;
                overlook = status.overlook;
                rotate = status.rotate;
                winRound = status.winRound;
            }
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder targetScreen(Point targetScreen) {
            this.targetScreen = targetScreen;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            return this;
        }

        Builder winRound(WinRound winRound) {
            this.winRound = winRound;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, targetScreen, zoom, overlook, rotate, winRound);
        }
    }
}
