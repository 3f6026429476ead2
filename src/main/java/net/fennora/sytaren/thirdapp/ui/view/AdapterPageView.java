/*
 * Lays out one child view per adapter item, either stacked in a single column or in a grid whose
 * gaps are computed so that a set number of columns and rows fill the view. Children are rebuilt
 * from scratch through refreshViews whenever the adapter reports a change, the view is attached,
 * or the mode or grid size changes, and they are all removed on detach. In grid mode onMeasure
 * overwrites the two spacing fields that onLayout then reads, so each layout pass depends on the
 * measure pass before it.
 */
package net.fennora.sytaren.thirdapp.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.fennora.sytaren.utils.L;

/** 二维图形数据适配器
 *  通过Adapter提供数据
 *  可设置模式:
 *      1. MODE_LIST 列表模式,垂直单列显示
 *      2. MODE_GRID 网格模式,单页最多显示{@param mColumnCount}列{@param mRowCount}行
 */
public class AdapterPageView extends ViewGroup {
    public static final int MODE_LIST = 0;
    public static final int MODE_GRID = 1;

    /**
     * Marker annotation kept only in source; on its own it does not limit which ints can be
     * passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    private Adapter adapter;

    /**
     * Both callbacks rebuild every child, so any adapter change costs a full remove and re-create
     * rather than an in-place update.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViews();
        }

        @Override
        public void onInvalidated() {
            refreshViews();
        }
    };

    private @Mode int mDisplayMode = MODE_GRID;

    private int mColumnCount = 3;
    private int mRowCount = 3;

    /**
     * Default gaps in pixels; a grid measure pass replaces them, and the replaced values stay in
     * effect if the mode later changes to list.
     */
    private int mVerticalSpacing = 8;
    private int mHorizontalSpacing = 8;

    public AdapterPageView(Context context) {
        super(context);
    }

    public AdapterPageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public AdapterPageView(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDataObserver.onChanged();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(mDisplayMode != MODE_GRID) {
            int top = getPaddingTop();
            int left = getPaddingLeft();

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if(child == null || child.getVisibility() == GONE)
                    continue;

                int height = child.getMeasuredHeight();
                int width = child.getMeasuredWidth();
                child.layout(left, top, left + width, top + height);

                L.v("AdapterPageView", String.format("onLayout()-> child:[%s, %s, %s, %s]",
                        child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));

                // Each child starts one measured height plus one gap below the previous one, e.g.
                // a 100px child and an 8px gap put the next child at paddingTop + 108.
                top += height + mVerticalSpacing;
            }
        } else {
            // The first cell sits one gap in from the padding, which matches the columns + 1 gaps
            // counted in onMeasure.
            int left = getPaddingLeft() + mHorizontalSpacing;
            int top = getPaddingTop() + mVerticalSpacing;
            int maxRows = 1;
            // number of visible children already placed
            int laidOut = 0;

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if(child == null || child.getVisibility() == GONE)
                    continue;

                final int height = child.getMeasuredHeight();
                final int width = child.getMeasuredWidth();
                // A row is full once laidOut reaches columns times rows so far: with 3 columns,
                // children 0 to 2 fill row one, then child 3 sees 3 > 2, moves down by its own
                // height plus a gap, and is placed on the retry. mColumnCount must be at least 1,
                // or this test holds for every child and the retry never ends; mRowCount is not
                // checked here.
                if(laidOut > mColumnCount * maxRows - 1) {
                    maxRows += 1;
                    top += height + mVerticalSpacing;
                    left = getPaddingLeft() + mHorizontalSpacing;
                    /* The current row is full: move to the next row and retry this child. */
                    i--;
                    continue;
                }

                child.layout(left, top, left + width, top + height);
                L.v("AdapterPageView", String.format("onLayout()-> child %s :[%s, %s, %s, %s]",
                        laidOut, child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));

                laidOut++;
                left += width + mHorizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mDisplayMode != MODE_GRID) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // List children get exactly the content width, and their LayoutParams height is used
            // as an exact pixel size.
            int childWidthSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);

            int childCount = 0;
            int height = 0;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if(child == null || child.getVisibility() == GONE)
                    continue;

                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                child.measure(
                        childWidthSpec,
                        MeasureSpec.makeMeasureSpec(childParams.height, MeasureSpec.EXACTLY)
                );

                childCount++;
                height += child.getMeasuredHeight();
            }

            // Gaps fall only between children: three 100px children with 8px spacing and no
            // padding give 316. With no visible children this term subtracts one gap.
            height += getPaddingTop() + getPaddingBottom() + (childCount - 1) * mVerticalSpacing;
            setMeasuredDimension(width, height);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if(getChildCount() > 0) {
                int childItemWidth = 0;
                int childItemHeight = 0;

                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if(child == null || child.getVisibility() == GONE)
                        continue;

                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    child.measure(
                            MeasureSpec.makeMeasureSpec(childParams.width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(childParams.height, MeasureSpec.EXACTLY)
                    );

                    // Keeps the size of the first visible child that measured nonzero in both
                    // directions; every cell is treated as that size.
                    if(childItemWidth == 0 || childItemHeight == 0) {
                        childItemWidth = child.getMeasuredWidth();
                        childItemHeight = child.getMeasuredHeight();
                    }
                }

                int contentWidth = width - getPaddingLeft() - getPaddingRight();
                int contentHeight = height - getPaddingTop() - getPaddingBottom();

                // Splits the leftover space into columns + 1 equal gaps, truncated: 320px of
                // content, 80px items and 3 columns give (320 - 240) / 4 = 20. The result is
                // negative when the items overflow, and the cells then overlap.
                mHorizontalSpacing = (int) ((contentWidth - childItemWidth * mColumnCount) / (float)(mColumnCount + 1));
                mVerticalSpacing = (int) ((contentHeight - childItemHeight * mRowCount) / (float)(mRowCount + 1));
            }

            L.v("AdapterPageView", String.format("measureGrid()-> mHorizontalSpacing:%s mVerticalSpacing:%s width:%s height:%s colCount:%s rowCount:%s",
                    mHorizontalSpacing, mVerticalSpacing, width, height, mColumnCount, mRowCount));

            setMeasuredDimension(width, height);
        }
    }

    /**
     * Unregisters the old adapter first so it no longer triggers refreshes here; while detached,
     * views are left for onAttachedToWindow to build.
     */
    public void setAdapter(Adapter adapter) {
        if(this.adapter != null) {
            this.adapter.unregisterDataSetObserver(mDataObserver);
            if(isAttachedToWindow())
                removeAllViews();
        }

        this.adapter = adapter;
        if(adapter == null)
            return;

        this.adapter.registerDataSetObserver(mDataObserver);
        if(isAttachedToWindow()) {
            for (int i = 0; i < this.adapter.getCount(); i++)
                addView(this.adapter.getView(i, null, this));
        }
    }

    /**
     * refreshViews does nothing without an adapter, so in that case the new mode only takes effect
     * on the next measure and layout pass.
     */
    public void setMode(@Mode int mode) {
        mDisplayMode = mode;
        refreshViews();
    }

    public void setParams(int colCount, int rowCount) {
        mColumnCount = colCount;
        mRowCount = rowCount;
        refreshViews();
    }

    private void refreshViews() {
        if(adapter == null)
            return;

        removeAllViews();
        // Passes no convertView, so the adapter creates each item view anew; each addView also
        // requests a new layout.
        for (int i = 0; i < adapter.getCount(); i++)
            addView(adapter.getView(i, null, this));
    }
}
