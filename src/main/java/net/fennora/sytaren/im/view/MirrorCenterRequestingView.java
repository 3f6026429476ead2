/*
 * Requesting animation for the mirror layout. One frame is stacked over another and revealed step
 * by step by a timer that raises the drawable level. startRequestingAnimation and
 * stopRequestingAnimation create and dispose that timer, and a start while the timer runs does
 * nothing.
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

public class MirrorCenterRequestingView extends RequestingView {

    private ImageView iconView;
    private int level;
    private Disposable disposable;

    MirrorCenterRequestingView(Context context) {
        super(context);
        inflate(context, R.layout.mirror_im_popup_view_requesting, this);
        iconView = findViewById(R.id.iv_requesting_icon);
        Resources resources = getResources();
        Drawable from = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.im_talking_request_loading_1));
        Drawable top = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.im_talking_request_loading_7));
        // The top frame is clipped vertically from the bottom, so a level of L out of 10000 shows
        // its lower L/10000 over the first frame. The LayerDrawable passes its level on to this
        // layer.
        ClipDrawable to = new ClipDrawable(top, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{from,to});
        level = 0;
        iconView.setImageDrawable(drawable);
    }

    @Override
    protected void startRequestingAnimation() {
        if (disposable == null) {
            // Ticks every 60 ms on the io scheduler and is handled on the main thread. The level
            // moves through 2000, 4000 and so on to 10000, then 12000 exceeds the limit and wraps
            // to 0, giving a cycle of six ticks (about 360 ms). An error ends the stream after a
            // single 0 tick.
            disposable = Observable.interval(60, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new Function<Throwable, Long>() {
                        @Override
                        public Long apply(Throwable throwable) throws Throwable {
                            return 0L;
                        }
                    }).subscribe(aLong -> {
                        if (iconView != null) {
                            level += 2000;
                            if (level > 10000) {
                                level = 0;
                            }
                            iconView.getDrawable().setLevel(level);
                        }
                    });
        }
    }

    @Override
    protected void stopRequestingAnimation() {
        // Disposing and clearing the field lets a later start build a new timer. The level is not
        // reset, so a restart continues from the last reveal.
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
    }

}
