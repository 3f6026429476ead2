/*
 * Draws a ring with a faint full-circle track. It shows either the played share as an arc from the
 * top, or a 60° arc that keeps turning while buffering. setMax and setProgress end the buffering
 * state, and buffering starts it. Each setter redraws the view, and the theme listener recolours
 * the arc.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

/**
 * The ring around the play button of the car's playing page: the played part of the song, or a
 * turning arc while a stream is buffering.
 */
public class CircleProgressView extends View implements OnThemeChangedListener {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mMax = 0;
    private int mProgress = 0;
    private boolean mBuffering = false;
    private float mBufferingAngle = 0;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp stroke converted to pixels, so the ring looks the same on any screen density.
        float stroke = 3 * context.getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        // Mostly transparent white, so the full-circle track stays faint behind the arc.
        mTrackPaint.setColor(0x33FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(context.getResources().getColor(R.color.c_music, null));
    }

    public void setMax(int max) {
        // Negative values are clamped to 0. A max of 0 draws no arc at all.
        mMax = Math.max(0, max);
        // Any new max or progress stops the turning arc, so the ring shows the position again.
        mBuffering = false;
        invalidate();
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, progress);
        mBuffering = false;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /** Shows a turning arc until the next progress arrives. */
    public void buffering() {
        mBuffering = true;
        invalidate();
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        mProgressPaint.setColor(theme.color(R.color.c_music));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is inset by half the stroke so its outer edge is not clipped by the view's
        // bounds.
        float half = mTrackPaint.getStrokeWidth() / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawArc(mRect, 0, 360, false, mTrackPaint);
        if (mBuffering) {
            canvas.drawArc(mRect, mBufferingAngle, 60, false, mProgressPaint);
            // The arc moves 12° every 50 ms, so it turns once every 30 frames, about 1.5 s. The
            // delayed redraw keeps it moving until buffering is cleared.
            mBufferingAngle = (mBufferingAngle + 12) % 360;
            postInvalidateDelayed(50);
        } else if (mMax > 0) {
            // The arc starts at the top (-90°). With max 200 and progress 50 it sweeps 90°.
            // Progress above max is capped at a full circle.
            canvas.drawArc(mRect, -90, 360f * Math.min(mProgress, mMax) / mMax, false, mProgressPaint);
        }
    }
}
