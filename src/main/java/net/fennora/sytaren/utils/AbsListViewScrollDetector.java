package net.fennora.sytaren.utils;

import android.view.View;
import android.widget.AbsListView;

/**
 * Reports scroll direction, reaching the end of the list, and an approximate scroll offset, from
 * the onScroll positions alone.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {


    public static final String TAG = AbsListViewScrollDetector.class.getSimpleName();
    private int scrollThreshold;
    private int lastTop;
    private int preLastItem = -1;
    /**
     * Position of the first visible item at the previous call; direction is taken from how this
     * index changes.
     */
    private int preFirstVisible;// we will judge whether this item is always the first item in the list;

    private AbsListView listView;


    public AbsListViewScrollDetector(){}

     /**
      * threshold is in pixels. Inside a single tall first item, a top shift of this many pixels or
      * fewer is not reported as a scroll.
      */
     public AbsListViewScrollDetector(int threshold, AbsListView listView) {
        this.scrollThreshold = threshold;
        this.listView = listView;
    }

    public AbsListViewScrollDetector(AbsListView listView) {
        this(0, listView);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    // 由于list item具有不等高属性，则不能很简单的判定item的高度，需要根据是否是同一个item再进行
    // 是否有这个动作的判定，进而调用监听的方法。
   @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
       if (totalItemCount != 0) {
           if (firstVisibleItem == preFirstVisible) {// same item  this will, happen if the top item's height is very high
               // when the top item's height is very high, the first item will always be the same one
               // so we could not judge which item is now visible at the top of screen. so we shall have to
               //  judge the view.getChildAt(0).getTop() change!!!!!!!!!!!!no matter which item is over the screen.
               // just judge the th gap of the top between the getChildAt(0).getTop()
               int top = getChildTop();
               // Example: with a threshold of 10, lastTop 0 and top -12, the 12 px difference
               // counts and reports scroll up.
               boolean significantly = Math.abs(lastTop - top) > scrollThreshold;
               if (significantly) {
                   if (lastTop > top) {
                       onScrollUp();
                   } else {
                       onScrollDown();
                   }
               }
               lastTop = top;
           } else {
               // update the first visible items,
               if (firstVisibleItem > preFirstVisible) {
                   onScrollUp();
               } else {
                   onScrollDown();
               }
               // Re-baselines on the new first child so the next same-item comparison does not mix
               // the tops of two different items.
               lastTop = getChildTop();
               preFirstVisible = firstVisibleItem;
           }

           // when we want to load more, this is the case one >>>>>>>>>>>>>>>>>>>>>
           int lastItem = firstVisibleItem + visibleItemCount;
           if (lastItem == totalItemCount) {
               // Fires once per end of list. It does not fire again for the same count, or for a
               // count one higher, until resetPreLast() is called.
               if (preLastItem != lastItem && preLastItem != lastItem - 1) {
                   L.d(TAG, "onLastItemVisible-->preLast=" + preLastItem + ",lastItem=" + lastItem);
                   onLastItemVisible();
                   preLastItem = lastItem;
               }
           }
       }

        // provide the function that let me know Y height is .....
        View c = view.getChildAt(0);
        if (view.getVisibility() == View.VISIBLE) {
            if (c == null) {
                return;
            }
            // Assumes every row has the height of the first child. Example: position 3, height
            // 100, top -20 gives 320.
            int scrollY = -c.getTop() + view.getFirstVisiblePosition() * c.getHeight();
            onScrollY(scrollY);
        }

    }

    private int getChildTop() {
        return listView != null && listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0;
    }

    // set the last-visible scroll listener. so that we could use it to make the load more function.
    public abstract void onLastItemVisible();

    public abstract void onScrollUp();

    public abstract void onScrollDown();

    // callback of scroll y.
    public abstract void onScrollY(int scrollY);

    public void setListView(AbsListView listView) {
        this.listView = listView;
    }
    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    /**
     * Call this after new items load, so reaching the new end triggers onLastItemVisible again.
     */
    public void  resetPreLast(){
        preLastItem = -1;
    }

}
