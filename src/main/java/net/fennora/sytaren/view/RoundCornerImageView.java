/*
 * Draws its image as a center-cropped bitmap shader filling a rounded rectangle, with a stroked
 * border of configurable width and color on the same rectangle. Each way of setting an image turns
 * it into a bitmap, and updateShader rebuilds the shader, its scale-and-offset matrix and both
 * rectangles; it also runs on size and border-width changes. onDraw only paints the stored
 * rectangles. Updates requested while ImageView itself is constructing are deferred until this
 * constructor finishes.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.fennora.sytaren.common.R;

public class RoundCornerImageView extends ImageView {
    private static final ScaleType centerCropScaleType = ScaleType.CENTER_CROP;
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private final RectF imageRect = new RectF();
    private final RectF borderRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint borderPaint = new Paint();
    private int borderColor = 0;
    private int borderWidth = 0;
    private float cornerSize = 10;

    private Bitmap sourceBitmap;
    private int bitmapHeight;
    private int bitmapWidth;
    private BitmapShader bitmapShader;

    /**
     * These flags and sourceBitmap have no initializers, so values written by overridden setters
     * running inside ImageView's constructor survive; updateShader cannot run then because the
     * final paints, rects and matrix are not yet assigned.
     */
    private boolean isConstructed;
    private boolean pendingUpdate;

    public RoundCornerImageView(Context context) {
        this(context, null);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Calls ImageView's setter directly because the override below only checks its argument
        // and never passes it on.
        super.setScaleType(centerCropScaleType);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.round_corner_image_view, defStyleAttr, 0);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.round_corner_image_view_sytaren_border_width, 0);
        borderColor = typedArray.getColor(R.styleable.round_corner_image_view_sytaren_border_color, 0);
        cornerSize = typedArray.getFloat(R.styleable.round_corner_image_view_sytaren_corner_size, 10);

        typedArray.recycle();

        isConstructed = true;

        // Applies an image that was set while ImageView was still constructing.
        if (pendingUpdate) {
            updateShader();
            pendingUpdate = false;
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // A BitmapDrawable's own bitmap is used as is; other drawables are drawn into a new
        // ARGB_8888 bitmap, and running out of memory yields null.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                // A ColorDrawable becomes a single pixel that the shader stretches; other
                // drawables use their intrinsic size, raised to one pixel when it is not positive
                // because createBitmap throws otherwise.
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            } else {
                bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), bitmapConfig);
            }
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return this.borderWidth;
    }

    @Override
    public ScaleType getScaleType() {
        return centerCropScaleType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            return;
        }
        // Image and border share one rectangle and corner radius, with the border stroke drawn
        // over the image's edge.
        canvas.drawRoundRect(this.imageRect, cornerSize, cornerSize, imagePaint);
        canvas.drawRoundRect(this.borderRect, cornerSize, cornerSize, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    public void setBorderColor(int color) {
        if (color == borderColor) {
            return;
        }
        // Color only affects the paint, so a repaint is enough; border width goes through
        // updateShader because the rectangles depend on it.
        borderColor = color;
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(int width) {
        if (width == borderWidth) {
            return;
        }
        borderWidth = width;
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        sourceBitmap = bitmap;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        sourceBitmap = drawableToBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        sourceBitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Only CENTER_CROP is accepted, and even then nothing more happens, since scaling is done
        // by the shader matrix.
        if (scaleType != centerCropScaleType) {
            throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
        }
    }

    private void updateShader() {
        if (!isConstructed) {
            pendingUpdate = true;
            return;
        }
        // With no bitmap the previous shader and rectangles are left in place.
        if (sourceBitmap == null) {
            return;
        }
        bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setAntiAlias(true);
        imagePaint.setShader(bitmapShader);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        bitmapHeight = sourceBitmap.getHeight();
        bitmapWidth = sourceBitmap.getWidth();
        // Both rectangles are inset by borderWidth on every side; imageRect ends up equal to
        // borderRect.
        borderRect.set(borderWidth + 0, borderWidth + 0, getWidth() - borderWidth, getHeight() - borderWidth);
        imageRect.set(borderWidth, borderWidth, borderRect.width() + borderWidth, borderRect.height() + borderWidth);
        shaderMatrix.set(null);
        float scale;
        float dx;
        float dy = 0.0F;
        // Compares aspect ratios by cross-multiplying: a relatively wider bitmap is scaled to the
        // rectangle's height and centered horizontally, otherwise to its width and centered
        // vertically. Example with a 300x200 rectangle and 600x300 bitmap: 600 * 200 > 300 * 300,
        // so scale = 200 / 300 and dx = (300 - 400) / 2 = -50.
        if (bitmapWidth * imageRect.height() > imageRect.width() * bitmapHeight) {
            scale = imageRect.height() / bitmapHeight;
            dx = (imageRect.width() - bitmapWidth * scale) * 0.5F;
        } else {
            scale = imageRect.width() / bitmapWidth;
            dy = (imageRect.height() - bitmapHeight * scale) * 0.5F;
            dx = 0.0F;
        }

        shaderMatrix.setScale(scale, scale);
        // Offsets are rounded by adding 0.5 and truncating, then shifted by the border; a dx of
        // -50 becomes (int) -49.5 = -49.
        shaderMatrix.postTranslate((int) (dx + 0.5F) + borderWidth, (int) (dy + 0.5F) + borderWidth);
        bitmapShader.setLocalMatrix(shaderMatrix);
        invalidate();
    }
}
