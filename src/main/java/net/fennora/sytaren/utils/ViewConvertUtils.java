/*
 * Renders a view into a new ARGB_8888 bitmap the size of the view.
 */
package net.fennora.sytaren.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * 把 View 绘制成 Bitmap；未布局过的 View 先按内容大小测量布局
 */
public class ViewConvertUtils {

    public static Bitmap convertViewToBitmap(View view) {
        // A view that was never laid out has zero size; measuring with UNSPECIFIED lets it take
        // the size its content wants.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1×1, since createBitmap rejects a zero width or height.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
