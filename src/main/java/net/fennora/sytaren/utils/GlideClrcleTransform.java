/*
 * Glide transformation that passes each bitmap to GlideRoundImageViewTarget.circle with 0 as the
 * second argument, without using the pool or the requested size.
 */
package net.fennora.sytaren.utils;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide 圆形变换（取短边为直径）
 */
public class GlideClrcleTransform extends BitmapTransformation {
    private static final String ID = "net.fennora.sytaren.utils.GlideClrcleTransform";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        return GlideRoundImageViewTarget.circle(toTransform, 0);
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other and shares one hash and one disk-cache key,
        // because the transform has no parameters. This lets Glide reuse cached results across
        // instances.
        return o instanceof GlideClrcleTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
    }
}
