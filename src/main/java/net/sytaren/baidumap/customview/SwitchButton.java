/*
 * Draws a rounded bar split into equal-width cells, one per text item from the layout's items
 * attribute, and lets the user pick a cell by tapping it. The constructor reads the colors,
 * padding, radius, text size and the semicolon-separated items. onDraw paints the background and
 * every label, then the selected cell's inset highlight with its label on top. A finger-up touch
 * or setSelectedIndex changes mSelectedIndex, redraws and calls the OnItemSelectedListener. Until
 * one of them runs, the index stays -1 and no highlight is drawn.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class SwitchButton extends View {

    private static final String TAG = "SwitchButton";

    private Paint mPaint;
    private List<String> mItems = new ArrayList<>();
    /**
     * -1 means nothing is selected; any other value is an index into mItems.
     */
    private int mSelectedIndex = -1; // 指示当前选中item的index

    // 背景颜色
    @ColorInt
    private int mBackgroundColor;
    // 选中后填充的颜色
    @ColorInt
    private int mForegroundColor;
    // 背景字体颜色
    @ColorInt
    private int mBackgroundTextColor;
    // 前景字体颜色
    @ColorInt
    private int mForegroundTextColor;
    // 选中块的内边距
    private float mEdgePadding;
    // 按钮圆角的半径
    private float mRadius;
    // 按钮上字的大小
    private float mTextSize;

    public SwitchButton(Context context) {
       this(context, null);
       L.d(">>>>>>>>>","SwitchButton1");
    }

    public SwitchButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
        L.d(">>>>>>>>>","SwitchButton2");
    }

    public SwitchButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        L.d(">>>>>>>>>","SwitchButton3");
        // Only the layout's own attributes are read here, because defStyleAttr goes to the
        // superclass but not to obtainStyledAttributes. Without attributes, colors default to
        // white fill and black text, and padding and radius default to zero.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        mBackgroundColor = typedArray.getColor(R.styleable.SwitchButton_backgroundColor, Color.WHITE);
        mForegroundColor = typedArray.getColor(R.styleable.SwitchButton_foregroundColor, Color.WHITE);
        mBackgroundTextColor = typedArray.getColor(R.styleable.SwitchButton_backgroundTextColor, Color.BLACK);
        mForegroundTextColor = typedArray.getColor(R.styleable.SwitchButton_foregroundTextColor, Color.BLACK);
        mEdgePadding = typedArray.getDimension(R.styleable.SwitchButton_edgePadding, 0);
        mRadius = typedArray.getDimension(R.styleable.SwitchButton_radius, 0);
        // getDimension returns raw pixels, so without a textSize attribute the text is 40 pixels
        // high regardless of density.
        mTextSize = typedArray.getDimension(R.styleable.SwitchButton_textSize, 40);
        L.d(TAG,"mBackgroundColor"+mBackgroundColor+" mForegroundColor"+mForegroundColor);
        L.d(TAG,"mEdgePadding"+mEdgePadding+" mRadius"+mRadius+" mTextSize"+mTextSize);
        String items = typedArray.getString(R.styleable.SwitchButton_items);
        if (!TextUtils.isEmpty(items)) {
            // String.split drops trailing empty strings, so "A;B;" gives two items while "A;;B"
            // keeps an empty middle item.
            String[] split = items.split(";");
            for (String s : split) {
                mItems.add(s);
                L.d(TAG,"item="+s);
            }
        } else {
            // This keeps mItems from ever being empty. Every cell-width division by mItems.size()
            // in onDraw, onTouchEvent and drawTextAtIndex depends on that.
            mItems.add(" ");  // 默认添加一个文字
        }
        typedArray.recycle();
        mPaint = new Paint();
        mPaint.setAntiAlias(true); // 开启抗锯齿
        // The text size is set once here; later drawing only changes the paint color.
        mPaint.setTextSize(mTextSize);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth  = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Only the size part of each spec is used, whatever its mode, so wrap_content gets the
        // full space the parent offers rather than a size based on the text.
        setMeasuredDimension(parentWidth,parentHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制背景
        mPaint.setColor(mBackgroundColor);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), mRadius, mRadius, mPaint);

        // 绘制每一个背景字体
       mPaint.setColor(mBackgroundTextColor);
        for (int i = 0; i < mItems.size(); i++) {
            drawTextAtIndex(canvas, i);
        }

        // 绘制前景
        int leftStart = mSelectedIndex * getWidth() / mItems.size();
        // Cell edges multiply before dividing, as in drawTextAtIndex. With width 300 and three
        // items, index 1 spans 100 to 200 and the last cell ends exactly at 300.
        int rightStart = (mSelectedIndex + 1) * getWidth() / mItems.size();
        if (mSelectedIndex > -1 && mSelectedIndex < mItems.size()) {

            mPaint.setColor(mForegroundColor);
            // The highlight is inset by mEdgePadding on every side, and its corner radius shrinks
            // by the same amount. With radius 20 and padding 4 the inner corners use 16 and follow
            // the outer curve.
            canvas.drawRoundRect(leftStart + mEdgePadding, mEdgePadding,
                    rightStart - mEdgePadding, getHeight() - mEdgePadding,
                    mRadius - mEdgePadding, mRadius - mEdgePadding, mPaint);
            // 绘制前景字体
            mPaint.setColor(mForegroundTextColor);
            // The label is drawn again in the foreground color, over the background-colored copy
            // painted earlier.
            drawTextAtIndex(canvas, mSelectedIndex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for DOWN and MOVE keeps this view as the gesture's target, so the UP
            // arrives here.
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // 根据点击x, y 的值判断点中了哪个索引
                int tempIndex = (int) (event.getX() / (getWidth() / mItems.size()));

                // With width 300 and three items each cell is 100 wide, so a release at x=250
                // gives 250/100 = 2. Re-tapping the selected cell or releasing past the right edge
                // changes nothing and fires no callback.
                if (tempIndex != mSelectedIndex && tempIndex >= 0 && tempIndex < mItems.size()) {
                    mSelectedIndex = tempIndex;
                    L.d(TAG,"mSelectedIndex="+mSelectedIndex);
                    invalidate();
                    if (mOnItemSelectedListener != null) {
                        mOnItemSelectedListener.onItemSelected(mSelectedIndex);
                    }
                } else {
                    L.d(TAG, "invalid index = " + tempIndex);
                }
                break;
            default:
                // Other actions, such as CANCEL, get View's default handling.
                return super.onTouchEvent(event);
        }
        return true;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * 设置选中的index
     * @param selectedIndex
     */
    public void setSelectedIndex(int selectedIndex) {
        // The rules match a tap: an unchanged or out-of-range index is ignored, and a real change
        // fires the listener even though it came from code.
        if (selectedIndex != mSelectedIndex && selectedIndex >= 0 && selectedIndex <= mItems.size() - 1) {
            mSelectedIndex = selectedIndex;
            invalidate();
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(mSelectedIndex);
            }
        }
    }

    /**
     * 选中item监听器
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int selectedIndex);
    }

    /**
     * 选中item的监听器
     */
    private OnItemSelectedListener mOnItemSelectedListener;

    /**
     * Only one listener is kept; a new call replaces it, and null removes it.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * 在对应格子中居中绘制文字
     * @param canvas 画布
     * @param index 第几个字
     */
    private void drawTextAtIndex(Canvas canvas, int index) {
        int cellLeft = (getWidth() * index) / mItems.size();
        int cellRight = (getWidth() * (index + 1)) / mItems.size();
        int centerX = (cellLeft + cellRight) / 2;
        String itemString = mItems.get(index);
        // 这里居中做了特殊处理
        Rect rect = new Rect();
        mPaint.getTextBounds(itemString, 0, itemString.length(), rect);
        // getTextBounds measures from the drawing origin, so rect.top is negative for glyphs above
        // the baseline. Subtracting rect.left and rect.top centers the ink box rather than the
        // baseline. For a 30-pixel-tall box with top -30 in a view 100 high, y = 50 - 15 + 30 =
        // 65.
        canvas.drawText(itemString, centerX - rect.width() / 2f - rect.left,
                                    getHeight() / 2 - rect.height() / 2f - rect.top, mPaint);
    }
}
