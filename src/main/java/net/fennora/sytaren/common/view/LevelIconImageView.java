/*
 * Draws the image and, when the level is above zero, paints an orange circle holding the level
 * number in the bottom-right corner on top of it. setLevel stores the value and invalidates the
 * view, so the next onDraw repaints the badge. Both paints are built once and reused on every
 * draw.
 */
package net.fennora.sytaren.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A user icon with the user's level drawn in a badge at the bottom right (no badge for level 0).
 */
public class LevelIconImageView extends AppCompatImageView {
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;

    public LevelIconImageView(Context context) {
        this(context, null);
    }

    public LevelIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        badgePaint.setColor(0xFFFF9800);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLevel(int level) {
        this.level = level;
        invalidate();
    }

    public int getLevel() {
        return level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (level <= 0) {
            return;
        }
        // The badge radius is a sixth of the shorter side, so a 120 by 90 view gives r = 15 and a
        // circle centred at (105, 75) that touches the right and bottom edges.
        float r = Math.min(getWidth(), getHeight()) / 6f;
        float cx = getWidth() - r;
        float cy = getHeight() - r;
        canvas.drawCircle(cx, cy, r, badgePaint);
        textPaint.setTextSize(r * 1.2f);
        // Text size is set on every draw because r follows the view size. Subtracting half of
        // descent plus ascent centres the digits vertically on cy.
        canvas.drawText(String.valueOf(level), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
