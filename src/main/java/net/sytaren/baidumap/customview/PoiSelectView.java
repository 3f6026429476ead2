/*
 * Paged list of PoiInfo results showing four rows per page, where a vertical swipe longer than the
 * touch slop moves one page up or down. setItems filters the input to PoiInfo, cuts out the
 * requested page, then in a posted task attaches the adapter, computes the page count and tells
 * the OnPageActionListener. The adapter always binds currentSpeechItems, the current page's slice
 * of navSpeechItems, and mSelectedIndex marks one row of that slice in the highlight colour.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.utils.DistanceUtil;
import net.sytaren.baidumap.utils.FormatUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class PoiSelectView extends RecyclerView {
    private static final String TAG = "PoiSelectView";
    /**
     * Full filtered result list; currentSpeechItems below holds only the current page's slice and
     * backs the adapter.
     */
    private final List<PoiInfo> navSpeechItems = new ArrayList<>();
    private final List<PoiInfo> currentSpeechItems = new ArrayList<>();
    private ChoiceAdapter adapter;
    /**
     * Row index within the current page, not within the full list; -1 means no row is highlighted.
     */
    private int mSelectedIndex = -1;
    private int itemCount;
    private int currentPage;
    /**
     * Set only by setPageData inside the task posted from setItems, so paging before that task
     * runs uses the previous count.
     */
    private int pageCount;
    /**
     * Raw screen Y of the last ACTION_DOWN, compared with the ACTION_UP Y to decide the swipe
     * direction.
     */
    private float touchDowm;
    private int touchSlope;
    private OnPageActionListener changListener;

    /**
     * changeData receives the live currentSpeechItems list, not a copy, together with the page
     * index and page count.
     */
    public interface OnPageActionListener {
        void changeData(List<PoiInfo> poiInfos, int currentPage, int pageCount);

        void onClickItem(int position);
    }

    public void setChangListener(OnPageActionListener changListener) {
        L.d(TAG, "setChangListener changListener=" + changListener);
        this.changListener = changListener;
    }

    /**
     * Takes a position in the full list. With itemCount 4 on page 1, position 6 passes the 4 to 7
     * range check and selects row 2; a position on another page is ignored.
     */
    public void onClickPosition(int position) {
        boolean isClickItem = position >= (currentPage * itemCount) && position < (currentPage + 1) * itemCount;
        int preIndex = mSelectedIndex;
        mSelectedIndex = position % itemCount;
        L.d(TAG, "position = " + position + ", preIndex = " + preIndex + ", currentPage = " + currentPage + ", pageCount = " + itemCount);
        // Re-selecting the highlighted row does nothing, so no redundant rebind is requested.
        if (mSelectedIndex == preIndex || !isClickItem) {
            return;
        }
        // When a row was highlighted before, both it and the new row are rebound so the old one
        // returns to the normal colours.
        if (preIndex != -1) {
            CBThreadPoolExecutor.runOnMainThread(() -> {
                adapter.notifyItemChanged(preIndex);
                adapter.notifyItemChanged(mSelectedIndex);
            });
        } else {
            CBThreadPoolExecutor.runOnMainThread(() -> adapter.notifyItemChanged(mSelectedIndex));
        }
    }

    /**
     * Positive displacement means the finger moved up, which goes to the next page; returns true
     * only when the page changed.
     */
    public boolean onMovePage(float displacement) {
        if (pageCount == 1) {
            return false;
        }
        if (displacement > 0) {
            if (canPageDown()) {
                currentPage++;
            } else {
                return false;
            }
        } else if (displacement < 0) {
            if (canPageUp()) {
                currentPage--;
            } else {
                return false;
            }
        } else {
            return false;
        }

        // The highlight is page-relative, so it is cleared whenever the page changes.
        resetIndex();
        int start = currentPage * itemCount;
        // Yields the smaller of start + itemCount and the list size; with 10 items on page 2,
        // start is 8 and end is 10, giving a two-row last page.
        int end = start + itemCount <= navSpeechItems.size() - 1 ? start + itemCount : navSpeechItems.size();
        if (start >= 0 && start < navSpeechItems.size()) {
            // Cleared and refilled together in the posted task, just before the adapter is notified.
            post(() -> {
                currentSpeechItems.clear();
                currentSpeechItems.addAll(navSpeechItems.subList(start, end));
                adapter.notifyDataSetChanged();
                notifyPageDataChanged();
            });
        }
        return true;
    }

    private void notifyPageDataChanged() {
        L.d(TAG, "notifyPageDataChanged changListener=" + changListener);
        if (changListener != null) {
            changListener.changeData(currentSpeechItems, currentPage, pageCount);
        }
    }

    public PoiSelectView(Context context) {
        this(context, null);
    }

    public PoiSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PoiSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayoutParams();
        initLayout();
        initListener();
    }

    private boolean action = false;

    /**
     * The DOWN event often goes to a child row, so its Y is also recorded here, where the
     * intercept pass sees it before any child does.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDowm = e.getRawY();
            action = false;
        }
        return super.onInterceptTouchEvent(e);
    }

    private void initListener() {
        // Returns false so RecyclerView's own scrolling and click handling still run; this
        // listener only detects the paging swipe.
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDowm = event.getRawY();
                    action = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!action) {
                        float scu = touchDowm - event.getRawY();
                        // Movements within the system touch slop count as taps, and the action
                        // flag limits each gesture to one page change.
                        if (Math.abs(scu) > touchSlope) {
                            onMovePage(touchDowm - event.getRawY());
                            action = true;
                        }
                    }
                    break;
            }
            return false;
        });
    }

    /**
     * Static, so the 600 ms click guard is shared by every PoiSelectView; it is updated only after
     * a click is handled.
     */
    private static long clickTime;

    private class PoiSelectViewHolder extends ViewHolder {

        TextView tv_index;
        TextView tv_name;
        TextView tv_address;
        ImageView iv_route;
        TextView tv_distance;
        View ll_route;

        PoiSelectViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_index = itemView.findViewById(R.id.tv_index);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_address = itemView.findViewById(R.id.tv_address);
            iv_route = itemView.findViewById(R.id.iv_route);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            ll_route = itemView.findViewById(R.id.ll_route);
            initHolderListener(itemView);
        }

        private void initHolderListener(View itemView) {
            itemView.setOnClickListener(v -> {
                long delt = System.currentTimeMillis() - clickTime;
                if (delt < 600) {
                    L.d(TAG, "skip fast click");
                    return;
                }
                // This is the row index in the current page slice, not the position in the full
                // list.
                int position = getBindingAdapterPosition();
                if (changListener != null) {
                    changListener.onClickItem(position);
                }
                clickTime = System.currentTimeMillis();
            });
        }

        private void bindView(int position) {
            PoiInfo poiInfo = currentSpeechItems.get(position);
            if (poiInfo != null) {
                // Distance is measured from the location held by BdLocationManager at bind time,
                // so it updates only when the row is rebound.
                LatLng centerPoint = new LatLng(BdLocationManager.get().getCurrentLat(), BdLocationManager.get().getCurrentLon());
                double distance = DistanceUtil.getDistance(poiInfo.location, centerPoint);
                L.d(TAG, "onBindViewHolder() --> " + poiInfo.name + " ,position=" + position);
                // Row number counted from 1 across pages: row 0 on page 1 with four rows per page
                // shows 5.
                tv_index.setText(String.valueOf(position + currentPage * itemCount + 1));
                tv_name.setText(poiInfo.name);
                tv_address.setText(poiInfo.address);
                tv_address.setVisibility(TextUtils.isEmpty(poiInfo.address) ? GONE : VISIBLE);
                tv_distance.setText(FormatUtil.formatDistance(getContext(), distance));
                // Normal colours are applied on every bind so a recycled row does not keep an
                // earlier highlight; setSelectedIndex runs after this and overrides them for the
                // selected row.
                tv_index.setTextColor(getResources().getColor(R.color.b_c_t1));
                tv_name.setTextColor(getResources().getColor(R.color.b_c_t1));
                tv_address.setTextColor(getResources().getColor(R.color.b_c_t2));
                tv_distance.setTextColor(getResources().getColor(R.color.b_c_t1));
            }
        }

        private void setSelectedIndex(int position) {
            if (position == mSelectedIndex) {
                tv_index.setTextColor(getResources().getColor(R.color.color_marker_normal));
                tv_name.setTextColor(getResources().getColor(R.color.color_marker_normal));
                tv_address.setTextColor(getResources().getColor(R.color.color_marker_normal));
                tv_distance.setTextColor(getResources().getColor(R.color.color_marker_normal));
            }


        }
    }


    private class ChoiceAdapter extends Adapter<PoiSelectViewHolder> {

        @NonNull
        @Override
        public PoiSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_float_search_result, parent, false);
            // In island mode each row gets a quarter of this view's height, otherwise a quarter of
            // 256 dp, which is 64 dp.
            if (SytarenBaiduMapSdk.island) {
                view.getLayoutParams().height = getHeight() / itemCount;
            } else {
                view.getLayoutParams().height = DisplayUtil.dp2Px(getContext(), 256) / itemCount;
            }
            return new PoiSelectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PoiSelectViewHolder holderSpeech, int position) {
            holderSpeech.bindView(position);
            holderSpeech.setSelectedIndex(position);
        }

        @Override
        public int getItemCount() {

            return currentSpeechItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    private void initLayout() {
        // Smooth scrolls use a custom scroller that moves at 150 ms per inch and aligns the target
        // row's top with the list's top edge.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                               int position) {
                LinearSmoothScroller smoothScroller = new
                        LinearSmoothScroller(recyclerView.getContext()) {
                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // Milliseconds per pixel, so a denser screen covers more pixels in
                                // the same time.
                                return 150f / displayMetrics.densityDpi;
                            }

                            @Override
                            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                                // Snaps to start: the offset brings the view's start to the box
                                // start no matter where the view sits.
                                return boxStart - viewStart;
                            }
                        };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);

            }
        });
    }

    private void initLayoutParams() {
        // Rows per page; all paging arithmetic and row heights divide by this value.
        itemCount = 4;
        touchSlope = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * The page argument is taken as given; a page whose start lies outside the list leaves
     * currentSpeechItems empty.
     */
    public void setItems(List<?> navSpeechItems, int page) {
        this.navSpeechItems.clear();
        this.currentSpeechItems.clear();
        this.currentPage = page;
        // Elements that are not PoiInfo are dropped, so positions in the caller's list can differ
        // from positions here.
        for (Object navSpeechItem : navSpeechItems) {
            if (navSpeechItem instanceof PoiInfo) {
                this.navSpeechItems.add((PoiInfo) navSpeechItem);
            }
        }

        int start = currentPage * itemCount;
        int end = start + itemCount <= this.navSpeechItems.size() - 1 ? start + itemCount : this.navSpeechItems.size();
        if (start >= 0 && start < this.navSpeechItems.size()) {
            this.currentSpeechItems.clear();
            this.currentSpeechItems.addAll(this.navSpeechItems.subList(start, end));
        }
        // One adapter is kept for the view's lifetime and re-attached on each setItems.
        if (adapter == null) {
            adapter = new ChoiceAdapter();
        }
        resetIndex();
        // Posted so the adapter, page count and listener update run after this view is laid out;
        // the row height in island mode depends on getHeight().
        post(() -> {
            setAdapter(adapter);
            setPageData();
            notifyPageDataChanged();
        });

    }

    public void resetIndex() {
        mSelectedIndex = -1;
    }


    private boolean canPageDown() {
        return (currentPage + 1) < pageCount ;
    }

    private boolean canPageUp() {
        // True from the second page on, that is whenever currentPage is at least 1.
        return (currentPage + 1) >= 2;
    }

    private void setPageData() {
        // Rounds up so a partial last page counts: 10 items at 4 per page give 3 pages, and an
        // empty list gives 0.
        this.pageCount = (int) Math.ceil(this.navSpeechItems.size() * 1.0 / this.itemCount);
    }

    public List<PoiInfo> getCurrentNavSpeechItems() {
        // Returns the live list that the adapter binds, not a copy.
        return currentSpeechItems;
    }

    public int getSelectedFromAll() {
        // Maps the page-relative selection back to the full list: row 2 on page 1 gives 6; with no
        // selection the result is currentPage * itemCount - 1.
        return currentPage * itemCount + mSelectedIndex;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public List<PoiInfo> getNavSpeechItems() {
        return navSpeechItems;
    }
}
