/*
 * Returns a Rect at 0,0 whose right and bottom are the 108dp by 120dp grid cell converted to
 * pixels by DimenUtil.
 */
package net.fennora.sytaren.utils;

import android.content.Context;
import android.graphics.Rect;

/**
 * 宫格（应用图标格）的尺寸：宽 108dp、高 120dp
 */
public class PalaceGridSizeUtil {
    private static final float ITEM_WIDTH_DP = 108f;
    private static final float ITEM_HEIGHT_DP = 120f;

    public static Rect getPalaceGridSize(Context context) {
        return new Rect(0, 0, DimenUtil.dp2PixelSize(context, ITEM_WIDTH_DP), DimenUtil.dp2PixelSize(context, ITEM_HEIGHT_DP));
    }
}
