/*
 * Lets the user pan and pinch a picture by editing its image matrix, then renders the view into a
 * bitmap cut to the square that ClipView computes. Every touch event goes to the scale detector
 * first. Pans are applied only when no pinch is running, and clip() reads the result through the
 * view's normal drawing.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture of the avatar clipping page: dragged and pinched by the user; clip() cuts out what
 * lies inside ClipView's square.
 */
public class ClipImageView extends AppCompatImageView {
    private float lastX;
    private float lastY;
    private final ScaleGestureDetector scaleDetector;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed, or the image view would ignore the matrices set below.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Works on a copy of the current matrix and sets it back, so each pinch step adds
                // to all earlier pans and zooms, scaling around the focus point of the fingers.
                android.graphics.Matrix matrix = new android.graphics.Matrix(getImageMatrix());
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // Returning true on DOWN keeps the following MOVE events coming to this view.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    android.graphics.Matrix matrix = new android.graphics.Matrix(getImageMatrix());
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                // The last position is updated even while pinching, so the first pan after a pinch
                // starts from the current finger and does not jump.
                lastX = event.getX();
                lastY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The part of the shown picture inside the clipping square, or null before the view is laid
     * out.
     */
    public Bitmap clip() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // Uses this view's own size, so the square matches ClipView's frame only when both views
        // have the same size; e.g. 1000×800 gives a 640×640 bitmap and a canvas shifted by (-180,
        // -80).
        RectF rect = ClipView.clipRect(getWidth(), getHeight());
        Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-rect.left, -rect.top);
        draw(canvas);
        return bitmap;
    }
}
