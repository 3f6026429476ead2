/*
 * Draws a touch-coordinate debugging overlay. When the debug flag is on, the view dims itself and
 * draws four small squares near the top-right, center, bottom-left and bottom-right, each labelled
 * with its integer left and top. It also crosses the last touch point with full-width and
 * full-height lines and prints its coordinates near the bottom edge. The flag is read from
 * DebugManager at construction and then kept current by a callback that is registered only while
 * the view is attached. onSizeChanged rebuilds the squares for the new size, dispatchTouchEvent
 * records each touch, and onDraw reads both.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.debug.DebugManager;
import net.fennora.sytaren.utils.L;

public class DebugFingerTouchView extends View {
    private static final String TAG = "DebugFingerTouchView";

    private RectF bounds = new RectF();
    private PointF touchPoint = new PointF();
    private Paint paint;

    private boolean debugEnabled;

    private List<Arguments> labels = new ArrayList<>();

    private int backgroundColor = Color.argb(0x60, 0x0, 0x0, 0x0);  // 背景
    private int foregroundColor = Color.argb(0x90, 0xff, 0xff, 0xff); // 角标
    private int defaultColor = Color.WHITE; // 触摸的高亮颜色

    /**
     * Resets the touch point to (0,0) so the crosshair, which needs coordinates strictly inside
     * the view, stays hidden until a new touch arrives; postInvalidate lets the redraw be
     * requested from any thread.
     */
    private DebugManager.Callback debugCallback = new DebugManager.Callback() {
        @Override
        public void onDebugTouchCoordChanged(boolean enabled) {
            L.d(TAG, "onDebugTouchCoordChanged: " + enabled);
            debugEnabled = enabled;
            touchPoint.set(0, 0);
            postInvalidate();
        }
    };

    public DebugFingerTouchView(Context context) {
        this(context, null);
    }

    public DebugFingerTouchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DebugFingerTouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        L.d(TAG, "DebugFingerTouchView: " + this);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(2f);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics()));
        debugEnabled = DebugManager.get().isDebugTouchCoord();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (debugEnabled) {
            touchPoint.set(ev.getX(), ev.getY());
            invalidate();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d(TAG, "onAttachedToWindow: " + this);
        // Pairs with unregisterCallback in onDetachedFromWindow so the manager stops calling back
        // into a detached view.
        DebugManager.get().registerCallback(debugCallback);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        L.d(TAG, "onDetachedFromWindow: " + this);
        DebugManager.get().unregisterCallback(debugCallback);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (debugEnabled) {
            canvas.drawColor(backgroundColor);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            for (int i = 0; i < labels.size(); i++) {
                Arguments it = labels.get(i);
                RectF rect = it.rect;
                // A square is drawn in its highlight color while the last touch point lies inside
                // it, otherwise in its normal color.
                paint.setColor(rect.contains(touchPoint.x, touchPoint.y) ? it.highlightColor : it.normalColor);

                canvas.drawRect(rect, paint); // 画矩形块

                paint.setTextAlign(it.align);
                // The label shows the square's left and top truncated to ints, placed at the
                // anchor and alignment chosen in onSizeChanged.
                canvas.drawText(String.format("(%s,%s)", (int) rect.left, (int) rect.top), it.x, it.y, paint);
            }
            // 画辅助线
            if (touchPoint.x > 0 && touchPoint.x < bounds.width() && touchPoint.y > 0 && touchPoint.y < bounds.height()) {
                // Reached only when the touch lies strictly inside the view, so the (0,0) reset or
                // a touch on an edge draws no crosshair.
                paint.setColor(Color.WHITE);
                canvas.drawLine(bounds.left, touchPoint.y, bounds.right, touchPoint.y, paint); // 画水平辅助线
                canvas.drawLine(touchPoint.x, bounds.top, touchPoint.x, bounds.bottom, paint); // 画垂直辅助线

                paint.setTextAlign(Paint.Align.CENTER);
                float fontHeight = fontMetrics.bottom - fontMetrics.top;
                // The touch coordinates are printed as floats, centered horizontally, with the
                // baseline one font height (bottom minus top) above the bottom edge.
                canvas.drawText(String.format("(%s,%s)", touchPoint.x, touchPoint.y), bounds.centerX(), bounds.height() - fontHeight, paint);
            }
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        bounds = new RectF(0, 0, w, h);
        labels.clear();

        // offset is 6dp in pixels and sets both the square size and its margin; with density 2 and
        // a 1000x600 view, offset is 12, so the top-right square spans x 976..988 and y 12..24,
        // and the center square spans x 494..506 and y 294..306.
        float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        float centered = offset / 2f;
        float wc = bounds.width() / 2f;
        float hc = bounds.height() / 2f;

        // 右上角
        RectF rect1 = new RectF();
        rect1.left = bounds.width() - (offset * 2f);
        rect1.right = rect1.left + offset;
        rect1.top = offset;
        rect1.bottom = rect1.top + offset;
        labels.add(new Arguments(rect1, foregroundColor, defaultColor, Paint.Align.RIGHT, rect1.left, rect1.bottom + offset));

        // 中间
        RectF rect2 = new RectF();
        rect2.left = wc - centered;
        rect2.right = rect2.left + offset;
        rect2.top = hc - centered;
        rect2.bottom = rect2.top + offset;
        labels.add(new Arguments(rect2, foregroundColor, defaultColor, Paint.Align.LEFT, rect2.right, rect2.top));

        // 左下角
        RectF rect3 = new RectF();
        rect3.left = offset;
        rect3.right = rect3.left + offset;
        rect3.top = bounds.height() - (offset * 2f);
        rect3.bottom = rect3.top + offset;
        labels.add(new Arguments(rect3, foregroundColor, defaultColor, Paint.Align.LEFT, rect3.right, rect3.top));

        // 右下角
        RectF rect4 = new RectF();
        rect4.left = bounds.width() - (offset * 2f);
        rect4.right = rect4.left + offset;
        rect4.top = bounds.height() - (offset * 2f);
        rect4.bottom = rect4.top + offset;
        labels.add(new Arguments(rect4, foregroundColor, defaultColor, Paint.Align.RIGHT, rect4.left, rect4.top));
    }

    private class Arguments {
        RectF rect;
        int normalColor;
        int highlightColor;
        Paint.Align align;
        float x;
        float y;

        Arguments(RectF rect, int normalColor, int highlightColor, Paint.Align align, float x, float y) {
            this.rect = rect;
            this.normalColor = normalColor;
            this.highlightColor = highlightColor;
            this.align = align;
            this.x = x;
            this.y = y;
        }
    }
}
