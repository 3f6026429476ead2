/*
 * Shows the stored search history and favourite places in a collapsible card with two tabs, and
 * acts on a tapped entry. The tab switch, a collapse toggle and callbacks from StoragePoiManager
 * all lead into notifyDataSetChanged, which redoes the card's visibility and rebinds the list. The
 * adapter keeps no copy of the data: getItemCount and onBindViewHolder read the current tab's list
 * from StoragePoiManager on every call. Each row's "more" button opens a row of actions (delete,
 * pin or collect); the adapter's currentMoreIndex records which row is open, and -1 means none.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.customview.SwitchButton;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * 历史记录
 */
public class SearchHistoryView extends BaseFloatChildView {

    private static final String TAG = "SearchHistoryView";

    /**
     * Position of the history tab in switchButton; every branch on the current tab compares
     * getSelectedIndex() with this value or TAG_FAVORITE.
     */
    private static final int TAB_HISTORY = 0;

    /**
     * Position of the favourites tab; it is also passed to StoragePoiManager as the tab argument
     * of isTopPinned.
     */
    private static final int TAG_FAVORITE = 1;

    private SwitchButton switchButton;
    private LinearLayout layout_nothing;
    private LinearLayout ll_history_bottom;
    private ImageView bottom_arrow;
    private TextView tv_nothing;
    private RecyclerView mHistoryResultRecyclerView;

    private HistoryResultAdapter mHistoryResultAdapter;

    // 记录当前页面的搜索关键词
    private String mSearchKeywords;

    /**
     * Static, so the expanded or collapsed state is shared by all instances and outlives each one;
     * initStatus applies it to a new view.
     */
    private static boolean mIsHistoryCardExpand = true;

    /**
     * Static record of the last chosen tab (true means history), set by the tab listener and read
     * back by initStatus when a new view is built.
     */
    private static boolean mIsSwitchHistory = true;

    public SearchHistoryView(Context context) {
        this(context, null);
    }

