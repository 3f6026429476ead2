/*
 * A looping animator moves wavePhase from 0 to 1 every 1.5 s and invalidates the view, and onDraw
 * rebuilds the mask from progress and phase. setProgress only redraws. start and pause drive the
 * animator, and detaching cancels it, so a reattached view stays still until start is called
 * again.
 */
package net.fennora.custom.home.palace_grid;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.IntRange;

import net.fennora.custom.home.R;

/**
 * Download progress over a grid icon: the part not yet done is covered by a dark mask whose lower
 * edge is a moving wave; the mask sinks from the top as the progress grows.
 */
public class WaveProgressView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final ValueAnimator animator;

    private int progress;
    private float wavePhase;

    public WaveProgressView(Context context) {
        this(context, null);
    }

    public WaveProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(context.getResources().getColor(R.color.black_50, null));
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            wavePhase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setProgress(@IntRange(from = 0, to = 100) int progress) {
        // Out-of-range values are clamped, so 120 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void start() {
        // A paused animator is resumed, so the wave keeps its phase; a fresh or cancelled one
        // starts again from 0.
        if (animator.isPaused()) {
            animator.resume();
        } else if (!animator.isStarted()) {
            animator.start();
        }
    }

    public void pause() {
        if (animator.isRunning()) {
            animator.pause();
        }
    }

    public boolean isRunning() {
        return animator.isRunning() && !animator.isPaused();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // At 100 nothing is drawn, so a finished download leaves the icon uncovered.
        if (w == 0 || h == 0 || progress >= 100) {
            return;
        }
        // the mask covers the undone share of the height, from the top
        float level = h * (100 - progress) / 100f;
        // At 0 the mask is full and its edge is straight. Example: with h 100 and progress 30, the
        // level is 70 and the amplitude 4, so the edge swings between 66 and 74.
        float amplitude = progress == 0 ? 0 : h * 0.04f;
        wavePath.reset();
        wavePath.moveTo(0, 0);
        wavePath.lineTo(0, level);
        // Float rounding may skip the sample at x equal to w, which the later lineTo(w, level)
        // covers.
        float step = w / 20f;
        for (float x = 0; x <= w; x += step) {
            // x/w spans one sine period across the width, and wavePhase shifts it by one width per
            // animation cycle.
            double angle = 2 * Math.PI * (x / w + wavePhase);
            wavePath.lineTo(x, (float) (level + amplitude * Math.sin(angle)));
        }
        wavePath.lineTo(w, level);
        wavePath.lineTo(w, 0);
        wavePath.close();
        canvas.drawPath(wavePath, maskPaint);
    }
}
