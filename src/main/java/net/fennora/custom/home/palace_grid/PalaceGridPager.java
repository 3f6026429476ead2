/*
 * Lays adapter views out as a horizontally paged grid and turns pages by drag, fling or
 * setCurrentItem. The Adapter's notify calls reach the pager through its back-reference and add,
 * remove or move children so that child order follows adapter order; addItem and removeItemAt run
 * onCreate and onDestroy for views tagged with a PalaceGridLifecycle. onMeasure derives columns
 * and rows from the grid size, and onLayout places child i on page i / pageSize, then reports
 * page-count changes to the layout listener. While dragging, touch handling sets scrollX directly;
 * on release, settle picks a target page and hands the scroll to the OverScroller, which
 * computeScroll drives until the state returns to idle.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import androidx.viewpager.widget.ViewPager;

import net.fennora.custom.home.R;

/**
 * Pager of grid tiles: every adapter item is a child, in adapter order, laid out page by page in
 * rows and columns that fit the grid size; a horizontal drag turns the page. Items get onCreate when
 * their view is added and onDestroy when it is removed.
 */
public class PalaceGridPager extends ViewGroup {

    /**
     * Adapter of the pager; its notify calls update the children in place.
     */
    public abstract static class Adapter {
        /**
         * The pager this adapter is attached to, set and cleared by setAdapter; while it is null
         * every notify call does nothing.
         */
        private PalaceGridPager pager;

        public abstract int getCount();

        public abstract Object getItem(int position);

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public abstract long getItemId(int position);

        public void notifyDataSetChanged() {
            if (pager != null) pager.onDataSetChanged();
        }

        public void notifyItemInserted(int position) {
            notifyItemRangeInserted(position, 1);
        }

        /**
         * Only the inserted range is fetched through getView, with no convertView; existing
         * children are left as they are.
         */
        public void notifyItemRangeInserted(int position, int count) {
            if (pager != null) pager.onItemRangeInserted(position, count);
        }

        /**
         * Removes the child at position directly without asking the adapter; an out-of-range
         * position is ignored.
         */
        public void notifyItemRemoved(int position) {
            if (pager != null) pager.onItemRemoved(position);
        }

        public void notifyItemMoved(int fromPosition, int toPosition) {
            if (pager != null) pager.onItemMoved(fromPosition, toPosition);
        }
    }

    private static final int DEFAULT_COLUMNS = 4;
    private static final int DEFAULT_ROWS = 2;
    /**
     * Converted to pixels per second with the screen density in the constructor, e.g. 400 dp at
     * density 2 gives 800 px/s, matching the units of computeCurrentVelocity(1000).
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private Adapter adapter;
    private int gridWidth;
    private int gridHeight;
    private int verticalMargin;
    private int horizontalMargin;
    /**
     * Fraction of the page width, compared against the drag offset in targetPage.
     */
    private float horizontalMinPageOffset = 0.5f;

    private int columns = DEFAULT_COLUMNS;
    private int rows = DEFAULT_ROWS;
    /**
     * Index of the selected page, not of an adapter item.
     */
    private int currentItem;
    /**
     * Starts at -1 so the first layout always reports to the layout listener, since a real page
     * count is never negative.
     */
    private int lastPageCount = -1;
    /**
     * Uses ViewPager's scroll-state constants; changed only through setScrollState, so listeners
     * hear each change once.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    private OnLayoutChangedListener onLayoutChangedListener;
    private OnPageChangeListener onPageChangeListener;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    /**
     * True while a horizontal drag owns the touch stream, and also from a down that interrupts a
     * running settle.
     */
    private boolean dragging;

    public PalaceGridPager(Context context) {
        this(context, null);
    }

