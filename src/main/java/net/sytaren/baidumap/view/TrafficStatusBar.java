/*
 * Draws a vertical bar that fills the whole view with the background paint (green), then paints a
 * gray progress rectangle rising from the bottom in proportion to mProgress / mMax. setProgress
 * stores the value and calls invalidate, so the bar is redrawn on the next onDraw.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 竖式进度条
 * 背景色铺满整个控件，进度色按 mProgress / mMax 的比例从底部向上绘制
 */
@SuppressWarnings("all")
public class TrafficStatusBar extends View {

	///背景颜色
    private Paint mBackgroundPaint;
	///进度颜色
	private Paint mProgressPaint;

	///进度参考
	private double mProgress;
	///最大
	private int mMax;


	/** Constructor */
	public TrafficStatusBar(Context context) {
        super(context);
        init();
    }

	/** Constructor */
	public TrafficStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	/** Constructor */
	public TrafficStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/** Initialize */
	private void init() {
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setColor(Color.GREEN);
		mBackgroundPaint.setStyle(Paint.Style.FILL);

		mProgressPaint = new Paint();
		mProgressPaint.setColor(Color.GRAY);
		mProgressPaint.setStyle(Paint.Style.FILL);

		mProgress = 0;

		// Nothing in this class changes mMax from 1, so progress works as a fraction: 0 paints no
		// gray and 1.0 paints the full height.
		mMax = 1;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes are taken straight from the specs and the mode is ignored, so a wrap_content
		// (AT_MOST) spec gets the whole size the parent offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The top of the gray part is height - height * mProgress / mMax. For example, height 200
		// and progress 0.25 give a top of 200 - 50 = 150. Progress above 1 gives a negative top,
		// so the whole bar is covered. Negative progress puts the top below the bottom, so no gray
		// is drawn.
		int width = getWidth();
		int height = getHeight();


		///绘制背景
		canvas.drawRect(0, 0, width, height, mBackgroundPaint);

		///根据当前进度与最大值从底部绘制进度部分
		canvas.drawRect(0 , height - (int)(( height * mProgress) / (float)mMax), width, height, mProgressPaint);
	}

	/**
	 * 外部传参控制
	 * @param pos
	 */
	public void setProgress(double pos) {
		mProgress = pos;
		invalidate();
	}

}
