/*
 * Draws a battery icon and keeps it current with the device battery. The constructor derives every
 * size once from attributes, onMeasure adds padding and the cap to those sizes, and onDraw paints
 * the outline, the cap, a fill proportional to the level and a lightning bitmap while charging.
 * The nested BatteryMonitor registers for the battery-changed broadcast when the view is attached
 * and unregisters on detach. It feeds level and charging state back through setPower and
 * setCharging, which each trigger a redraw.
 */
package net.sytaren.baidumap.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import net.fennora.sytaren.baidumap.R;

public class BatteryView extends View {
    /**
     * Created in the constructor but registered only between attach and detach.
     */
    private BatteryMonitor batteryMonitor;
    private boolean isCharging;

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The derived sizes below depend on these attributes, and the array is recycled once they
        // have been read.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.BatteryView);
        mBatteryColor = mTypedArray.getColor(R.styleable.BatteryView_batteryColor, Color.WHITE);
        mOrientation = mTypedArray.getInt(R.styleable.BatteryView_android_orientation, 0);
        // Defaults are 50 dp by 40 dp scaled by SCALE, so 20 dp by 16 dp; at density 2 that is 40
        // px by 32 px.
        mBodyWidth = mTypedArray.getDimension(
                R.styleable.BatteryView_bodyWidth, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm) * SCALE
        );
        mBodyHeight = (int) mTypedArray.getDimension(
                R.styleable.BatteryView_bodyHeight, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, dm) * SCALE
        );
        // Cap, corner radius and frame follow the longer and shorter sides: for 40 by 32 px the
        // cap is 5.6 px wide and about 19.8 px tall, the radius is 2 px, and the frame and inner
        // gap are 3.2 px each.
        float longerSide = Math.max(mBodyWidth, mBodyHeight);
        float shorterSide = Math.min(mBodyWidth, mBodyHeight);
        mHeadWidth = longerSide * 0.14f;
        roundRadius = longerSide * 0.05f;
        mHeadHeight = 0.618f * shorterSide;
        mBodyFrame = shorterSide * 0.1f;
        mInsideSpace = mBodyFrame;
        mTypedArray.recycle();

        // The lightning bitmap is centred across the body width and fitted vertically into the
        // space inside the frame and gap; drawBitmap scales the source rect into this destination
        // rect.
        mLevinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery_levin);
        mLevinScr.left = 0;
        mLevinScr.top = 0;
        mLevinScr.right = mLevinBitmap.getWidth();
        mLevinScr.bottom = mLevinBitmap.getHeight();
        mLevinDst.left = (int) ((mBodyWidth - mLevinBitmap.getWidth()) / 2);
        mLevinDst.top = (int) (mBodyFrame + mInsideSpace);
        mLevinDst.right = mLevinDst.left + mLevinBitmap.getWidth();
        mLevinDst.bottom = (int) (mBodyHeight - mBodyFrame - mInsideSpace);

        mDebugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDebugPaint.setColor(Color.argb(96, 255, 34, 34));
        mDebugPaint.setStyle(Paint.Style.FILL);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so the cap is
        // square where it meets the body and rounded on its outer side.
        mHeadRadius = new float[]{0, 0, 2 * roundRadius, 2 * roundRadius, 2 * roundRadius, 2 * roundRadius, 0, 0};

        batteryMonitor = new BatteryMonitor(getContext(), this);
    }

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Paint mPaint;
    private Paint mDebugPaint;
    private Bitmap mLevinBitmap;

    private int mOrientation;
    private float mHeadWidth;
    private float mHeadHeight;
    private float mBodyWidth;
    private int mBodyHeight;
    private int mBatteryColor;
    /**
     * Charge in percent; shows 50 until the first broadcast arrives.
     */
    private float mPower = 50f;
    private float mBodyFrame;
    private float mInsideSpace;
    private Rect mLevinScr = new Rect();
    private Rect mLevinDst = new Rect();

    private static final boolean isDebug = false;
    private RectF mHeadRectF = new RectF();
    private Path mHeadPath = new Path();
    private float roundRadius;
    private float[] mHeadRadius;
    /**
     * At or below this percentage the outline, cap and fill are drawn red.
     */
    private static final int WARNING_SCALE = 19;
    /**
     * Only shrinks the default sizes; sizes given as attributes are used unchanged.
     */
    private static final float SCALE = 0.4f;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float wWidth;
        // An exact spec is taken as is; otherwise the content size is used without checking an
        // AT_MOST limit.
        if (widthMode == MeasureSpec.EXACTLY){
            wWidth = widthSize;
        }else {
            // Orientation 0 lays the cap beside the body, so the cap adds to the width; other
            // values add it to the height instead.
            if (mOrientation == 0) {
                wWidth = getPaddingLeft() + mBodyWidth + mHeadWidth + getPaddingRight();
            } else {
                wWidth = getPaddingLeft() + mBodyWidth + getPaddingRight();
            }
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        float wHeight;
        if (heightMode == MeasureSpec.EXACTLY){
            wHeight = heightSize;
        }else {
            if (mOrientation != 0) {
                wHeight = getPaddingTop() + mBodyHeight + mHeadHeight + getPaddingBottom();
            } else {
                wHeight = getPaddingTop() + mBodyHeight + getPaddingBottom();
            }
        }

        setMeasuredDimension((int) wWidth, (int) wHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOrientation == 0) {
            drawLand(canvas);
        } else {
            drawPort(canvas);
        }
    }

    private void drawPort(Canvas canvas) {
    }

    private void drawLand(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mBodyFrame);
        // The colour set here stays on the paint for the cap and the fill drawn below.
        mPaint.setColor(mPower <= WARNING_SCALE ? Color.RED : mBatteryColor);
        float l = getPaddingLeft();
        float t = getPaddingTop();
        float r = l + mBodyWidth;
        float b = t + mBodyHeight;
        // A stroke straddles its path, so insetting by half the frame keeps the outline inside the
        // body box.
        canvas.drawRoundRect(l + mBodyFrame / 2, t + mBodyFrame / 2, r - mBodyFrame / 2, b - mBodyFrame / 2, roundRadius, roundRadius, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mHeadRectF.left = r;
        mHeadRectF.top = (mBodyHeight - mHeadHeight) / 2 + t;
        // Only half of mHeadWidth is used as the drawn cap width.
        mHeadRectF.right = mHeadRectF.left + mHeadWidth / 2;
        mHeadRectF.bottom = mHeadRectF.top + mHeadHeight;
        mHeadPath.reset();
        mHeadPath.addRoundRect(mHeadRectF, mHeadRadius, Path.Direction.CW);
        canvas.drawPath(mHeadPath, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        float power_l = l + mBodyFrame + mInsideSpace;
        // Inner width times the percentage, truncated: with a 40 px body and a 3.2 px frame and
        // gap, the inner span is 27.2 px, and 50 percent gives 13 px.
        float power_width = (int) ((r - mBodyFrame - mInsideSpace - power_l) * (mPower / 100));
        float power_r = power_l + power_width;
        canvas.drawRoundRect(power_l, t + mBodyFrame + mInsideSpace, power_r, b - mBodyFrame - mInsideSpace, roundRadius, roundRadius, mPaint);

        if(isCharging){
            canvas.drawBitmap(mLevinBitmap, mLevinScr, mLevinDst, null);
        }
    }

    public void setPower(int power) {
        // Only the lower bound is clamped.
        mPower = power;
        if (mPower < 0) {
            mPower = 0;
        }
        invalidate();
    }

    public void setBatteryColor(int color) {
        mBatteryColor = color;
        invalidate();
    }

    public void setCharging(boolean charging) {
        isCharging = charging;
        invalidate();
    }

    private static class BatteryMonitor {
        private Context context;
        private BroadcastReceiver mBatteryReceiver;
        private boolean isRegister;
        private BatteryView batteryView;

        private BatteryMonitor(Context context, BatteryView owner) {
            this.context = context;
            this.batteryView = owner;
        }

        /**
         * Calling this again while registered does nothing; after a stop the receiver is built
         * anew, because stop clears it.
         */
        synchronized void start() {
            if (!isRegister) {
                if (mBatteryReceiver == null) {
                    mBatteryReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Missing extras default to level 0 of scale 100; a full battery also
                            // counts as charging, so the lightning shows.
                            if (Intent.ACTION_BATTERY_CHANGED.equalsIgnoreCase(intent.getAction())) {
                                int level = intent.getIntExtra("level", 0);
                                int scale = intent.getIntExtra("scale", 100);
                                setBatteryStatus(level, scale);
                                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                                setCharging(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                            }
                        }
                    };
                    // On O and later the exported flag is passed; earlier releases use the
                    // two-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
                    } else {
                        context.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    }
                }
                isRegister = true;
            }
        }

        /**
         * Unregistering and dropping the receiver lets a later start register again, so attach and
         * detach can repeat.
         */
        synchronized void stop() {
            if (isRegister) {
                if (mBatteryReceiver != null) {
                    context.unregisterReceiver(mBatteryReceiver);
                    mBatteryReceiver = null;
                }
                isRegister = false;
            }
        }

        void setBatteryStatus(float level, float scale) {
            // Negative levels are ignored; level 45 of scale 50 gives 90 percent.
            if (level < 0) {
                return;
            }
            batteryView.setPower((int) (100 * level / scale));
        }

        void setCharging(boolean isCharging) {
            batteryView.setCharging(isCharging);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts from here until detach, when stop unregisters the receiver.
        batteryMonitor.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        batteryMonitor.stop();
    }
}
