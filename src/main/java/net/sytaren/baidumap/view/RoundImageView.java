/*
 * An ImageView that clips its drawing to a rectangle with square top corners and bottom corners
 * rounded by 8 dp. The Path and RectF are allocated once in init and reused on every draw.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.sytaren.baidumap.utils.DisplayUtil;

public class RoundImageView extends ImageView {
    private Path mPath;
    private RectF mRect;

    public RoundImageView(Context context) {
        super(context);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mPath = new Path();
        mRect = new RectF();
    }

    /**
     * The path is reused and reset on each draw, so it holds only the current round rect.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0,getWidth(), getHeight());
        // The radius is converted from dp on every draw. radii holds an x and a y radius for each
        // of the four corners, in clockwise order starting at top-left.
        int px = DisplayUtil.dp2Px(getContext(), 8f);
        float[] radii = {
                0, 0, // top-left
                0, 0, // top-right
                px, px, // bottom-right
                px, px  //bottom-left
        };
        mPath.reset();
        mPath.addRoundRect(mRect, radii, Path.Direction.CW);
        // The clip is set before super.onDraw draws the image, so the drawing stays inside the
        // rounded shape.
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
