/*
 * Draws a circular microphone button with an outer ring that follows the recording volume, or a
 * fixed ring while recognising. It forwards taps to one callback. recordingVoice, recognizingVoice
 * and recognizeEnd set the state (and the volume) and invalidate, and onDraw reads those fields on
 * the next pass. The filled centre and the ring share one Paint, so style and alpha are reset
 * before each circle.
 */
package net.fennora.sytaren.speech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The microphone button of the phone's speech page: rings that grow with the voice level while
 * recording, a full ring while recognising. A tap ends the recording.
 */
public class VoiceView extends View {
    public interface OnVoiceViewClickListener {
        void OnVoiceViewClick();
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORDING = 1;
    public static final int STATE_RECOGNIZING = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int state = STATE_IDLE;
    private int volume;
    private OnVoiceViewClickListener listener;

    public VoiceView(Context context) {
        this(context, null);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
        // The view's own click listener is set once here. setOnClickListenerVoice only swaps the
        // callback it calls, and a tap with no callback set does nothing.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.OnVoiceViewClick();
            }
        });
    }

    public void setVoiceViewOnclickable(boolean clickable) {
        setClickable(clickable);
    }

    public void setOnClickListenerVoice(OnVoiceViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * volume 0..100.
     */
    public void recordingVoice(int volume) {
        state = STATE_RECORDING;
        // The value is clamped so the ring never grows past the view's half-size or shrinks inside
        // the base circle; for example, 150 becomes 100.
        this.volume = Math.max(0, Math.min(100, volume));
        invalidate();
    }

    public void recognizingVoice() {
        state = STATE_RECOGNIZING;
        invalidate();
    }

    public void recognizeEnd() {
        state = STATE_IDLE;
        volume = 0;
        invalidate();
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float max = Math.min(cx, cy);
        float base = max * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, base, paint);
        if (state == STATE_RECORDING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(120);
            // The ring's radius runs from base at volume 0 to max at volume 100. With max 100 and
            // volume 40, the radius is 50 + 50 × 0.4 = 70.
            canvas.drawCircle(cx, cy, base + (max - base) * volume / 100f, paint);
        } else if (state == STATE_RECOGNIZING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(200);
            canvas.drawCircle(cx, cy, max * 0.9f, paint);
        }
    }
}