    public SearchHistoryView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchHistoryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initStatus reads switchButton and the card's other views, so initView must already have
        // assigned them when this runs.
        initStatus();
    }


    @Override protected int getLayoutId() {
        // Chooses between the two layouts on the SDK-wide island flag; both must contain every
        // view id that initView looks up.
        return SytarenBaiduMapSdk.island ?
                R.layout.view_search_history :
                R.layout.view_search_history_port;
    }

    /**
     * Sets the empty-state text for the given tab; any index other than the two tab constants
     * leaves the text as it was.
     */
    private void initEmptyViewShow(int tabIndex) {
        if (tabIndex == TAB_HISTORY) {
            tv_nothing.setText(getContext().getText(R.string.ec_no_history_record));
        } else if (tabIndex == TAG_FAVORITE) {
            tv_nothing.setText(getContext().getText(R.string.ec_no_favorite_record));
        }
    }

    @Override protected void initView(Context context) {

        switchButton = findViewById(R.id.switch_button);
        switchButton.setOnItemSelectedListener(tabIndex -> {
            L.d(TAG, "switchButton.onItemSelected() index=" + tabIndex);
            // Saved in the static field so the next SearchHistoryView opens on the same tab.
            mIsSwitchHistory = (tabIndex == TAB_HISTORY);

            // 每次选项卡切换后，都将选中项和更多按钮的选中项都重置为-1
            mHistoryResultAdapter.setSelectedIndex(-1);
            mHistoryResultAdapter.setCurrentMoreIndex(-1);
            initEmptyViewShow(tabIndex);
            // Needed because the new tab may hold a different number of entries, which changes the
            // empty view, the list visibility and every row.
            notifyDataSetChanged();
        });

        layout_nothing = findViewById(R.id.layout_nothing);
        ImageView iv_nothing = findViewById(R.id.iv_nothing);
        iv_nothing.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.theme_ivi_common_img_nothing));
        tv_nothing = findViewById(R.id.tv_nothing);

        ll_history_bottom = findViewById(R.id.ll_history_bottom);
        ll_history_bottom.setOnClickListener(v -> {
            // Flips the shared static flag before applying it, so the state persists across
            // instances as well as on screen.
            mIsHistoryCardExpand = !mIsHistoryCardExpand;
            setHistoryCardExpand(mIsHistoryCardExpand);
        });
        bottom_arrow = findViewById(R.id.bottom_arrow);

        mHistoryResultRecyclerView = findViewById(R.id.rv_history_result);
        // Vertical, non-reversed list; rows are bound by position into whichever list
        // getStoragePoiInfos returns at that moment.
        mHistoryResultRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mHistoryResultAdapter = new HistoryResultAdapter();
        mHistoryResultRecyclerView.setAdapter(mHistoryResultAdapter);
    }

    /**
     * Reads the list for the tab that switchButton shows now, so any change of tab or of storage
     * shows up at the next bind. An unexpected index is logged and yields an empty list, which
     * gives a count of 0 and the empty view.
     */
    private List<StoragePoiInfo> getStoragePoiInfos() {
        int selectedIndex = switchButton.getSelectedIndex();
        if (selectedIndex == TAB_HISTORY) {
            return StoragePoiManager.get().getHistoryPois(getContext());
        } else if (selectedIndex == TAG_FAVORITE) {
            return StoragePoiManager.get().getFavoritePois(getContext());
        } else {
            L.d(TAG, "selectedIndex = " + selectedIndex);
            return new ArrayList<>();
        }
    }

    @Override protected void initPresenter() {
    }

    @Override
    protected String getSearchKeywords() {
        // Holds the name of the last entry searched by keyword from a row tap; it stays null until
        // such a tap.
        return mSearchKeywords;
    }

    private void initStatus() {
        // Restores the remembered tab and expand state, which persist in static fields across view
        // instances.
        switchButton.setSelectedIndex(mIsSwitchHistory ? TAB_HISTORY : TAG_FAVORITE);
        setHistoryCardExpand(mIsHistoryCardExpand);
    }

    /**
     * The argument only drives the tab switch and the arrow icon; the empty view and the list are
     * decided from the static flag and the current entry count. Every caller passes
     * mIsHistoryCardExpand, so the two agree.
     */
    private void setHistoryCardExpand(boolean expand) {
        L.d(TAG, "setHistoryCardExpand isExpand=" + expand);
        if (expand) {
            switchButton.setVisibility(View.VISIBLE);
            bottom_arrow.setImageResource(R.drawable.baidu_list_ic_pull_up);
        } else {
            switchButton.setVisibility(View.GONE);
            bottom_arrow.setImageResource(R.drawable.baidu_list_ic_drop_down);
        }

        int count = getStoragePoiInfos().size();
        // Example: expanded with 0 entries shows the empty view and hides the list; expanded with
        // 3 shows only the list; collapsed hides both whatever the count.
        layout_nothing.setVisibility((count == 0) && mIsHistoryCardExpand ? View.VISIBLE : View.GONE);
        L.d(TAG, "notifyDataSetChanged() layout_nothing.setVisibility() -> " + ((count == 0) && mIsHistoryCardExpand ? "VISIBLE" : "GONE"));

        mHistoryResultRecyclerView.setVisibility(count > 0 && mIsHistoryCardExpand ? View.VISIBLE : View.GONE);
        L.d(TAG, "notifyDataSetChanged() mHistoryResultRecyclerView.setVisibility() -> " + (count > 0 && mIsHistoryCardExpand ? "VISIBLE" : "GONE"));

    }

    public void historyBottomClick() {
        // ll_history_bottom is only assigned in initView, so this skips the collapse if the views
        // are not set up yet. It always collapses and never toggles.
        if(ll_history_bottom != null){
            mIsHistoryCardExpand = false;
            setHistoryCardExpand(mIsHistoryCardExpand);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Storage change callbacks are taken only while the view is attached; the matching
        // unregister in onDetachedFromWindow stops callbacks into a detached view.
        StoragePoiManager.get().registerCallBack(disposeCallBack);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StoragePoiManager.get().unregisterCallBack(disposeCallBack);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private final StoragePoiManager.DisposeCallBack disposeCallBack = new StoragePoiManager.DisposeCallBack() {

        @Override
        public void onHistoryListChange() {
            // 每次列表改变了，将按钮设置未不选中状态。 显示的效果立即改变了。
            if(mHistoryResultAdapter != null){
                // An open action row is closed because its position may now point at a different
                // entry or past the end of the changed list.
                int  index = -1;
                mHistoryResultAdapter.setCurrentMoreIndex(index);
            }
            // Refresh the card and list from storage; this always runs, even when the adapter is
            // not yet built.
            notifyDataSetChanged();
        }

        @Override
        public void onFavoriteListChange() {
            // 每次列表改变了，将按钮设置未不选中状态。 显示的效果立即改变了。
            if(mHistoryResultAdapter != null){
                int  index = -1;
                mHistoryResultAdapter.setCurrentMoreIndex(index);
            }
            notifyDataSetChanged();
        }
    };

    public void updateHistoryPoiInfos() {
        // Refreshes only when the history tab is shown, since the favourites tab does not show
        // that list.
        if (switchButton.getSelectedIndex() == TAB_HISTORY) {
            notifyDataSetChanged();
        }
    }

    public void updateFavoritePoiInfos() {
        // Likewise refreshes only when the favourites tab is shown.
        if (switchButton.getSelectedIndex() == TAG_FAVORITE) {
            notifyDataSetChanged();
        }
    }

    @Override
    public String selfTag() {
        return TAG;
    }

    /**
     * 同步变更数据：历史记录，收藏
     */
    public void notifyDataSetChanged() {
        // Visibility is set before the rebind so an empty list leaves the empty view showing
        // rather than a blank list.
        setHistoryCardExpand(mIsHistoryCardExpand);
        mHistoryResultAdapter.notifyDataSetChanged();
    }

    /**
     * 获取到Poi详细数据更新历史记录的时候调用
     * @param poiInfo 兴趣点数据
     */
    @Override
    public void onUpdateHistory(StoragePoiInfo poiInfo) {
        // Only stores the entry; the list on screen updates when StoragePoiManager reports the
        // change through disposeCallBack.
        StoragePoiManager.get().addHistoryPoi(getContext(), poiInfo);
    }

    /**
     * Binds rows straight from StoragePoiManager and tracks the open action row; both indexes are
     * list positions, with -1 meaning none.
     */
    private class HistoryResultAdapter extends RecyclerView.Adapter<HistoryResultHolder> {

        /**
         * Reset to -1 on tab change; it is not used when binding rows.
         */
        private int selectedIndex = -1;
        /**
         * Position of the row whose actions are open. Only one row can be open; a tab change, a
         * list change, a delete or a pin clears it.
         */
        private int currentMoreIndex = -1;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public int getCurrentMoreIndex() {
            return currentMoreIndex;
        }

        public void setCurrentMoreIndex(int currentMoreIndex) {
            this.currentMoreIndex = currentMoreIndex;
        }

        @NonNull @Override
        public HistoryResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_float_history_result, parent, false);
            return new HistoryResultHolder(convertView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryResultHolder holder, final int index) {
            // Fetches the whole current list for each bound row; the position must stay inside
            // that list's size.
            StoragePoiInfo poiInfo = getStoragePoiInfos().get(index);
            L.d(TAG, "onBindViewHolder() position=" + index + " StorageType=" + poiInfo.getStorageType() + " " + poiInfo.getName());
            holder.tv_name.setText(poiInfo.getName());
            holder.layout_more.setVisibility(View.VISIBLE);
            holder.tv_delete.setVisibility(index == currentMoreIndex ? View.VISIBLE : View.GONE);
            // topBg is hidden first because holders are reused; only a history entry that is
            // already a favourite turns it back on.
            holder.topBg.setVisibility(View.GONE);

            int selectedIndex = switchButton.getSelectedIndex();
            if (selectedIndex == TAG_FAVORITE) {
                if (index == currentMoreIndex) {
                    // The pin state is looked up by the row's position in the favourites tab, so
                    // the button reads as cancel-pin for a pinned entry and pin otherwise.
                    boolean isTopPinned = StoragePoiManager.get().isTopPinned(getContext(), TAG_FAVORITE, currentMoreIndex);
                    holder.tv_topping.setText(isTopPinned ?getContext().getString(R.string.ec_top_cancel) : getContext().getString(R.string.ec_top_pinning));
                } else {
                    holder.tv_topping.setText(getContext().getString(R.string.ec_top_pinning));
                }
                // In favourites, the pin button shows only on the open row; closed rows still get
                // the default label and colours.
                holder.tv_topping.setVisibility(index == currentMoreIndex ?  View.VISIBLE : View.GONE);
                holder.tv_topping.setBackgroundResource(R.color.color_F6C75F);
                holder.tv_topping.setTextColor(getResources().getColor(R.color.white));
            } else {
                // History tab: the same button offers to collect the place, or shows it as
                // collected with a different background.
                boolean inFavoriteList = StoragePoiManager.get().isPoiInfoInFavoriteList(poiInfo);
                if (inFavoriteList) {
                    holder.tv_topping.setText(getContext().getString(R.string.ec_poi_collected));
                    holder.tv_topping.setBackgroundResource(R.color.b_c_l);
                    holder.tv_topping.setTextColor(getResources().getColor(R.color.b_c_t2));
                    holder.topBg.setVisibility(View.VISIBLE);
                    holder.topBg.setBackgroundResource(R.color.b_c_card);
                } else {
                    holder.tv_topping.setText(getContext().getString(R.string.ec_poi_collect));
                    holder.tv_topping.setBackgroundResource(R.color.color_F6C75F);
                    holder.tv_topping.setTextColor(getResources().getColor(R.color.white));
                }
                boolean isVisible = index == currentMoreIndex;
                // Collecting needs coordinates, so the button stays hidden for keyword-only
                // entries even on the open row.
                holder.tv_topping.setVisibility((isVisible && poiInfo.isLatLngValid())  ?  View.VISIBLE : View.GONE);
            }
            // Entries with valid coordinates get the address icon; keyword-only entries get the
            // search icon, matching what a tap on the name will do.
            if (poiInfo.isLatLngValid()) {
                holder.iv_type.setImageResource(R.drawable.baidu_list_ic_address);
            } else {
                holder.iv_type.setImageResource(R.drawable.baidu_list_ic_search);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the count from storage each time, so it agrees with what onBindViewHolder
            // reads unless storage changes between the calls.
            return getStoragePoiInfos().size();
        }

    }

    /**
     * Holds one row's views and sets up its listeners once; each listener finds its entry with
     * getAdapterPosition at event time, so a recycled holder acts on the row it shows now.
     */
    private class HistoryResultHolder extends RecyclerView.ViewHolder {

        ImageView iv_type;
        TextView tv_name;
        ImageView iv_more;
        TextView tv_delete;
        TextView tv_topping;
        View layout_more;
        View topBg;

        public HistoryResultHolder(View itemView) {
            super(itemView);
            iv_type = (itemView).findViewById(R.id.iv_type);
            tv_name = (itemView).findViewById(R.id.tv_name);
            iv_more = (itemView).findViewById(R.id.iv_more);
            layout_more = (itemView).findViewById(R.id.layout_more);
            tv_topping = (itemView).findViewById(R.id.tv_topping);
            tv_delete = (itemView).findViewById(R.id.tv_delete);
            topBg = (itemView).findViewById(R.id.v_topping_bg);

            L.d(TAG, "HistoryResultHolder() tv_name.getText()=" + tv_name.getText());
            // Gives press feedback on the name: on touch-down it darkens the row only when no
            // action row is open, and up or cancel restores the normal card colour.
            tv_name.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mHistoryResultAdapter.getCurrentMoreIndex() == -1) {
                        itemView.setBackgroundColor(getResources().getColor(R.color.b_c_card_p));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    itemView.setBackgroundColor(getResources().getColor(R.color.b_c_card));
                }
                // Returning false leaves the event unconsumed, so the click listener on tv_name
                // still fires.
                return false;
            });

            tv_name.setOnClickListener(v -> {

                L.d(TAG, "tv_name.text=" + tv_name.getText());
                // While any row's actions are open, a tap on a name only closes them and does not
                // search or route.
                if (mHistoryResultAdapter.getCurrentMoreIndex() != -1) {
                    // 这里要做的就是先将按钮状态恢复正常
                    int oldSeletedIndex = mHistoryResultAdapter.getCurrentMoreIndex();
                    mHistoryResultAdapter.setCurrentMoreIndex(-1);
                    mHistoryResultAdapter.notifyItemChanged(oldSeletedIndex);

                } else {
                    // getAdapterPosition returns -1 (RecyclerView.NO_POSITION) when the holder has
                    // no current position, for example during a layout change.
                    int index = getAdapterPosition();
                    if (index == -1) {
                        L.e(TAG, "invalid index -1");
                        return;
                    }

                    // Both a keyword search and route planning need the network, so the tap stops
                    // here with a toast when there is none.
                    if (!NetUtils.isOpenNetWork(getContext())) {
                        DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                        return;
                    }

                    // Uses the same adapter position against the freshly read list for the current
                    // tab.
                    StoragePoiInfo selectedPoiInfo = getStoragePoiInfos().get(index);
                    L.d(TAG, "selectedPoiInfo=" + selectedPoiInfo);
                    if (!selectedPoiInfo.isLatLngValid()) {
                        // 如果有经纬度，直接导航。没有经纬度则当做关键字去搜索
                        mSearchKeywords = selectedPoiInfo.getName();
                        searchPoi(mSearchKeywords);

                    } else {
                        // 将记录中的poi点添加到历史记录中
                        StoragePoiInfo clearLatLngPoiInfo = new StoragePoiInfo(0,
                                selectedPoiInfo.getLatitude(), selectedPoiInfo.getLongitude(),
                                selectedPoiInfo.getName(), selectedPoiInfo.getAddress());
                        // A new StoragePoiInfo with the same coordinates, name and address is
                        // stored in history first, and then route planning is asked for those
                        // coordinates.
                        StoragePoiManager.get().addHistoryPoi(getContext(), clearLatLngPoiInfo);
                        // 算路
                        presenter.planRoute(getContext(), selectedPoiInfo.getLatitude(), selectedPoiInfo.getLongitude(), selectedPoiInfo.getName(), selectedPoiInfo.getAddress());
                    }
                }
            });

            /*
             * 以下就是更多按钮的点击事件
             */
            iv_more.setOnClickListener(v -> {
                // Toggles the action row: with none open it opens this row; with one open it
                // closes that row, even if another row was tapped, so a second tap is needed to
                // open the new one.
                int index = getAdapterPosition();
                if (index == -1) {
                    return;
                }

                L.d(TAG, "getSelectedIndex=" + mHistoryResultAdapter.getCurrentMoreIndex());
                if (mHistoryResultAdapter.getCurrentMoreIndex() != -1) {
                    // 这里要做的就是先将按钮状态恢复正常
                    int oldSeletedIndex = mHistoryResultAdapter.getCurrentMoreIndex();
                    mHistoryResultAdapter.setCurrentMoreIndex(-1);
                    mHistoryResultAdapter.notifyItemChanged(oldSeletedIndex);
                    L.d(TAG, "iv_more.setOnClickListener() mHistoryResultAdapter.getSelectedIndex()=" + mHistoryResultAdapter.getSelectedIndex());
                }else {
                    // 这里要做的是将当前的设置为选中状态，并刷新界面
                    mHistoryResultAdapter.setCurrentMoreIndex(index);
                    // Only the changed row is rebound, which shows or hides its delete and pin
                    // buttons.
                    mHistoryResultAdapter.notifyItemChanged(index);
                }

                mHistoryResultAdapter.notifyItemChanged(mHistoryResultAdapter.getCurrentMoreIndex());
            });

            // The same button pins or unpins in the favourites tab and adds a favourite in the
            // history tab.
            tv_topping.setOnClickListener(v -> {
                L.d(TAG, "topping");
                int index = getAdapterPosition();
                if (index == -1) {
                    L.e(TAG, "invalid index -1");
                    return;
                }
                //收藏置顶
                int selectedIndex = switchButton.getSelectedIndex();
                if (selectedIndex == TAG_FAVORITE) {
                    int tabIndex = switchButton.getSelectedIndex();
                    // Pinning is a toggle: the position's current pin state in storage picks
                    // cancelPinned or topPinned.
                    boolean topPinned = StoragePoiManager.get().isTopPinned(getContext(), tabIndex, index);
                    if (topPinned) {
                        StoragePoiManager.get().cancelPinned(getContext(), tabIndex, index);
                    } else {
                        StoragePoiManager.get().topPinned(getContext(), tabIndex, index);
                    }
                    // Closes the action row without rebinding it here.
                    mHistoryResultAdapter.setCurrentMoreIndex(-1);
                } else {
                    // history table
                    StoragePoiInfo selectedPoiInfo = getStoragePoiInfos().get(index);
                    // Stores the entry as a favourite and reports it to BdSearchManager as
                    // collected; the action row stays open.
                    StoragePoiManager.get().addFavoritePoi(getContext(), selectedPoiInfo);
                    BdSearchManager.get().onUpDateCollect(selectedPoiInfo, true);
                }
            });

            tv_delete.setOnClickListener(v -> {

                // Delete acts on the current tab's list at this holder's position; -1 means there
                // is no current position, so nothing happens.
                int index = getAdapterPosition();
                if (index == -1) {
                    return;
                }

                L.d(TAG, "delete");
                int selectedIndex = switchButton.getSelectedIndex();
                // History entries are deleted by position alone.
                if (selectedIndex == TAB_HISTORY) {
                    StoragePoiManager.get().deleteHistoryPoi(getContext(), index);
                } else if (selectedIndex == TAG_FAVORITE) {

                    // The entry is read before the delete, since afterwards this position would
                    // name a different entry or none; it is then reported to BdSearchManager as no
                    // longer collected.
                    StoragePoiInfo selectedPoiInfo = getStoragePoiInfos().get(index);
                    StoragePoiManager.get().deleteFavoritePoi(getContext(), index);
                    BdSearchManager.get().onUpDateCollect(selectedPoiInfo, false);
                }
                // Clears the open row so no row's actions show at a position that may now belong
                // to another entry.
                mHistoryResultAdapter.setCurrentMoreIndex(-1);
            });
        }
    }
}
