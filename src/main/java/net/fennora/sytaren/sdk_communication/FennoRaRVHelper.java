package net.fennora.sytaren.sdk_communication;

import android.graphics.Bitmap;

import net.fennora.sytaren.common.base.MediaProjectService;

/**
 * Puts a cover image (for example the lock picture) over the phone's picture on the car: start
 * marks the overlay position, sendImg hands the image to the encoder as a cover frame, stop lets
 * the live picture through again.
 */
public class FennoRaRVHelper {
    private static final FennoRaRVHelper sInstance = new FennoRaRVHelper();

    public static FennoRaRVHelper getInstance() {
        return sInstance;
    }

    /**
     * pos is passed through as given.
     */
    public void startOverLay(int pos) {
        MediaProjectService.getInstance().startOverLay(pos);
    }

    public void sendImg(int pos, Bitmap bitmap) {
        // pos only goes into the tag string of the frame.
        MediaProjectService.getInstance().onScreenShot(bitmap, 0, true, "overlay:" + pos);
    }

    /**
     * pos is ignored, so this ends the overlay whichever position started it.
     */
    public void stopOverLay(int pos) {
        MediaProjectService.getInstance().stopOverLay();
    }
}
