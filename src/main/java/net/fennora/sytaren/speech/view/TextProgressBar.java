/*
 * Draws a horizontal progress bar with one line of text centred over it. setText and setTextColor
 * change the shared string or paint and then invalidate, so onDraw measures and centres the
 * current text on each pass.
 */
package net.fennora.sytaren.speech.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar with a word drawn in its middle (download buttons).
 */
public class TextProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private String text = "";

    public TextProgressBar(Context context) {
        this(context, null);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        paint.setTextSize(28);
        paint.setColor(0xFFFFFFFF);
    }

    public void setText(String text) {
        // Null becomes "" so that onDraw can always call text.length() when it measures.
        this.text = text == null ? "" : text;
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.getTextBounds(text, 0, text.length(), bounds);
        float x = (getWidth() - bounds.width()) / 2f;
        // The baseline sits at (height + text height) / 2 to centre the text's box roughly; for
        // example, a height of 40 and a text height of 20 give y = 30.
        float y = (getHeight() + bounds.height()) / 2f;
        canvas.drawText(text, x, y, paint);
    }
}
