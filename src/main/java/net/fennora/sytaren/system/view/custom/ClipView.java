/*
 * Shades the area around a centred square and outlines the square. ClipImageView uses the same
 * clipRect, so the frame and the cut cover the same square.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame of the avatar clipping page: darkens everything outside the centred square that
 * ClipImageView cuts out.
 */
public class ClipView extends View {
    private final Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2);
    }

    /**
     * The side is 80% of the shorter edge, centred both ways: 1000×800 gives side 640, left 180
     * and top 80, so the rect is (180, 80, 820, 720).
     */
    static RectF clipRect(int width, int height) {
        float side = Math.min(width, height) * 0.8f;
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = clipRect(getWidth(), getHeight());
        Path path = new Path();
        // With even-odd filling the inner square is covered twice and so left unpainted; only the
        // ring between the view's edge and the square gets the translucent shade.
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRect(rect, Path.Direction.CW);
        canvas.drawPath(path, shade);
        canvas.drawRect(rect, border);
    }
}
