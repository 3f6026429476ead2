/*
 * Contract for building a QR code bitmap of given content and size.
 */
package net.fennora.sytaren.bridge;

import android.graphics.Bitmap;

/**
 * 二维码生成
 */
public interface HwScanBridgeInterface {

    Bitmap buildQrBitmap(String content, int width, int height);
}
