/*
 * Draws a filled downward-pointing triangle: the top edge spans the full width and the apex sits
 * at the bottom centre. The path is rebuilt on every size change, so the shape always fits the
 * view's bounds.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.theme.ThemeManager;

public class ArrowView extends View {
    private Paint paint;
    private Path path;

    public ArrowView(Context context) {
        this(context, null);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The fill uses the theme's popup background colour.
        initPaintAndPath();
        paint.setColor(ThemeManager.get().getTheme().color(R.color.c_popup_bg));
    }

    /**
     * The constructor runs this before layout, so getWidth() and getHeight() are still 0 here.
     * onSizeChanged replaces the path once a real size is known.
     */
    private void initPaintAndPath() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setStyle(Paint.Style.FILL);//充满
        // This colour is replaced by the theme colour right after the constructor calls this
        // method.
        paint.setColor(Color.RED);

        path = new Path();
        path.moveTo(0, 0);//起点
        path.lineTo(getWidth(), 0);//第二个点
        path.lineTo(getWidth() / 2, getHeight());//第三个点
        path.close(); // 闭合
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: for 40x20 the points are (0,0), (40,0) and (20,20). Integer division puts the
        // apex at 20 for width 40, and at 20 for width 41.
        super.onSizeChanged(w, h, oldw, oldh);
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(w, 0);
        path.lineTo(w / 2, h);
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
