/*
 * Shows a looping loading icon while a request is pending. The constructor stacks a background
 * bitmap under a bottom-anchored vertical clip of a second bitmap. The animation raises the
 * layer's level every 60 ms to uncover that second image. The start and stop methods share
 * animationDisposable, so a repeated start is ignored until stop disposes of the interval and
 * clears the field.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import net.fennora.sytaren.common.R;

public class CenterRequestingView extends RequestingView {
    private ImageView iconView;
    private Disposable animationDisposable;
    private int animationLevel;

    CenterRequestingView(Context context) {
        super(context);
        inflate(context, R.layout.im_popup_view_requesting, this);
        iconView = findViewById(R.id.iv_requesting_icon);
        Resources resources = getResources();
        BitmapDrawable background = new BitmapDrawable(resources,
                BitmapFactory.decodeResource(resources, R.drawable.im_talking_request_loading_1));
        BitmapDrawable full = new BitmapDrawable(resources,
                BitmapFactory.decodeResource(resources, R.drawable.im_talking_request_loading_7));
        // Reveals the full image from the bottom up as the level grows
        ClipDrawable clip = new ClipDrawable(full, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        // A level set on the LayerDrawable reaches both layers; the bitmap ignores it, while the
        // clip maps 0 to 10000 onto how much of the full image is visible.
        Drawable[] layers = new Drawable[2];
        layers[0] = background;
        layers[1] = clip;
        LayerDrawable layer = new LayerDrawable(layers);
        // Level 0 keeps the clip fully hidden, so only the background shows at first.
        animationLevel = 0;
        iconView.setImageDrawable(layer);
    }

    @Override
    protected void startRequestingAnimation() {
        if(animationDisposable != null) return;
        // Ticks are produced on the io scheduler but observed on the main thread, because the
        // drawable level is changed on the view.
        animationDisposable = Observable.interval(60, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn(new Function<Throwable, Long>() {
                    @Override
                    public Long apply(Throwable throwable) throws Exception {
                        return 0L;
                    }
                })
                .subscribe(l -> {
                   if(iconView == null) return;
                   // Levels run 2000, 4000, 6000, 8000, 10000, then 12000 exceeds the limit and
                   // wraps to 0: six frames, one cycle every 360 ms.
                   animationLevel += 2000;
                   if(animationLevel > 10000) animationLevel = 0;
                   iconView.getDrawable().setLevel(animationLevel);
                });
    }

    @Override
    protected void stopRequestingAnimation() {
        // Calling stop when nothing is running does nothing; clearing the field afterwards lets a
        // later start create a new interval.
        if(animationDisposable != null) {
            if(!animationDisposable.isDisposed()) {
                animationDisposable.dispose();
            }
            animationDisposable = null;
        }
    }
}
