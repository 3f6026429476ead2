package net.fennora.sytaren.system.view.sub_inter;

import android.graphics.Bitmap;

/**
 * The avatar clipping page.
 */
public interface IImageClipView {
    void setTopTitle();

    void onClickTopLeftButton();

    void onClickRightButton();

    void showTopRight();

    void showContent();

    /**
     * The picture to upload as the avatar; updateAvatar then reports the result.
     */
    Bitmap getClipBitmap();

    /**
     * Told whether the clipped avatar was uploaded.
     */
    void updateAvatar(boolean isSuccess);
}