    public PalaceGridPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PalaceGridPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The old adapter is detached first so its notify calls stop reaching this pager, and every
     * child goes through removeItemAt so each tile gets onDestroy before the new adapter's views
     * are added.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
        }
        removeAllItems();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.pager = this;
            onDataSetChanged();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * width and height are the tile size in pixels; if either is zero or negative, onMeasure falls
     * back to the default 4 by 2 grid that splits the content area.
     */
    public void setGridSize(int width, int height, int verticalMargin, int horizontalMargin) {
        this.gridWidth = width;
        this.gridHeight = height;
        this.verticalMargin = verticalMargin;
        this.horizontalMargin = horizontalMargin;
        requestLayout();
    }

    /**
     * Share of the page width a drag must pass to turn the page, e.g. 0.01 turns it on almost any
     * drag.
     */
    public void setHorizontalMinPageOffset(float horizontalMinPageOffset) {
        this.horizontalMinPageOffset = horizontalMinPageOffset;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        this.onLayoutChangedListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getPageSize() {
        // Never below 1, so the divisions in getPageCount and onLayout cannot divide by zero.
        return Math.max(1, columns * rows);
    }

    public int getPageCount() {
        int count = getChildCount();
        // Ceiling division, e.g. 9 children with 8 per page give (9 + 7) / 8 = 2 pages.
        return count == 0 ? 0 : (count + getPageSize() - 1) / getPageSize();
    }

    public void setCurrentItem(int page) {
        setCurrentItem(page, false);
    }

    public void setCurrentItem(int page, boolean smoothScroll) {
        int pageCount = getPageCount();
        // Clamps to the range 0 to pageCount - 1, e.g. page 5 with 3 pages becomes 2; with no
        // pages the target is 0.
        int target = Math.max(0, Math.min(page, Math.max(0, pageCount - 1)));
        int targetX = target * getWidth();
        // Before the first layout the width is 0, so the jump goes to x 0; onLayout later scrolls
        // to the selected page once the width is known.
        if (smoothScroll && getWidth() > 0) {
            scroller.abortAnimation();
            setScrollState(ViewPager.SCROLL_STATE_SETTLING);
            // A 300 ms animation that computeScroll advances frame by frame.
            scroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0, 300);
            postInvalidateOnAnimation();
        } else {
            scroller.abortAnimation();
            scrollTo(targetX, 0);
        }
        // The page is selected at once rather than when the animation ends; the listener hears
        // onPageSelected only if the page actually changes.
        selectPage(target);
    }

    private void selectPage(int page) {
        if (page != currentItem) {
            currentItem = page;
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(page);
            }
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // children
    /////////////////////////////////////////////////////////////////////

    private void onDataSetChanged() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            // getView receives the current child at i as convertView; if it returns that same
            // view, the child stays as it is.
            if (view != old) {
                // a view still shown further on is moved up; old then follows it
                if (old != null && indexOfChild(view) < 0) {
                    // The returned view is not yet a child, so old is dropped with onDestroy and
                    // the new view takes its index.
                    removeItemAt(i);
                }
                addItem(view, i);
            }
        }
        // Children past the adapter count are removed from the end, each with onDestroy; with a
        // null adapter this removes every child.
        while (getChildCount() > count) {
            removeItemAt(getChildCount() - 1);
        }
        requestLayout();
    }

    private void onItemRangeInserted(int position, int count) {
        // A position outside 0 to childCount cannot be inserted in place, so a full reconcile runs
        // instead.
        if (adapter == null || position < 0 || position > getChildCount()) {
            onDataSetChanged();
            return;
        }
        // Stops at the adapter's count, so a count that runs past the adapter inserts fewer views.
        for (int i = position; i < position + count && i < adapter.getCount(); i++) {
            addItem(adapter.getView(i, null, this), i);
        }
        requestLayout();
    }

    private void onItemRemoved(int position) {
        if (position >= 0 && position < getChildCount()) {
            removeItemAt(position);
            requestLayout();
        }
    }

    private void onItemMoved(int fromPosition, int toPosition) {
        // Moves with either index out of range are ignored.
        if (fromPosition < 0 || fromPosition >= getChildCount() || toPosition < 0 || toPosition >= getChildCount()) {
            return;
        }
        View view = getChildAt(fromPosition);
        // detached and attached again without the item lifecycle
        detachViewFromParent(fromPosition);
        // toPosition indexes the children after the moved one is detached, e.g. moving index 0 to
        // 3 among five children leaves it fourth; the child's own LayoutParams are reused when
        // present.
        attachViewToParent(view, toPosition, view.getLayoutParams() != null ? view.getLayoutParams() : generateDefaultLayoutParams());
        // Positions in onLayout depend on child index, so the reorder needs a relayout and a
        // redraw.
        requestLayout();
        invalidate();
    }

    private void addItem(View view, int index) {
        // A null from getView adds no child.
        if (view == null) {
            return;
        }
        // A view already in this pager is moved instead of re-added, so it gets no second
        // onCreate.
        if (view.getParent() == this) {
            onItemMoved(indexOfChild(view), index);
            return;
        }
        // A view still attached elsewhere is taken from its old parent first, because addView
        // throws for a child that already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, index);
        // onCreate runs only after the view is a child, and only for views tagged under
        // R.id.tag_palace_grid with a PalaceGridLifecycle.
        Object item = view.getTag(R.id.tag_palace_grid);
        if (item instanceof PalaceGridLifecycle) {
            ((PalaceGridLifecycle) item).onCreate();
        }
    }

    private void removeItemAt(int index) {
        // The child is read before removal because the index no longer points to it afterwards.
        View view = getChildAt(index);
        removeViewAt(index);
        Object item = view.getTag(R.id.tag_palace_grid);
        if (item instanceof PalaceGridLifecycle) {
            ((PalaceGridLifecycle) item).onDestroy();
        }
    }

    private void removeAllItems() {
        // Removing from the last child down keeps the remaining indices valid.
        while (getChildCount() > 0) {
            removeItemAt(getChildCount() - 1);
        }
    }

    /////////////////////////////////////////////////////////////////////
    // measure and layout
    /////////////////////////////////////////////////////////////////////

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so the pager fills the space it is offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int contentHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int cellWidth;
        int cellHeight;
        if (gridWidth > 0 && gridHeight > 0) {
            // One extra margin is added because n tiles have only n - 1 gaps, e.g. content 1000,
            // tile 200, margin 40 gives (1000 + 40) / 240 = 4 columns.
            columns = Math.max(1, (contentWidth + horizontalMargin) / (gridWidth + horizontalMargin));
            rows = Math.max(1, (contentHeight + verticalMargin) / (gridHeight + verticalMargin));
            cellWidth = gridWidth;
            cellHeight = gridHeight;
        } else {
            columns = DEFAULT_COLUMNS;
            rows = DEFAULT_ROWS;
            // The default grid splits the content evenly, each cell taking a full share.
            cellWidth = contentWidth / columns;
            cellHeight = contentHeight / rows;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is measured to exactly the cell size, whatever its own LayoutParams say.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = r - l;
        int contentWidth = pageWidth - getPaddingLeft() - getPaddingRight();
        int contentHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        int pageSize = getPageSize();
        // the cells share the page evenly; each tile sits in the middle of its cell
        float cellWidth = contentWidth / (float) columns;
        float cellHeight = contentHeight / (float) rows;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages sit side by side with page p starting at p * pageWidth; e.g. in a 4 by 2 grid,
            // child 10 is on page 1 at index 2, which is row 0, column 2.
            int page = i / pageSize;
            int index = i % pageSize;
            int row = index / columns;
            int column = index % columns;
            int left = (int) (page * pageWidth + getPaddingLeft() + column * cellWidth + (cellWidth - child.getMeasuredWidth()) / 2);
            int top = (int) (getPaddingTop() + row * cellHeight + (cellHeight - child.getMeasuredHeight()) / 2);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        int pageCount = getPageCount();
        // After removals the selected page can lie past the last page; it is clamped here without
        // notifying onPageSelected.
        if (currentItem > 0 && currentItem >= pageCount) {
            currentItem = Math.max(0, pageCount - 1);
        }
        // With no animation or drag running, the scroll snaps to the selected page, keeping it
        // aligned after size or child changes.
        if (scroller.isFinished() && !dragging) {
            scrollTo(currentItem * pageWidth, 0);
        }
        // The layout listener hears only when the page count changes, not on every layout.
        if (pageCount != lastPageCount) {
            lastPageCount = pageCount;
            if (onLayoutChangedListener != null) {
                onLayoutChangedListener.onLayoutChanged(pageCount, currentItem);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////
    // paging
    /////////////////////////////////////////////////////////////////////

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // A down during a settle stops the animation where it is and intercepts at once,
                // so the user can catch the moving page.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                }
                // The tracker starts at the down, which onTouchEvent does not see when a child
                // takes the stream.
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Interception needs the move past the slop, more horizontal than vertical, and
                // more than one page; otherwise the tiles keep the touch.
                if (dx > touchSlop && dx > dy && getPageCount() > 1) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Consuming the down lets the pager receive the rest of a gesture that no child
                // took.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop && getPageCount() > 1) {
                    startDrag(ev);
                }
                if (dragging) {
                    // The scroll is held between 0 and the start of the last page, e.g. 3 pages of
                    // 1080 px give at most 2160.
                    int maxX = Math.max(0, (getPageCount() - 1) * getWidth());
                    // A finger moving left lowers x and so raises scrollX, bringing in the next
                    // page.
                    int newX = (int) Math.max(0, Math.min(maxX, getScrollX() + (lastX - ev.getX())));
                    scrollTo(newX, 0);
                    lastX = ev.getX();
                    dispatchScrolled();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second; negative when the finger moved left.
                    velocityTracker.computeCurrentVelocity(1000);
                    settle((int) velocityTracker.getXVelocity());
                }
                dragging = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles on distance alone, with no fling.
                    settle(0);
                }
                dragging = false;
                recycleVelocityTracker();
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        // Keeps ancestors from taking the gesture once the pager drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
    }

    /**
     * Page reached after a drag: a fling turns the page in its direction, otherwise the page turns
     * once the drag passed the minimum offset.
     */
    int targetPage(int scrollX, int width, int velocityX) {
        if (width <= 0) {
            return currentItem;
        }
        // Offset in pages from the selected page, e.g. width 1000, currentItem 1 and scrollX 1600
        // give 0.6, which passes the default 0.5 and turns to page 2.
        float offset = (scrollX - currentItem * width) / (float) width;
        int target = currentItem;
        if (Math.abs(velocityX) > minFlingVelocity) {
            // A fling moves at most one page; negative velocity means the finger moved left, so
            // the next page.
            target = velocityX < 0 ? currentItem + 1 : currentItem - 1;
        } else if (offset > horizontalMinPageOffset) {
            target = currentItem + 1;
        } else if (offset < -horizontalMinPageOffset) {
            target = currentItem - 1;
        }
        // With no pages, the inner min gives -1 and the outer max turns it into 0.
        return Math.max(0, Math.min(target, getPageCount() - 1));
    }

    private void settle(int velocityX) {
        int target = targetPage(getScrollX(), getWidth(), velocityX);
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        // A 250 ms animation from wherever the drag left the scroll to the target page's start.
        scroller.startScroll(getScrollX(), 0, target * getWidth() - getScrollX(), 0, 250);
        postInvalidateOnAnimation();
        // The target is selected at release, before the animation finishes.
        selectPage(target);
    }

    @Override
    public void computeScroll() {
        // Each frame applies the scroller position and asks for another frame; once it is done,
        // the state returns to idle only if it was settling, so a drag in progress is not reset
        // here.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            dispatchScrolled();
            postInvalidateOnAnimation();
        } else if (scrollState == ViewPager.SCROLL_STATE_SETTLING) {
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    private void dispatchScrolled() {
        int width = getWidth();
        if (onPageChangeListener != null && width > 0) {
            // position is the page at the left edge of the view, e.g. scrollX 1500 and width 1000
            // give page 1 with 500 px, an offset of 0.5.
            int position = getScrollX() / width;
            int offsetPixels = getScrollX() - position * width;
            onPageChangeListener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        // Created on demand and recycled at the end of each gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
