/*
 * Draws a bitmap stretched to fill the drawable's bounds and clipped to a rounded rectangle, by
 * painting a round rect with a BitmapShader whose matrix is rebuilt on each bounds change.
 */
package net.fennora.sytaren.navi.layer.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The junction enlargement picture with rounded corners (radius in pixels), scaled to the bounds.
 */
public class CrossDrawable extends Drawable {
    private final Bitmap bitmap;
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public CrossDrawable(Bitmap bitmap, float radius) {
        this.bitmap = bitmap;
        this.radius = radius;
        // CLAMP extends the edge pixels instead of tiling the bitmap.
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        matrix.reset();
        if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Width and height scale separately, so the aspect ratio is not kept: a 200×100 bitmap
            // in bounds from (10,20) to (410,220) gets scale 2×2, then moves by (10,20); a bitmap
            // with a zero side keeps the identity matrix.
            matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
            matrix.postTranslate(bounds.left, bounds.top);
        }
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
