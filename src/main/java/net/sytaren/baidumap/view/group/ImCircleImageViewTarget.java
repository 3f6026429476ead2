/*
 * Glide target that takes a loaded bitmap and draws it as a circular avatar, grayscaled when the
 * member is offline. On load failure, or when isUrlLegal sees an empty URL, it shows a default
 * icon chosen by online state. Clearing or destroying the target cancels it through the
 * application-level Glide manager.
 */
package net.sytaren.baidumap.view.group;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

import net.sytaren.baidumap.model.GroupUserInfo;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;

public class ImCircleImageViewTarget extends CustomViewTarget<ImageView, Bitmap> implements Transition.ViewAdapter {
    private static final String TAG = "ImCircleImageViewTarget";

    /**
     * 离线头像灰度化用的 ColorMatrixColorFilter 参数
     * */
    private final static float[] OFFLINE_VALUES = new float[]{
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0.213f, 0.715f, 0.072f, 0, 0,
            0, 0, 0, 1.0f, 0};

    private final static ColorMatrixColorFilter OFFLINE_FILTER =
            new ColorMatrixColorFilter(OFFLINE_VALUES);

    /**
     * Every instance shares this paint and sets its shader and color filter before each draw, so
     * draws must not overlap across threads.
     */
    private final static Paint CIRCLE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mPreLoadDrawableId = 0;

    private boolean isOnline;

    private GroupUserInfo groupCard;

    public ImCircleImageViewTarget(ImageView view, int mPreLoadDrawableId) {
        this(view, true, mPreLoadDrawableId, null);
    }

    public ImCircleImageViewTarget(ImageView view, boolean isOnline, GroupUserInfo groupCard) {
        this(view, isOnline, 0, groupCard);
    }

    public ImCircleImageViewTarget(ImageView view, boolean isOnline, int mPreLoadDrawableId, GroupUserInfo groupCard) {
        super(view);
        this.groupCard = groupCard;
        this.isOnline = isOnline;
        this.mPreLoadDrawableId = mPreLoadDrawableId;
    }

    @Override
    public Drawable getCurrentDrawable() {
        return view.getDrawable();
    }

    @Override
    public void setDrawable(Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        setDefault();
    }

    /**
     * Besides returning false for an empty URL, this shows the default icon as a side effect.
     */
    public boolean isUrlLegal(String url) {
        if (TextUtils.isEmpty(url)) {
            setDefault();
            return false;
        }
        return true;
    }

    private void setDefault() {
        view.setImageResource(isOnline ? R.drawable.general_icon_im_user_circle_group : R.drawable.general_icon_im_user_circle_offline);
    }


    @Override
    public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> glideAnimation) {

        getSize(new SizeReadyCallback() {
            @Override
            public void onSizeReady(final int width, final int height) {
                // The side length is the smaller view dimension. For a 120×100 view, the source is
                // scaled to 100×100 without keeping its aspect ratio. A circle of radius 50
                // centered at (50, 50) is drawn into a 120×100 output, so on non-square views it
                // sits at the top left.
                final int length = Math.min(width, height);
                final int radius = length / 2;

                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(resource, length, length, false);

                CIRCLE_PAINT.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                CIRCLE_PAINT.setColorFilter(isOnline ? null : OFFLINE_FILTER);

                final Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(circleBitmap);
                canvas.drawCircle(radius * 1.0f, radius * 1.0f,
                        radius * 1.0f, CIRCLE_PAINT);

                // createScaledBitmap can return the source unchanged, so only a new copy is
                // recycled. Recycling the source would destroy the bitmap Glide passed in.
                if (scaledBitmap != resource) {
                    scaledBitmap.recycle();
                }
                setResource(circleBitmap);
                // When a transition is given, it animates through this target as its ViewAdapter,
                // using getCurrentDrawable and setDrawable.
                if(glideAnimation != null)
                    glideAnimation.transition(circleBitmap, ImCircleImageViewTarget.this);
            }
        });
    }

    protected void setResource(Bitmap resource) {
        view.setImageBitmap(resource);
    }

    @Override
    protected void onResourceCleared(Drawable placeholder) {
        // The clear goes through the application-level manager, matching
        // GeneralUtil.onClearTarget.
        Glide.with(MainApplication.getInstance()).clear(this);
    }

    @Override
    public void onDestroy() {
        Glide.with(MainApplication.getInstance()).clear(this);
    }

}
