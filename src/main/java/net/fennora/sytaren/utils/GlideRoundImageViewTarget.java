/*
 * Glide target that shows a loaded bitmap cut to a circle in its ImageView, and shows errorRes
 * when there is no image. circle crops the centred square of the source, scales it to the diameter
 * and paints it through a circular shader.
 */
package net.fennora.sytaren.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * 把 Glide 加载的图片裁成直径 size 的圆形显示；失败时显示 errorRes
 */
public class GlideRoundImageViewTarget extends BitmapImageViewTarget {
    private final int size;
    private final int errorRes;

    public GlideRoundImageViewTarget(ImageView view, int size, int errorRes) {
        super(view);
        this.size = size;
        this.errorRes = errorRes;
    }

    @Override
    protected void setResource(@Nullable Bitmap resource) {
        // A null bitmap shows the fallback resource instead of clearing the view.
        if (resource == null) {
            view.setImageResource(errorRes);
            return;
        }
        view.setImageBitmap(circle(resource, size));
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        // Glide's own error drawable is used when one is given; errorRes is used only when there
        // is none.
        if (errorDrawable != null) {
            super.onLoadFailed(errorDrawable);
        } else {
            view.setImageResource(errorRes);
        }
    }

    static Bitmap circle(Bitmap source, int size) {
        // The largest centred square: for a 400×300 source, side is 300 and the crop starts at x
        // 50, y 0.
        int side = Math.min(source.getWidth(), source.getHeight());
        // A size of 0 or less keeps the cropped side as the diameter, so no scaling happens.
        int diameter = size > 0 ? size : side;
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                (source.getHeight() - side) / 2, side, side);
        Bitmap scaled = Bitmap.createScaledBitmap(square, diameter, diameter, true);
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // scaled is the same size as output, so the shader maps the image one to one onto the
        // canvas and the circle shows the image's centre.
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The new ARGB_8888 bitmap starts fully transparent, so only the circle is painted and the
        // corners stay clear.
        new Canvas(output).drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
        return output;
    }
}
