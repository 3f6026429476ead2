/*
 * Draws a map scale bar whose length in pixels matches a fixed round distance for the current zoom
 * level. The map delegate is attached with setAMapDelegate. Each onCameraChange call then computes
 * the bar length and label from the delegate's zoom, center latitude and zoom scale, and requests
 * a redraw. onDraw paints the label centred above a horizontal line with short end ticks, anchored
 * at a base point that onSizeChanged sets near the bottom-left and setBasePoint can move.
 */
package net.fennora.sytaren.navi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.VirtualEarthProjection;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;

import net.fennora.sytaren.utils.DimenUtil;

public class ScaleView extends View {

    /**
     * Round distances in metres, indexed by the integer part of the zoom level: level 0 is
     * 10,000,000 m and level 20 is 5 m.
     */
    private final static int[] scaleLevels = {10000000, 5000000, 2000000, 1000000, 500000, 200000, 100000, 50000, 30000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 25, 10, 5};

    private IAMapDelegate mapDelegate;

    private final IPoint centerPoint = new IPoint();

    private int scaleLength;
    private String scaleText;
    private float basePointX;
    private float basePointY;
    /**
     * Tick height and the vertical offset added to the label position, both converted from dp once
     * in the constructor.
     */
    private final float tickHeight;
    private final float textMargin;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();


    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(DimenUtil.dp2Pixel(context, 1.2f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(DimenUtil.dp2Pixel(context, 10f));

        tickHeight = DimenUtil.dp2Pixel(context, 2f);
        textMargin = DimenUtil.dp2Pixel(context, 6f);
    }

    public void setAMapDelegate(IAMapDelegate mapDelegate) {
        this.mapDelegate = mapDelegate;
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        textPaint.setColor(color);
    }

    public final void onCameraChange() {
        if (mapDelegate != null) {
            try {
                float level = mapDelegate.getPreciseLevel(1);
                if (centerPoint != null) {
                    mapDelegate.getGeoCenter(1, centerPoint);
                    // The geo-center comes in pixel coordinates and is converted to latitude and
                    // longitude with 20 passed as the level. Only the latitude is used, to shrink
                    // metres per pixel away from the equator.
                    DPoint latLong = VirtualEarthProjection.pixelsToLatLong(this.centerPoint.x, this.centerPoint.y, 20);
                    float scale = mapDelegate.getMapZoomScale();
                    // Ground resolution follows the Web Mercator formula cos(lat) × 2π × 6378137 /
                    // (2^level × 256). At the equator and level 10 this is about 152.9 m per
                    // pixel, so the 10,000 m step gives a bar of about 65 px at zoom scale 1,
                    // labelled 10km.
                    double meterPerPx = (float) (Math.cos(latLong.y * Math.PI / 180.0) * 2.0 * Math.PI * 6378137 / (Math.pow(2, level) * 256.0));
                    int distance = scaleLevels[(int) level];
                    this.scaleLength = (int) (distance / (scale * meterPerPx));
                    if (distance < 1000) {
                        scaleText = String.format("%sm", distance);
                    } else {
                        // Integer division gives whole kilometres, so 2000 prints 2km. Distances
                        // under 1000 keep metres, for example 500m.
                        scaleText = String.format("%skm", distance / 1000);
                    }
                    // The DPoint is recycled once its latitude has been read. postInvalidate lets
                    // the redraw request come from a non-UI thread.
                    latLong.recycle();
                    postInvalidate();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until onCameraChange has produced a positive length and a label, and
        // the base point has positive coordinates.
        if (scaleLength <= 0) {
            return;
        }

        if (scaleText == null || scaleText.length() <= 0) {
            return;
        }

        if (basePointX <= 0 || basePointY <= 0) {
            return;
        }

        textPaint.getTextBounds(scaleText, 0, scaleText.length(), textBounds);
        // The label is centred over the bar: with a 65 px bar and 25 px wide text, it starts 20 px
        // right of basePointX.
        float textDrawX = basePointX + (scaleLength - textBounds.width()) / 2.f;
        float textDrawY = basePointY - textBounds.height() + textMargin;
        canvas.drawText(scaleText, textDrawX, textDrawY, textPaint);

        // 左侧
        canvas.drawLine(basePointX, basePointY, basePointX, basePointY - tickHeight, linePaint);

        // 中间
        canvas.drawLine(basePointX, basePointY, basePointX + scaleLength, basePointY, linePaint);

        // 右侧
        canvas.drawLine(basePointX + scaleLength, basePointY, basePointX + scaleLength, basePointY - tickHeight, linePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Each resize resets the base point to 20 px from the left and 4 dp above the bottom,
        // replacing any earlier setBasePoint values.
        basePointX = 20f;
        basePointY = h - DimenUtil.dp2Pixel(getContext(), 4f);
    }

    public void setBasePoint(float x, float y) {
        // Non-positive coordinates are ignored, so either axis can be kept as it is.
        if (x > 0) {
            basePointX = x;
        }

        if (y > 0) {
            basePointY = y;
        }
        postInvalidate();
    }
}
