/*
 * Flashes two over-speed edge images at the left and right edges, pulsing their opacity while the
 * speed exceeds the highest camera limit by at least 10%. updateSpeed only stores the speed;
 * flashing starts or stops only in updateSpeedCamera through refreshStatus, so a new speed takes
 * effect at the next camera update. The images are chosen by orientation and scaled to the view
 * height in onSizeChanged, or in updateSpeedCamera once the size is known. While canDraw is true,
 * each onDraw steps the alpha and posts another invalidate 50 ms later. Once it is false, onDraw
 * returns without posting, which ends the loop.
 */
package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.model.AMapNaviCameraInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

/**
 * 超速prompt
 */
public class NaviOverspeedView extends View {
    private static final String TAG = "NaviOverspeedView";
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private int cameraSpeed;
    private int speed;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Current opacity, kept between 0 and 255.
     */
    private int alpha;
    /**
     * True while flashing; only refreshStatus changes it.
     */
    private AtomicBoolean canDraw = new AtomicBoolean(false);
    /**
     * Direction of the pulse: rising toward 255, or falling toward 0.
     */
    private boolean alphaIncreasing = true;

    public NaviOverspeedView(Context context) {
        this(context, null);
    }

    public NaviOverspeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviOverspeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending redraw before a new one
     * is posted.
     */
    private Runnable invalidateRunnable = this::postInvalidate;

    /**
     * Decodes the landscape or portrait images on every call. A side is rescaled only when its
     * source height differs from the target height or no scaled bitmap exists yet. Width keeps the
     * aspect ratio: a 120x300 source at height 600 becomes 240x600. When the computed width or the
     * height is not positive, the previous bitmap is kept. width is only logged.
     */
    private void scaleBitmaps(int width, int height) {
        Bitmap leftSrc;
        Bitmap rightSrc;
        if (OrientationManager.get().isLand(getContext())) {
            leftSrc = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_img_overspeed_left_horizontal);
            rightSrc = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_img_overspeed_right_horizontal);
        } else {
            leftSrc = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_img_overspeed_left_vertical);
            rightSrc = BitmapFactory.decodeResource(getResources(), R.drawable.theme_ivi_map_img_overspeed_right_vertical);
        }
        int leftWidth = leftSrc.getWidth();
        int leftHeight = leftSrc.getHeight();
        if (leftHeight != height || leftBitmap == null) {
            //scale bitmap
            int newWidth = (int) ((float) height * leftWidth / leftHeight);
            String logMsg = String.format("scaleBitmap() view:(%s*%s) left:(%s*%s) dest:(%s*%s)", width, height, leftWidth, leftHeight, newWidth, height);
            L.d(TAG, logMsg);
            if (newWidth > 0 && height > 0) {
                leftBitmap = Bitmap.createScaledBitmap(leftSrc, newWidth, height, false);
            }
        }

        int rightWidth = rightSrc.getWidth();
        int rightHeight = rightSrc.getHeight();
        if (rightHeight != height || rightBitmap == null) {
            //scale bitmap
            int newWidth = (int) ((float) height * rightWidth / rightHeight);
            String logMsg = String.format("scaleBitmap() view:(%s*%s) right:(%s*%s) dest:(%s*%s)", width, height, rightWidth, rightHeight, newWidth, height);
            L.d(TAG, logMsg);
            if (newWidth > 0 && height > 0) {
                rightBitmap = Bitmap.createScaledBitmap(rightSrc, newWidth, height, false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!canDraw.get()) {
            return;
        }
        // Alpha moves 26 per frame: rising 0, 26, …, 234, then 260 is clamped to 255 and it turns.
        // Falling 229, …, 21, then -5 is clamped to 0 and it turns again, about ten frames each
        // way.
        if (leftBitmap != null && rightBitmap != null) {
            //draw
            if (alphaIncreasing) {
                alpha += 26f;
                if (alpha >= 255) {
                    alpha = 255;
                    alphaIncreasing = false;
                }
            } else {
                alpha -= 26f;
                if (alpha <= 0) {
                    alpha = 0;
                    alphaIncreasing = true;
                }
            }
            paint.setAlpha(alpha);
            canvas.drawBitmap(leftBitmap, 0, 0, paint);
            // Aligns the right image with the view's right edge.
            float rightX = getWidth() - rightBitmap.getWidth();
            canvas.drawBitmap(rightBitmap, rightX, 0, paint);
            // Schedules the next frame, and this keeps the pulse going until canDraw turns false.
            postDelayed(invalidateRunnable, 50);
        } else {
            // Nothing is posted on this branch, so the loop stops until refreshStatus posts again.
            L.w(TAG, "mLeftBitmap: " + leftBitmap + "  mRightBitmap: " + rightBitmap);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rescales when either bitmap's height no longer matches the new height, or when one is
        // still missing.
        if (leftBitmap != null && rightBitmap != null) {
            int leftHeight = leftBitmap.getHeight();
            int rightHeight = rightBitmap.getHeight();
            if (leftHeight != h || rightHeight != h) {
                scaleBitmaps(w, h);
                return;
            }
        } else {
            scaleBitmaps(w, h);
        }
    }

    public void updateSpeed(float speed) {
        // Only stored; nothing is redrawn until updateSpeedCamera runs.
        this.speed = (int) speed;
    }

    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        // Reset first, so a null or empty array means no limit; otherwise the highest camera limit
        // is used.
        cameraSpeed = 0;
        if (cameraInfos != null && cameraInfos.length > 0) {
            for (AMapNaviCameraInfo cameraInfo : cameraInfos) {
                cameraSpeed = Math.max(cameraSpeed, cameraInfo.getCameraSpeed());
            }
        }
        // With no limit, the next flash starts from transparent and rising.
        if (cameraSpeed == 0) {
            //reset alpha
            alpha = 0;
            alphaIncreasing = true;
        }
        // Scales lazily when onSizeChanged could not, but only once the view has a non-zero size.
        if (leftBitmap == null || rightBitmap == null) {
            int width = getWidth();
            int height = getHeight();
            L.w(TAG, "set bitmap ! width = " + width + ", height = " + height);
            if (width != 0 && height != 0) {
                scaleBitmaps(width, height);
            }
        }
        refreshStatus();
    }

    private void refreshStatus() {
        // The excess must be at least 10% of the limit. With a limit of 60, speed 65 (excess 5,
        // below 6) returns early and leaves canDraw unchanged, so an ongoing flash continues;
        // speed 66 starts flashing.
        if (cameraSpeed > 0 && (speed > cameraSpeed)) {
            float subSpeed = speed - cameraSpeed;
            if (subSpeed < cameraSpeed * 0.1f) {
                String message = String.format("refreshStatus() return because speed:%s cameraSpeed:%s", speed, cameraSpeed);
                L.d(TAG, message);
                return;
            }
            // Only the change from off to on posts a redraw; when already on, it returns.
            if (!canDraw.get()) {
                canDraw.set(true);
            } else {
                return;
            }
        } else {
            // Only the change from on to off posts a redraw; when already off, it returns.
            if (canDraw.get()) {
                canDraw.set(false);
            } else {
                return;
            }
        }
        L.d(TAG, "refreshStatus() canDraw.get(): " + canDraw.get());
        // Cancels any pending frame before posting one, so only one redraw loop runs. When turning
        // off, that redraw returns early, leaving the view blank and posting nothing more.
        removeCallbacks(invalidateRunnable);
        post(invalidateRunnable);
    }
}
