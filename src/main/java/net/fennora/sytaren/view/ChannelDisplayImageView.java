/*
 * Draws the image as a bitmap with rounded corners, and sizes its height from the measured width
 * and a width:height ratio. onDraw does not call the superclass, so only BitmapDrawable content is
 * painted. That bitmap is scaled to the canvas size and painted as a round rect through a
 * BitmapShader on one Paint shared by every instance, and its shader is replaced on each draw.
 * setPWithAndHeight supplies the ratio and must be called with a non-zero height before a measure
 * pass that has a drawable.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.L;

public class ChannelDisplayImageView extends AppCompatImageView {

    private int aspectWidth, aspectHeight;
    /**
     * Static, so all instances reuse this Paint and each onDraw overwrites its shader before
     * drawing.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float roundCorner;

    public ChannelDisplayImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    public ChannelDisplayImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelDisplayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChannelDisplayImageView, defStyle, defStyle);
        // Corner radius for drawRoundRect; when the attribute is absent the fallback is defStyle,
        // which is 0 from the shorter constructors.
        roundCorner = ta.getDimension(R.styleable.ChannelDisplayImageView_channelRoundCorner, defStyle);
        ta.recycle();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Drawable d = getDrawable();

        if (d == null) {
            return;
        }

        // A drawable with zero intrinsic width and height has nothing to scale, so drawing stops
        // before the canvas is saved.
        if (d.getIntrinsicHeight() == 0 && d.getIntrinsicWidth() == 0) {
            return; // nothing to draw
        }
        // The clip to padding is undone by restoreToCount at the end, so it does not leak into
        // later drawing on this canvas.
        final int saveCount = canvas.getSaveCount();
        canvas.save();
        if (getCropToPadding()) {
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                    scrollX + getRight() - getLeft() - getPaddingRight(),
                    scrollY + getBottom() - getTop() - getPaddingBottom());
        }
        if (d instanceof BitmapDrawable) {
            //缩放到画布大小后用BitmapShader绘制圆角，绘制后回收缩放出的图
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            // Scales to the canvas, not to the view bounds used for the rect below. When the size
            // already matches, the call can return the source bitmap itself.
            Bitmap img = Bitmap.createScaledBitmap(bitmap, width, height, false);
            paint.setShader(new BitmapShader(img, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), roundCorner, roundCorner, paint);
            // Only a newly made scaled copy is recycled; the drawable's own bitmap is left alone.
            if (bitmap != img) {
                img.recycle();
                L.e("Bitmap", "ChannelDisplayImageView onDraw recycle " + img);

            }

        }


        canvas.restoreToCount(saveCount);


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a drawable, the height is width divided by the ratio: width 300 with ratio 16:9
        // gives 300 / 1.777 = 168.75, stored as 168. Without one, normal ImageView measuring
        // applies.
        Drawable d = getDrawable();
        if (d != null) {
            int ww = View.MeasureSpec.getSize(widthMeasureSpec);
            int hh = (int) (ww / (aspectWidth * 1.0f / aspectHeight));
            setMeasuredDimension(ww, hh);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setPWithAndHeight(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
    }
}
