/*
 * Draws a thin horizontal gradient bar, transparent at both ends with the theme navy in the
 * middle, that sweeps down through the rectangle given to setRect. Each draw moves the bar and
 * schedules the next frame about 16 ms later, so it animates by itself. Nothing is drawn until
 * setRect is called, and pause stops the loop until the next setRect.
 */
package net.fennora.sytaren.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.ThemeManager;

public class QrScanLine extends View {
    /**
     * 3 dp converted to pixels; at density 2.0 the bar is 6 px tall.
     */
    private final int lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            3, getResources().getDisplayMetrics());
    private Drawable lineDrawable;
    private Rect scanRect;
    private int scanY;
    private boolean paused;

    public QrScanLine(Context context) {
        this(context, null);
    }

    public QrScanLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrScanLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = ThemeManager.get().getTheme().color(R.color.c_navy);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        drawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColors(new int[]{Color.TRANSPARENT, color, Color.TRANSPARENT});
        this.lineDrawable = drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paused) {
            return;
        }
        if (scanRect == null || lineDrawable == null) {
            return;
        }
        // The bar moves before it is drawn, so the first frame after setRect is already two
        // heights below the top. With a 6 px bar it steps 12 px per frame; once scanY reaches the
        // bottom (top + height) it returns to the top.
        scanY += (lineHeight * 2);
        if (scanY >= (scanRect.top + scanRect.height())) {
            scanY = scanRect.top;
        }
        lineDrawable.setBounds(scanRect.left, scanY, scanRect.right, scanY + lineHeight);
        lineDrawable.draw(canvas);

        // Only reached when not paused and a rect is set, so the early returns end the animation
        // loop.
        postInvalidateDelayed(16);
    }

    public void pause() {
        paused = true;
        invalidate();
    }

    /**
     * A null rect is ignored, keeping the previous rect and paused state; otherwise the sweep
     * restarts at the top and resumes.
     */
    public void setRect(Rect rect) {
        if (rect == null) {
            return;
        }
        this.scanRect = rect;
        this.scanY = rect.top;
        paused = false;
        invalidate();
    }

}
