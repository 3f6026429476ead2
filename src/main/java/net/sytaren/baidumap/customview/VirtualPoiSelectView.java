/*
 * Shows POI results as pages of four rows in a vertical RecyclerView; a vertical swipe longer than
 * the touch slop flips one page, and tapping a row marks it selected. setItems must run first: it
 * copies the PoiInfo entries into navSpeechItems and slices the starting page into
 * currentSpeechItems. In a posted task it then attaches the adapter and computes pageCount.
 * onMovePage later re-slices the same list, and both paths report the new page through
 * OnPageActionListener.changeData. currentPage, itemCount and the in-page mSelectedIndex are
 * shared with the adapter and holders, which use them for row numbers, click positions and
 * highlight colors.
 */
package net.sytaren.baidumap.customview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.sytaren.baidumap.utils.DistanceUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * Covers the deprecated one-argument Resources.getColor used for the selected row's color.
 */
@SuppressWarnings("deprecation")
public class VirtualPoiSelectView extends RecyclerView {
    private static final String TAG = "PoiSelectView";
    //全部数据
    private final List<PoiInfo> navSpeechItems = new ArrayList<>();
    //当前页数据
    private final List<PoiInfo> currentSpeechItems = new ArrayList<>();
    /* 路书总页数*/
    private int pageCount;

    /* 当前路书 页数*/
    private int currentPage;

    /* 每页显示的个数*/
    private int itemCount;

    //当前页内选中项的索引，-1表示未选中
    private int mSelectedIndex = -1;

    //翻页与点击监听器
    private OnPageActionListener changListener;
    /**
     * Raw Y of the last ACTION_DOWN, compared with the raw Y at ACTION_UP to decide whether to
     * flip a page.
     */
    private float touchDowm;
    private ChoiceAdapter adapter;
    private int touchSlope;
    /**
     * Set once a gesture has flipped a page so the same gesture cannot flip another; each DOWN
     * clears it.
     */
    private boolean action = false;

    public VirtualPoiSelectView(Context context) {
        this(context, null);
    }

