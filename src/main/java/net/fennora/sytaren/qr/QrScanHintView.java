/*
 * Draws the scan overlay from rectangles set by setRect. The shade rectangles are filled first,
 * then the centre window is outlined, then the hint is written under it. Nothing is drawn for the
 * window or hint until a centre rectangle is given.
 */
package net.fennora.sytaren.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame over the camera picture: darkens the areas around the scan window, outlines the
 * window and writes the hint below it.
 */
public class QrScanHintView extends View {
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect centerRect;
    private final List<Rect> shadeRects = new ArrayList<>();
    private String hint;

    public QrScanHintView(Context context) {
        this(context, null);
    }

    public QrScanHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB 0x99 alpha gives a semi-transparent black over the camera picture.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // Stroke width and text size below are in pixels.
        framePaint.setStrokeWidth(4);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36);
    }

    public void setRect(Rect centerRect, List<Rect> shadeRects, String hint) {
        this.centerRect = centerRect;
        this.shadeRects.clear();
        // The rectangles are copied into this view's own list, so later changes to the caller's
        // list have no effect; a null list leaves no shading.
        if (shadeRects != null) this.shadeRects.addAll(shadeRects);
        this.hint = hint;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Rect rect : shadeRects) {
            canvas.drawRect(rect, shadePaint);
        }
        if (centerRect != null) {
            canvas.drawRect(centerRect, framePaint);
            if (hint != null) {
                // The baseline sits two text sizes below the window. Example: size 36 puts it 72
                // px under the bottom edge.
                canvas.drawText(hint, centerRect.centerX(), centerRect.bottom + textPaint.getTextSize() * 2, textPaint);
            }
        }
    }
}
