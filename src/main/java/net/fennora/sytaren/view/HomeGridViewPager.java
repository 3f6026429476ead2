/*
 * Places every adapter view, in adapter order, as a child of this group, page after page. A page
 * holds columns x rows equal cells, and each page sits one page width to the right of the last
 * (one page height below in vertical mode). Paging is done by scrolling this view itself. A drag
 * moves the scroll position, settle picks the target page from the fling speed or the dragged
 * share, an OverScroller animates to it and computeScroll steps the animation. currentItem is a
 * page index. Listeners hear page selection, scroll-state changes, scroll progress and, from
 * onLayout, changes of the page count.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.OverScroller;

/**
 * Pager of home cards: every adapter item is a child, in adapter order, laid out page by page in
 * a grid of columns x rows with a gap between cards. Pages turn with a drag (horizontally, or
 * vertically in vertical mode) once it passes the minimum share of the page.
 */
public class HomeGridViewPager extends ViewGroup {

    /**
     * onPageScrolled receives the page at or before the scroll position and the fraction of the
     * following page that shows.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /**
     * Called from onLayout only when the page count differs from the one at the last report.
     */
    public interface OnLayoutChangedListener {
        void onLayoutChanged(int pageCount, int currentItem);
    }

    /**
     * Values passed to onPageScrollStateChanged: a drag moves to DRAGGING, settle moves to
     * SETTLING, and computeScroll returns a settling pager to IDLE when the animation ends.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private BaseAdapter adapter;
    /**
     * Any change of the adapter's data reruns populate, which reuses or replaces children by
     * position.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private int columns = 1;
    private int rows = 1;
    private int gap;
    private boolean vertical;
    /**
     * Share of a page a slow drag must pass to turn it; 0.5 means more than half a page.
     */
    private float horizontalMinPageOffset = 0.5f;
    private float verticalMinPageOffset = 0.5f;

    /**
     * Index of the shown page, not of an adapter item.
     */
    private int currentItem;
    /**
     * -1 is never a real count, so the first layout always reports to the layout listener.
     */
    private int lastPageCount = -1;
    private int scrollState = SCROLL_STATE_IDLE;
    private OnPageChangeListener onPageChangeListener;
    private OnLayoutChangedListener onLayoutChangedListener;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastPos;
    private boolean dragging;

    public HomeGridViewPager(Context context) {
        this(context, null);
    }

