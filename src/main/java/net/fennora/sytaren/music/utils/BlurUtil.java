package net.fennora.sytaren.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import io.reactivex.rxjava3.core.Single;

/**
 * The blurred, darkened cover behind the now-playing page.
 */
public class BlurUtil {
    /**
     * Scales the bitmap down by scale, box-blurs it with radius and darkens it, off the main
     * thread; the answer comes on the main thread.
     */
    public static Single<Drawable> getForegroundDrawable(Bitmap bitmap, int scale, int radius, Context context) {
        return Single.fromCallable(() -> (Drawable) new BitmapDrawable(context.getResources(), blur(bitmap, scale, radius)))
                .compose(RxUtil.ioHelper());
    }

    /**
     * Box blur over a (2·radius+1)² window. Pixels past the edge repeat the border pixel. The
     * result is opaque, since Color.rgb sets full alpha.
     */
    static Bitmap blur(Bitmap source, int scale, int radius) {
        // A scale below 1 counts as 1, and each side keeps at least one pixel. E.g. 1080×720 at
        // scale 8 becomes 135×90.
        int w = Math.max(1, source.getWidth() / Math.max(1, scale));
        int h = Math.max(1, source.getHeight() / Math.max(1, scale));
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // n ends as (2·radius+1)², e.g. 9 for radius 1. A channel averaging 200 comes out
                // as 120 after darkening.
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = Math.min(h - 1, Math.max(0, y + dy));
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = Math.min(w - 1, Math.max(0, x + dx));
                        int c = pixels[yy * w + xx];
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                // darkened to 60 % so the controls on top stay readable
                out[y * w + x] = Color.rgb(r * 6 / (n * 10), g * 6 / (n * 10), b * 6 / (n * 10));
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
