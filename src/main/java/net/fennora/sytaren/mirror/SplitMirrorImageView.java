/*
 * Draws the current bitmap in one of three ways, chosen by how its size compares with the view's
 * measured size and its margins. If the sizes match it is drawn as is; if the bitmap matches the
 * size including margins it is scaled down to the view; otherwise its top-left region is cropped.
 * setOrientation changes the margins and the rounded clip, and that changes the measured size and
 * so which branch onDraw takes.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * 支持图像裁切的图片View 用来解决host端投射过来的图像可能尺寸与车机屏幕不一致时
 * 通过裁切的方法使图像在车机上正确显示。
 */
public class SplitMirrorImageView extends View {

    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private Bitmap bitmap;
    /**
     * Null means no orientation has been set yet, so the first setOrientation call always applies.
     */
    private Boolean orientation = null;
    private final Matrix matrix = new Matrix();
    /**
     * This margin is used for the left and right margins in landscape.
     */
    private final int margin;

    public SplitMirrorImageView(Context context) {
        this(context, null);
    }

    public SplitMirrorImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitMirrorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        margin = DimenUtil.getDimensionPixelSize(getContext(), R.dimen.r_4);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while there is no bitmap or it has been recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // The cast requires the parent to give MarginLayoutParams; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
        int m_left = lp.leftMargin;
        int m_top = lp.topMargin;
        int m_right = lp.rightMargin;
        int m_bottom = lp.bottomMargin;

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();

        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        if (bmpWidth == viewWidth && bmpHeight == viewHeight) {
            //不需要裁剪 也不需要缩放
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else if (bmpWidth == (viewWidth + m_left + m_right)
                && bmpHeight == (viewHeight + m_top + m_bottom)) {
            //不需要裁剪 只需要缩放 若bitmap尺寸是含边距的尺寸
            matrix.reset();
            // For a 1000x600 view with 8 px side margins and a 1016x600 bitmap, x is scaled by
            // about 0.984 and y by 1.0.
            matrix.setScale(viewWidth * 1.0f / bmpWidth, viewHeight * 1.0f / bmpHeight);
            canvas.drawBitmap(bitmap, matrix, null);
        } else {
            //只需要裁剪 不需要缩放
            srcRect.right = viewWidth;
            srcRect.bottom = viewHeight;

            dstRect.right = viewWidth;
            dstRect.bottom = viewHeight;
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        // postInvalidate schedules the redraw, and it may be called from a thread other than the
        // UI thread.
        this.bitmap = bitmap;
        postInvalidate();
    }

    public void setOrientation(boolean landscape) {
        if (orientation == null || orientation != landscape) {
            orientation = landscape;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            if (landscape) {
                // In landscape the view gets side margins and rounded corners; in portrait it has
                // no margins and no rounding.
                lp.leftMargin = lp.rightMargin = margin;
                lp.topMargin = lp.bottomMargin = 0;
                OutlineProvider.clipRoundRect(this, R.dimen.r_2);
            } else {
                lp.leftMargin = lp.rightMargin = 0;
                lp.topMargin = lp.bottomMargin = 0;
                OutlineProvider.clipRoundRect(this, 0.0F);
            }
            // Applying the params changes the view's size, which is what lets a bitmap sized with
            // the margins reach the scaling branch.
            setLayoutParams(lp);
        }
    }
}