    public HomeGridViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeGridViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 400dp per second in pixels; a release faster than this turns the page whatever the
        // dragged distance.
        minFlingVelocity = (int) (400 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Grid of a page and the gap between cards, in pixels.
     */
    public void setParams(int columns, int rows, int gap) {
        // Columns and rows below 1 become 1 and a negative gap becomes 0, which keeps the
        // divisions in onMeasure and getPageCount away from zero.
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        this.gap = Math.max(0, gap);
        requestLayout();
    }

    public void setGridGap(int gap) {
        this.gap = Math.max(0, gap);
        requestLayout();
    }

    /**
     * Pages follow each other downwards instead of to the right.
     */
    protected void setVertical(boolean vertical) {
        // The scroll position is not converted here; onLayout moves to currentItem on the new axis
        // when no animation or drag is running.
        this.vertical = vertical;
        requestLayout();
    }

    public boolean isVertical() {
        return vertical;
    }

    /**
     * Not clamped; settle reads it when a slow horizontal drag ends.
     */
    public void setHorizontalMinPageOffset(float offset) {
        this.horizontalMinPageOffset = offset;
    }

    public void setVerticalMinPageOffset(float offset) {
        this.verticalMinPageOffset = offset;
    }

    /**
     * The old adapter's observer is removed first so its later changes no longer repopulate this
     * view; all children are dropped and the view returns to page 0 before the new items are
     * added.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentItem = 0;
        scrollTo(0, 0);
        populate();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.onPageChangeListener = listener;
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        this.onLayoutChangedListener = listener;
    }

    public int getPageSize() {
        return columns * rows;
    }

    /**
     * Ceiling division of the child count: 7 children on 3x2 pages (size 6) give (7 + 5) / 6 = 2
     * pages; no children give 0.
     */
    public int getPageCount() {
        int count = getChildCount();
        return count == 0 ? 0 : (count + getPageSize() - 1) / getPageSize();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int page) {
        setCurrentItem(page, false);
    }

    public void setCurrentItem(int page, boolean smoothScroll) {
        // Clamped to the existing pages: with 2 pages a request for 5 goes to 1 and -3 goes to 0;
        // with no pages it goes to 0.
        int target = Math.max(0, Math.min(page, Math.max(0, getPageCount() - 1)));
        int targetScroll = target * pageExtent();
        // A running animation is stopped so computeScroll cannot move away from the new position.
        scroller.abortAnimation();
        // Before the first layout the page size is 0, so the move happens at once; onLayout later
        // scrolls to currentItem anyway.
        if (smoothScroll && pageExtent() > 0) {
            setScrollState(SCROLL_STATE_SETTLING);
            startScrollTo(targetScroll, 300);
        } else {
            scrollToPosition(targetScroll);
        }
        // onPageSelected fires at once, even while the smooth scroll is still running.
        selectPage(target);
    }

    /**
     * Asks the adapter for each position, passing the current child there as convertView; a
     * different returned view replaces it at that index.
     */
    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                // A view still attached elsewhere is detached first, because addView refuses a
                // child that already has a parent.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addView(view, i);
            }
        }
        // Children beyond the new count are removed from the end.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Index of the card under the point (in this view's coordinates), -1 when there is none.
     */
    private int getPositionByXY(int x, int y) {
        // Touch coordinates are shifted by the scroll offset, because children are laid out in
        // content coordinates across all pages.
        int px = x + getScrollX();
        int py = y + getScrollY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (px >= child.getLeft() && px < child.getRight() && py >= child.getTop() && py < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private int pageExtent() {
        return vertical ? getHeight() : getWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Cell size example: width 1000, padding 20 on each side, gap 10 and 3 columns give (1000
        // - 40 - 20) / 3 = 313 pixels; the spec mode is ignored and the full given size is taken.
        int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight() - gap * (columns - 1)) / columns);
        int cellHeight = Math.max(0, (height - getPaddingTop() - getPaddingBottom() - gap * (rows - 1)) / rows);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int pageSize = getPageSize();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example with 3 columns x 2 rows: child 8 is on page 1 at index 2, so row 0, column
            // 2; horizontally its left is paddingLeft + 2 x (cellWidth + gap) + 1 x width.
            int page = i / pageSize;
            int index = i % pageSize;
            int row = index / columns;
            int column = index % columns;
            int left = getPaddingLeft() + column * (child.getMeasuredWidth() + gap) + (vertical ? 0 : page * width);
            int top = getPaddingTop() + row * (child.getMeasuredHeight() + gap) + (vertical ? page * height : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        int pageCount = getPageCount();
        // If items were removed so the current page no longer exists, the last page becomes
        // current.
        if (currentItem > 0 && currentItem >= pageCount) {
            currentItem = Math.max(0, pageCount - 1);
        }
        // A relayout snaps back to the current page only when nothing is animating or dragging, so
        // a size change does not fight a running gesture.
        if (scroller.isFinished() && !dragging) {
            scrollToPosition(currentItem * pageExtent());
        }
        if (pageCount != lastPageCount) {
            lastPageCount = pageCount;
            if (onLayoutChangedListener != null) {
                onLayoutChangedListener.onLayoutChanged(pageCount, currentItem);
            }
        }
    }

    /**
     * Only a real change is reported, so repeated settles on the same page send no onPageSelected.
     */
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

    private int scrollPosition() {
        return vertical ? getScrollY() : getScrollX();
    }

    private void scrollToPosition(int position) {
        if (vertical) {
            scrollTo(0, position);
        } else {
            scrollTo(position, 0);
        }
    }

    /**
     * Scrolls along the paging axis only, keeping the other axis at 0; computeScroll drives the
     * animation after the posted invalidate.
     */
    private void startScrollTo(int target, int duration) {
        int from = scrollPosition();
        if (vertical) {
            scroller.startScroll(0, from, 0, target - from, duration);
        } else {
            scroller.startScroll(from, 0, target - from, 0, duration);
        }
        postInvalidateOnAnimation();
    }

    private float eventPos(MotionEvent ev) {
        return vertical ? ev.getY() : ev.getX();
    }

    /**
     * Intercepts only once movement along the paging axis passes the touch slop, exceeds the cross
     * movement and there is more than one page; until then children keep the touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastPos = eventPos(ev);
                // A touch landing while a settle animation runs stops it and takes the gesture at
                // once, so the page can be caught mid-flight.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                float along = vertical ? dy : dx;
                float across = vertical ? dx : dy;
                if (along > touchSlop && along > across && getPageCount() > 1) {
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
        // Returning true takes the rest of the gesture from the children; the following events
        // then go to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastPos = eventPos(ev);
                // Returning true for the down keeps the gesture here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                float along = Math.abs(vertical ? ev.getY() - downY : ev.getX() - downX);
                if (!dragging && along > touchSlop && getPageCount() > 1) {
                    startDrag(ev);
                }
                if (dragging) {
                    int max = Math.max(0, (getPageCount() - 1) * pageExtent());
                    // The page moves opposite to the finger: moving the finger 30 pixels left
                    // raises the scroll by 30, and the result stays between 0 and the start of the
                    // last page.
                    int next = (int) Math.max(0, Math.min(max, scrollPosition() + (lastPos - eventPos(ev))));
                    scrollToPosition(next);
                    lastPos = eventPos(ev);
                    dispatchScrolled();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Pixels per second along the paging axis; negative means the finger moved
                    // left or up.
                    velocityTracker.computeCurrentVelocity(1000);
                    settle((int) (vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity()));
                }
                dragging = false;
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles with no speed, so only the dragged share decides
                    // the page.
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
        lastPos = eventPos(ev);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /**
     * Moves at most one page away from currentItem: a fast fling wins, otherwise the dragged share
     * must pass the minimum offset.
     */
    private void settle(int velocity) {
        int extent = pageExtent();
        int target = currentItem;
        if (extent > 0) {
            // Example with width 1000 on page 1: scrollX 1620 gives 0.62, above 0.5, so page 2;
            // scrollX 400 gives -0.6, so page 0; scrollX 1300 gives 0.3 and stays on page 1.
            float offset = (scrollPosition() - currentItem * extent) / (float) extent;
            float minOffset = vertical ? verticalMinPageOffset : horizontalMinPageOffset;
            if (Math.abs(velocity) > minFlingVelocity) {
                // A negative velocity (finger moving left or up) goes to the next page, a positive
                // one to the previous page.
                target = velocity < 0 ? currentItem + 1 : currentItem - 1;
            } else if (offset > minOffset) {
                target = currentItem + 1;
            } else if (offset < -minOffset) {
                target = currentItem - 1;
            }
            // Clamped to the existing pages, so a fling past the first or last page springs back.
            target = Math.max(0, Math.min(target, getPageCount() - 1));
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // With an extent of 0 the scroll goes to 0 and the current page is kept.
        startScrollTo(target * extent, 250);
        selectPage(target);
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's position and reports progress; once the animation is
        // done, a settling pager becomes idle.
        if (scroller.computeScrollOffset()) {
            scrollToPosition(vertical ? scroller.getCurrY() : scroller.getCurrX());
            dispatchScrolled();
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void dispatchScrolled() {
        int extent = pageExtent();
        if (onPageChangeListener != null && extent > 0) {
            // Example with width 1000 and scroll 1620: position 1, offsetPixels 620, offset 0.62.
            int position = scrollPosition() / extent;
            int offsetPixels = scrollPosition() - position * extent;
            onPageChangeListener.onPageScrolled(position, offsetPixels / (float) extent, offsetPixels);
        }
    }

    /**
     * Created on the first tracked event and fed every event until the gesture ends.
     */
    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Called at the end of each gesture so the pooled tracker is given back; the next gesture gets
     * a fresh one.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
