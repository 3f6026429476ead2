// Stand-in for the Baidu map SDK (not served): how the own position is shown and followed.
package com.baidu.mapapi.map;

/**
 * Says how the map shows the own position; a null mode becomes NORMAL.
 */
public class MyLocationConfiguration {
    public enum LocationMode {
        NORMAL,
        FOLLOWING,
        COMPASS
    }

    public final LocationMode locationMode;
    public final boolean enableDirection;
    public final BitmapDescriptor customMarker;
    boolean animation;
    boolean markerRotation;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
        this.locationMode = mode == null ? LocationMode.NORMAL : mode;
        this.enableDirection = enableDirection;
        this.customMarker = customMarker;
    }

    public static class Builder {
        private final LocationMode mode;
        private final boolean enableDirection;
        private BitmapDescriptor customMarker;
        private boolean animation;
        private boolean markerRotation;

        public Builder(LocationMode mode, boolean enableDirection) {
            this.mode = mode;
            this.enableDirection = enableDirection;
        }

        public Builder setCustomMarker(BitmapDescriptor customMarker) {
            this.customMarker = customMarker;
            return this;
        }

        public Builder setAnimation(boolean animation) {
            this.animation = animation;
            return this;
        }

        public Builder setMarkerRotation(boolean markerRotation) {
            this.markerRotation = markerRotation;
            return this;
        }

        public MyLocationConfiguration build() {
            MyLocationConfiguration configuration = new MyLocationConfiguration(mode, enableDirection, customMarker);
            configuration.animation = animation;
            configuration.markerRotation = markerRotation;
            return configuration;
        }
    }
}
