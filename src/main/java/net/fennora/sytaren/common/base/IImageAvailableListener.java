package net.fennora.sytaren.common.base;

import android.graphics.Point;
import android.media.ImageReader;

/**
 * A source of car-screen frames (media projection, presentation or ROM system capture) that the
 * projection control thread drives.
 */
public interface IImageAvailableListener extends ImageReader.OnImageAvailableListener {

    enum PermissionStatus {
        WAITING,
        GRANT,
        CANCEL
    }

    PermissionStatus getPermission();

    void requestPermission();

    /**
     * A boxed Integer, so it can be null.
     */
    Integer getOrientation();

    void setOrientation(Integer orientation);

    void setSize(Point size);

    Point getSize();

    /**
     * @return 0 when the virtual display was created
     */
    int initVirtualDisplay();

    void release();
}