    public VirtualPoiSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualPoiSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // itemCount and touchSlope are set first, because the adapter, page slicing and swipe
        // check all read them.
        initLayoutParams();
        initLayout();
        initListener();
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent e) {
        // A DOWN passes through here before any child row sees it, so the start point is recorded
        // even when a clickable row goes on to take the gesture.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDowm = e.getRawY();
            action = false;
        }
        return super.onInterceptTouchEvent(e);
    }

    private void initListener() {
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDowm = event.getRawY();
                    action = false;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!action) {
                        // The distance is down minus up, so a finger moving up (800 to 600 gives
                        // 200) pages forward and a finger moving down pages back. A move within
                        // the slop counts as no swipe.
                        if (Math.abs(touchDowm - event.getRawY()) > touchSlope) {
                            onMovePage(touchDowm - event.getRawY());
                            action = true;
                        }
                    }
                    break;
            }
            // Returning false lets RecyclerView go on handling the event as usual.
            return false;
        });
    }

    public void setChangListener(OnPageActionListener changListener) {
        L.d(TAG,"setChangListener changListener="+changListener);
        this.changListener = changListener;
    }

    public void onClickPosition(int position) {
        // position is an index across all results; only one on the page now shown refreshes a row.
        boolean inCurrentPage = position >= currentPage * itemCount && position < (currentPage + 1) * itemCount ? true : false;

        int preIndex = mSelectedIndex;
        // With four rows per page, position 6 on page 1 falls in 4..7 and becomes in-page index 2.
        mSelectedIndex = position % itemCount;
        L.d(TAG,"position = " + position + ", preIndex = " + preIndex + ", currentPage = " + currentPage + ", pageCount = " + itemCount);

        if (mSelectedIndex != preIndex && inCurrentPage) {
            // On the first selection of a page there is no old row to clear, so only the new row
            // is refreshed.
            if (preIndex != -1) {
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    adapter.notifyItemChanged(preIndex);  //刷新之前的选择项，去除之前项的选中状态
                    adapter.notifyItemChanged(mSelectedIndex);
                });
            }else{
                CBThreadPoolExecutor.runOnMainThread(() -> {
                    adapter.notifyItemChanged(mSelectedIndex); //刷新当前选择项
                });
            }
        }
    }

    /**
     * Returns true when the page changed. A single page, no room in the requested direction, or a
     * zero distance returns false and leaves the state unchanged.
     */
    public boolean onMovePage(float dis) {
        int sta = 1;
        if (pageCount == sta) {
            return false;
        }
        if (dis > 0) {
            if (!canPageDown()) {
                return false;
            }
            ++currentPage;
        } else if (dis < 0) {
            if (!canPageUp()) {
                return false;
            }
            --currentPage;
        } else {
            return false;
        }

        // Clears the selection so no row on the new page is drawn highlighted.
        resetIndex();
        int startIndex = currentPage * itemCount;
        int endIndex;
        // With 10 results, page 2 starts at 8 and 8+4 > 9 clips the end to 10, leaving two rows;
        // page 0 gives 0 to 4.
        if (startIndex + itemCount > navSpeechItems.size() - 1) {
            endIndex = navSpeechItems.size(); //subList的endIndex是开区间，所以这里可以等于数据集长度
        } else {
            endIndex = startIndex + itemCount;
        }

        // These are copied into effectively final locals so the posted lambda can use them.
        int start = startIndex;
        int end = endIndex;
        if (startIndex>=0 && startIndex<navSpeechItems.size()) {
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
        L.d(TAG,"notifyPageDataChanged changListener="+changListener);
        if (changListener != null) {
            // The listener receives the live page list, not a copy.
            changListener.changeData(currentSpeechItems, currentPage, pageCount);
        }
    }

    private void initLayout() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    // 返回：滑过1px时经历的时间(ms)
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The result is milliseconds per pixel: at 480 dpi it is 0.3125 ms, so a
                        // 320-pixel scroll takes about 100 ms.
                        return 150F / displayMetrics.densityDpi;//这里调节滚动速度
                    }

                    @Override
                    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                        // Aligns the target row's top with the list's top, whatever the snap
                        // preference.
                        return boxStart - viewStart;
                    }

                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        });
    }

    private void initLayoutParams() {
        // Four rows per page; this also sets each row's height and the page slice size.
        itemCount = 4;
        touchSlope = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setItems(List<?> items, int type) {
        navSpeechItems.clear();
        currentSpeechItems.clear();
        // The type argument is used as the starting page index.
        currentPage = type;
        for (Object item : items) {
            // Entries that are not PoiInfo are dropped, so paging counts only POIs.
            if (item instanceof PoiInfo) {
                navSpeechItems.add((PoiInfo) item);
            }
        }

        int startIndex = currentPage * itemCount;
        int endIndex;
        if (startIndex + itemCount > navSpeechItems.size() - 1) {
            endIndex = navSpeechItems.size();
        } else {
            endIndex = startIndex + itemCount;
        }

        int start = startIndex;
        int end = endIndex;
        if (startIndex>=0 && startIndex<navSpeechItems.size()) {
            currentSpeechItems.clear();
            currentSpeechItems.addAll(navSpeechItems.subList(start, end));
        }
        // The adapter is created once and reused on later calls.
        if (adapter == null) {
            adapter = new ChoiceAdapter();
        }
        resetIndex();
        // pageCount is computed only inside this posted task. Until it runs, canPageDown and
        // onMovePage see the previous count, which is 0 on first use.
        post(() -> {
            setAdapter(adapter);
            setPageData();
            notifyPageDataChanged();
        });
    }

    public void resetIndex() {
        mSelectedIndex = -1;
    }

    /**
     * @return 是否可以向下翻页
     */
    private boolean canPageDown() {
        return (currentPage + 1) < pageCount;
    }

    /**
     * @return 是否可以向上翻页
     */
    private boolean canPageUp() {
        // True from page 1 onward.
        return (currentPage + 1) >= 2;
    }


    private void setPageData() {
        // 10 results at four per page gives ceil(2.5) = 3; an empty list gives 0.
        pageCount = (int) Math.ceil(navSpeechItems.size() * 1.0 / itemCount);
    }

    public List<PoiInfo> getCurrentNavSpeechItems() {
        // Returns the live list, which changes with every page flip.
        return currentSpeechItems;
    }

    //得到全局中的选中索引
    public int getSelectedFromAll() {
        // Page 1 with in-page index 2 gives 6. With no selection (-1), the result is one less than
        // the page's first index.
        return currentPage * itemCount + mSelectedIndex;
    }

    public List<PoiInfo> getNavSpeechItems() {
        return navSpeechItems;
    }

    /**
     * 翻页与点击的回调
     */
    public interface OnPageActionListener {
        //点击 外部监听 来自当前页的数据
        void onClickItem(int position);

        //改变数据  来自当前页的数据
        void changeData(List<PoiInfo> speechItems, int recordIndex, int recordCount);
    }

    private class ChoiceAdapter extends RecyclerView.Adapter<PoiSelectViewHolder> {

        @NonNull
        @Override
        public PoiSelectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.view_speech_select_virtual_map, parent, false);
            // Row height is the view's height divided by four, e.g. 400 gives 100, so a full page
            // fills the view. setAdapter runs in a posted task.
            view.getLayoutParams().height = VirtualPoiSelectView.this.getHeight() / itemCount;
            return new PoiSelectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PoiSelectViewHolder holder, int position) {
            holder.bindView(position);
            // Text is bound first, then the row is colored by whether it is the in-page selection.
            holder.setSelectedIndex(position);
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

    private class PoiSelectViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvTittle;
        ColorStateList defaultIndexColor;
        ColorStateList defaultTittleColor;

        PoiSelectViewHolder(View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_speech_index);
            tvTittle = itemView.findViewById(R.id.tv_speech_label);
            // The layout's colors are cached so setSelectedIndex can restore them on rows that are
            // not selected.
            defaultIndexColor = tvIndex.getTextColors();
            defaultTittleColor = tvTittle.getTextColors();
            initHolderListener(itemView);
        }

        private void initHolderListener(View itemView) {
            itemView.setOnClickListener(view -> {
                int bindingAdapterPosition = getBindingAdapterPosition();
                // onClickPosition takes the index across all results, while the listener gets the
                // row's position within the current page.
                onClickPosition(currentPage * itemCount + bindingAdapterPosition); //点击时取消当前选中项状态，并刷新当前选择状态

                if (changListener != null) {
                    changListener.onClickItem(bindingAdapterPosition); //最终索引为界面中的控件位置
                }
            });
        }

        private void bindView(int position) {
            PoiInfo navSpeechItem = currentSpeechItems.get(position);
            if (navSpeechItem != null) {
                DistanceUtil.getDistance(navSpeechItem.location, new LatLng(BdLocationManager.get().getCurrentLat(), BdLocationManager.get().getCurrentLon()));
                L.d(TAG,"onBindViewHolder() --> " + navSpeechItem.name +" ,position="+position);
                // The number shown is 1-based across all results: row 1 on page 2 shows 1 + 8 + 1
                // = 10.
                int page = position + currentPage * itemCount + 1;
                tvIndex.setText(String.valueOf(page));
                tvTittle.setText(navSpeechItem.name);
            }
        }

        private void setSelectedIndex(int position) {
            // Only the selected row is colored. Other rows get back their default color, so a
            // recycled holder does not keep this color.
            if (position == mSelectedIndex) {
                tvIndex.setTextColor(getResources().getColor(R.color.color_marker_normal));
                tvTittle.setTextColor(getResources().getColor(R.color.color_marker_normal));
            } else {
                tvIndex.setTextColor(defaultIndexColor);
                tvTittle.setTextColor(defaultTittleColor);
            }
        }
    }
}
