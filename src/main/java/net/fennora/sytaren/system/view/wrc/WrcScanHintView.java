/*
 * Hint panel that cross-fades the device icon between two drawables in an endless loop, plus a
 * button that opens a store app through OpenTaobaoTmallApp. Handler messages 0 to 3 drive the
 * loop. Each message runs a two-second fade out or fade in, and its end sends the next message,
 * with 3 wrapping back to 0. The drawable is swapped before each fade in. show restarts the loop
 * from message 0, hide stops it, and onDestroy also drops the handler so that a later show cannot
 * restart it.
 */
package net.fennora.sytaren.system.view.wrc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.OpenTaobaoTmallApp;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class WrcScanHintView extends FrameLayout {

    private static final String TAG = "WrcScanHintView";

    private ImageView vHintIcon;
    private Handler mHintIconHandler;

    public WrcScanHintView(Context context) {
        this(context, null);
    }

    public WrcScanHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrcScanHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_wrc_scan_hint, this);
        vHintIcon = findViewById(R.id.iv_device_icon);
        findViewById(R.id.tv_goto_market).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                OpenTaobaoTmallApp.openApp(getContext(), true, "");
            }
        });
        mHintIconHandler = new WrcScanHintViewHandler(this);
    }

    public void show() {
        this.setVisibility(VISIBLE);
        if (vHintIcon != null) {
            // Clears any running fade so the restart from message 0 does not overlap an earlier
            // step.
            vHintIcon.clearAnimation();
        }
        if (mHintIconHandler != null) {
            mHintIconHandler.sendEmptyMessage(0);
        }
    }

    public void hide() {
        this.setVisibility(GONE);
        if (vHintIcon != null) {
            vHintIcon.clearAnimation();
        }
        if (mHintIconHandler != null) {
            // Removes queued step messages so no new fade is started while hidden.
            mHintIconHandler.removeCallbacksAndMessages(null);
        }
    }

    public void onDestroy() {
        if (vHintIcon != null) {
            vHintIcon.clearAnimation();
        }
        if (mHintIconHandler != null) {
            mHintIconHandler.removeCallbacksAndMessages(null);
            // Set to null, so show and hide skip the handler from here on.
            mHintIconHandler = null;
        }
    }

    /**
     * Static, so it holds no view reference; the runnable runs when the fade ends and chains the
     * next step.
     */
    private static AlphaAnimation getAlphaAnimation(float from, float to, Runnable runnable) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // 2000 ms per step; the four steps make an eight-second cycle.
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    private static class WrcScanHintViewHandler extends WeakReferenceHandler<WrcScanHintView> {

        WrcScanHintViewHandler(WrcScanHintView reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The view is read through mWeakReferenceInstance; once it is gone or the icon is
            // null, no animation starts and no further step is sent.
            WrcScanHintView content = mWeakReferenceInstance.get();
            if (content == null || content.vHintIcon == null) {
                return;
            }
            AlphaAnimation animation = null;
            switch (msg.what) {
                case 0: 
                    // The lambdas call this handler's own sendEmptyMessage, so each step queues
                    // the next one.
                    animation = getAlphaAnimation(1f, 0f, () -> sendEmptyMessage(1));
                    break;
                case 1: 
                    // The drawable is swapped while the icon is fully faded out, then faded back
                    // in.
                    content.vHintIcon.setImageResource(R.drawable.scan_device_02);
                    animation = getAlphaAnimation(0f, 1f, () -> sendEmptyMessage(2));
                    break;
                case 2: 
                    animation = getAlphaAnimation(1f, 0f, () -> sendEmptyMessage(3));
                    break;
                case 3: 
                    content.vHintIcon.setImageResource(R.drawable.scan_device_01);
                    animation = getAlphaAnimation(0f, 1f, () -> sendEmptyMessage(0));
                    break;
                // Any other code starts no animation, which ends the loop.
                default:
                    break;
            }
            if (animation != null) {
                content.vHintIcon.startAnimation(animation);
            }
        }
    }
}
