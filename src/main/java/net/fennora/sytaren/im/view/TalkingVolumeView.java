/*
 * Draws seven bars of rising height with equal gaps, and colours the leftmost ones by the last
 * volume given. refreshVolume clamps and stores the value, and invalidate makes onDraw repaint.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Volume bars of the talking popup: refreshVolume(0..1) lights that share of the bars.
 */
public class TalkingVolumeView extends View {
    private static final int BARS = 7;
    private final Paint on = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint off = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float volume;

    public TalkingVolumeView(Context context) {
        this(context, null);
    }

    public TalkingVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        on.setColor(Color.rgb(0x1E, 0xA0, 0xFF));
        off.setColor(Color.argb(0x55, 0xFF, 0xFF, 0xFF));
    }

    public void refreshVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) return;
        // Seven bars and six gaps of equal width make 13 slots; for example w = 260 gives 20 px
        // per bar, and bar i starts at 40·i.
        float barWidth = w / (BARS * 2f - 1);
        // Rounded: a volume of 0.5 gives 3.5, which rounds to 4 lit bars; 0 lights none and 1
        // lights all seven.
        int lit = Math.round(volume * BARS);
        for (int i = 0; i < BARS; i++) {
            float barHeight = h * (i + 1) / (float) BARS;
            float left = i * barWidth * 2;
            canvas.drawRect(left, h - barHeight, left + barWidth, h, i < lit ? on : off);
        }
    }
}
