/*
 * Lays out one child per adapter item in a grid of equal cells. The column and row counts and the
 * spacings set the exact size each visible child is measured to. Layout fills rows left to right
 * and starts a new row after every columnCount visible children. Children are rebuilt from the
 * adapter when it reports a change, when a new adapter or new parameters are set, and on each
 * attach, because detach removes them all.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.utils.L;

/**
 * 按页显示grid组件，支持横向均匀布局排版
 */
public class GridPageView extends ViewGroup {

    public static final int MODE_GRID = 1;
    public static final int MODE_LIST = 0;

    private Adapter adapter;

    /**
     * Both notifications rebuild every child from scratch, so views from earlier passes are not
     * reused.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViews();
        }

        @Override
        public void onInvalidated() {
            refreshViews();
        }
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }


    /**
     * 列数
     */
    private int columnCount;
    /**
     * 行数
     */
    private int rowCount;

    /**
     * 横向间距
     */
    private int horizontalSpacing = 8;
    /**
     * 纵向间距
     */
    private int verticalSpacing = 8;

    public GridPageView(Context context) {
        super(context);
        columnCount = 3;
        rowCount = 3;
    }

    public GridPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        columnCount = 3;
        rowCount = 3;
    }

    public GridPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        columnCount = 3;
        rowCount = 3;
    }

    private void refreshViews() {
        if (adapter != null) {
            removeAllViewsInLayout();
            // Each item view is created anew with no recycled view, added with addViewInLayout to
            // skip a layout request per child, and one requestLayout follows; the WRAP_CONTENT
            // params do not matter because onMeasure measures children exactly.
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, this);
                addViewInLayout(item, i, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Calling the observer directly rebuilds the children removed by the last detach; with no
        // adapter set it does nothing.
        observer.onChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 可见的childView超过colCount时换行布局
        int left = getPaddingLeft();
        int top = getPaddingTop();

        int nextLeft = left + horizontalSpacing;
        int nextTop = top + verticalSpacing;

        // 已布局的可见childView数
        int laidOutCount = 0;
        int row = 1;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView == null || childView.getVisibility() == GONE) {
                continue;
            }

            int cMeasuredHeight = childView.getMeasuredHeight();
            int cMeasuredWidth = childView.getMeasuredWidth();

            // True while this row still has room, that is while laidOutCount is below columnCount
            // times row; with 3 columns, visible children 0 to 2 go in row 1 and child 3 opens row
            // 2.
            if (laidOutCount <= (columnCount * row - 1)) { // 同行
                childView.layout(nextLeft, nextTop, nextLeft + cMeasuredWidth, nextTop + cMeasuredHeight);
                L.v("GridPageView", String.format("onLayout()-> child %s :[%s, %s, %s, %s]", laidOutCount, childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom()));
                laidOutCount++;
                nextLeft += cMeasuredWidth + horizontalSpacing; // 隔一个列宽
            } else { // 跳到下一行
                row++;
                // The same child is visited again after the move, so it is placed at the start of
                // the new row rather than skipped; the row step uses that child's height, which
                // onMeasure made equal for all children.
                i--;
                nextLeft = left + horizontalSpacing; // 下一行从左侧间距开始
                nextTop += cMeasuredHeight + verticalSpacing; // 隔一个纵向间距
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int validWidth = width - getPaddingLeft() - getPaddingRight();
        int validHeight = height - getPaddingTop() - getPaddingBottom();
        // window宽度和view的宽度要均匀布局
        int childWidth = (validWidth - (horizontalSpacing * (columnCount + 1))) / columnCount;
        int childHeight = (validHeight - (verticalSpacing * (rowCount + 1))) / rowCount;

        if (getChildCount() > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                final View childView = getChildAt(i);
                if (childView == null || childView.getVisibility() == GONE) {
                    continue;
                }
                childView.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
        }
        L.v("GridPageView", String.format("measureGrid()-> width:%s height:%s " +
                        "validWidth:%s validHeight:%s colCount:%s rowCount:%s " +
                        "mHorizontalSpacing:%s mVerticalSpacing:%s childWidth:%s childHeight:%s",
                width, height, validWidth, validHeight,
                columnCount, rowCount,
                horizontalSpacing, verticalSpacing, childWidth, childHeight));

        // The view takes the spec sizes whatever their mode, so it fills the space offered rather
        // than wrapping its children.
        setMeasuredDimension(width, height);
    }

    public void setAdapter(Adapter adapter) {

        // The old adapter is unregistered before the swap so its later changes no longer rebuild
        // this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);

            if (isAttachedToWindow())
                removeAllViewsInLayout();
        }

        this.adapter = adapter;

        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(observer);

            for (int i = 0; i < this.adapter.getCount(); i++) {
                View item = this.adapter.getView(i, null, this);
                addViewInLayout(item, i, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
            requestLayout();
        }
    }

    public void setParams(int mColumn, int mRow) {
        columnCount = mColumn;
        rowCount = mRow;
        refreshViews();
    }

    public void setParams(int mColumn, int mRow, int horizontal, int vertical) {
        columnCount = mColumn;
        rowCount = mRow;
        horizontalSpacing = horizontal;
        verticalSpacing = vertical;
        refreshViews();
    }
}
