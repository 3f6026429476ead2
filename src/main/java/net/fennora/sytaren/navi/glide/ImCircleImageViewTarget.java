/*
 * Shows a Glide-loaded bitmap as a circular avatar in an ImageView, and puts a drawable resource
 * on the view when the load fails or yields a null bitmap. The constructors fix two things: the
 * ring width in dp and the fallback resource. Glide then calls either setResource or onLoadFailed.
 * setResource runs the bitmap through withRing only when the width is positive, which center-crops
 * it to a square and strokes a white circle on it. RoundedBitmapDrawable then clips the result to
 * a circle.
 */
package net.fennora.sytaren.navi.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

import net.fennora.sytaren.navi.R;

/**
 * Glide target for a talkie member's avatar: the picture is shown as a circle, optionally with a
 * white ring (showTag, or a ring width in dp); a missing or broken picture shows the default
 * avatar.
 */
public class ImCircleImageViewTarget extends BitmapImageViewTarget {
    /**
     * Ring stroke width in dp, where 0 means no ring. The boolean constructors turn showTag true
     * into 2 and false into 0.
     */
    private final int ringWidthDp;
    private final int errorRes;

    public ImCircleImageViewTarget(ImageView view, boolean showTag) {
        this(view, showTag, R.drawable.general_icon_im_user_circle);
    }

    public ImCircleImageViewTarget(ImageView view, int ringWidthDp) {
        super(view);
        this.ringWidthDp = ringWidthDp;
        this.errorRes = R.drawable.general_icon_im_user_circle;
    }

    public ImCircleImageViewTarget(ImageView view, boolean showTag, int errorRes) {
        super(view);
        this.ringWidthDp = showTag ? 2 : 0;
        this.errorRes = errorRes;
    }

    /** Only http(s) addresses and local files are loaded. */
    public boolean isUrlLegal(String url) {
        // A blank string, or the literal text "null" in any case with surrounding spaces ignored,
        // is rejected before the prefix checks run. A leading "/" is accepted as a local file
        // path.
        if (TextUtils.isEmpty(url) || "null".equalsIgnoreCase(url.trim())) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file://") || lower.startsWith("/");
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // This runs after the superclass handler, so the fallback resource replaces whatever
        // errorDrawable Glide has just placed on the view.
        view.setImageResource(errorRes);
    }

    @Override
    protected void setResource(Bitmap resource) {
        if (resource == null) {
            view.setImageResource(errorRes);
            return;
        }
        Bitmap source = ringWidthDp > 0 ? withRing(resource) : resource;
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), source);
        drawable.setCircular(true);
        view.setImageDrawable(drawable);
    }

    private Bitmap withRing(Bitmap resource) {
        // The output is a square whose side is the shorter side of the bitmap. For example, a
        // 200x300 bitmap gives size 200, left 0 and top 50, so the middle 200x200 block is copied.
        int size = Math.min(resource.getWidth(), resource.getHeight());
        // Converts the dp width to pixels using the screen density. For example, 2 dp at density
        // 3.0 gives a 6 px stroke.
        float ring = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ringWidthDp, view.getResources().getDisplayMetrics());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int left = (resource.getWidth() - size) / 2;
        int top = (resource.getHeight() - size) / 2;
        canvas.drawBitmap(resource, new android.graphics.Rect(left, top, left + size, top + size),
                new android.graphics.Rect(0, 0, size, size), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(ring);
        // The radius is pulled in by half the stroke so that the full ring width stays inside the
        // square. With size 200 and a 6 px ring, the stroke is centered on radius 97 and covers 94
        // to 100.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - ring / 2f, paint);
        return out;
    }
}
