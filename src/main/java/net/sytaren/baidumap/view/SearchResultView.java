/*
 * Shows one page of POI search results as a list inside a floating panel and keeps the list, the
 * map markers and the map camera in step. Results come in through the Bundle passed to onAdded,
 * and later through onGetPoiResult while this view is registered with BdSearchManager (registered
 * in onAdded, unregistered in onRemoved). Both paths refill the presenter's shared mSearchResults
 * list, which the adapter reads directly, and then redraw the markers. Tapping a row once selects
 * it and centres the map on it. Tapping the selected row again opens SearchDetailView, and tapping
 * a row's right side plans a route. Paging moves BdSearchManager.mPageIndex and asks the manager
 * to search again.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiChildrenInfo;
import com.baidu.mapapi.search.core.PoiDetailInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.navisdk.ui.widget.loadmore.BNSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.inter.PoiSearchResultListener;
import net.sytaren.baidumap.presenter.SearchResultViewPresenter;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.utils.DistanceUtil;
import net.sytaren.baidumap.utils.FormatUtil;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * Implements PoiSearchResultListener so that the search manager pushes each new page back here;
 * the listener is live only between onAdded and onRemoved.
 */
public class SearchResultView extends BaseFloatChildView implements PoiSearchResultListener {

    private static final String TAG = "SearchResultView";
    private ConstraintLayout layout_search_result;
    private RecyclerView mSearchResultRecyclerView;
    private SearchResultView.SearchResultAdapter mSearchResultAdapter;
    private LinearLayout layout_search_result_top;
    private BNSwipeRefreshLayout swipeRefreshLayout;
    private TextView tv_search_result_text;

    /**
     * Marker index of the current selection. It is kept apart from the adapter's selectedIndex so
     * that poiClick can compare a tap against the previous selection after the row highlight has
     * already moved.
     */
    private int mSelectIndex;
    /**
     * Set only when onRefresh starts a search, so that onFinishSearch stops the header animation
     * only when this view started it.
     */
    private boolean mIsRefreshing = false;
    private boolean mIsLoadingMore = false;
    /**
     * True when the last page held fewer items than the page capacity; onLoading then stops at
     * once instead of searching.
     */
    private boolean mNoMoreResult = false;
    private SearchResultViewPresenter searchResultViewPresenter;
    private BdSearchManager mBdSearchManager;
    private BdLocationManager mLocationManager;
    /**
     * Taken from the extras in onAdded and passed unchanged to the detail view's bundle.
     */
    private String isFrom;
    private Context mContext;
    /**
     * One list reused for every detail open; it is cleared each time and handed to the detail
     * bundle.
     */
    public ArrayList<PoiChildrenInfo> mDetailResults = new ArrayList<>();
    /**
     * Stays true until the first onPause, and is passed to onAddPoiMarkers, so markers redrawn
     * after a pause are added with false.
     */
    private boolean needToChangeMap = true;

    public RecyclerView getSearchResultRecyclerView() {
        return mSearchResultRecyclerView;
    }

    public SearchResultView(Context context) {
        this(context, null);
    }

    public SearchResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initPresenter() {
        searchResultViewPresenter = new SearchResultViewPresenter(this);
        mBdSearchManager = BdSearchManager.get();
        mLocationManager = BdLocationManager.get();
    }

    @Override
    protected int getLayoutId() {
        // SytarenBaiduMapSdk.island picks between two layouts; the same flag also picks the item
        // layout, the location-button padding and the marker offsets below.
        return SytarenBaiduMapSdk.island ? R.layout.view_search_result : R.layout.view_search_result_port;
    }

    @Override
    protected void initView(Context mContext) {
        this.mContext = mContext;
        layout_search_result = findViewById(R.id.layout_search_result);
        layout_search_result_top = findViewById(R.id.layout_search_result_top);
        View iv_location = findViewById(R.id.iv_location);
        View iv_search_result_back = findViewById(R.id.iv_search_result_back);
        iv_search_result_back.setOnClickListener(view -> presenter.removeView(SearchResultView.this));
        tv_search_result_text = findViewById(R.id.tv_search_result_text);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Header and footer loading views are attached, but refresh and load-more are both
        // disabled here, so the listener below fires only once these are enabled.
        swipeRefreshLayout.setHeaderView(new ListLoadingView(this.mContext));
        swipeRefreshLayout.setFooterView(new ListLoadingView(this.mContext));
        swipeRefreshLayout.setRefreshEnable(false);
        swipeRefreshLayout.setLoadMoreEnable(false);

        // Works out the part of the map not covered by the panel before following the user. In
        // island mode the list sits on the left, so the left padding is the list width and the top
        // padding is 0. Otherwise the bottom padding is the view height minus the list height; for
        // example, 1000 px minus a 400 px list gives 600.
        iv_location.setOnClickListener(v -> {
            int paddingTop = layout_search_result_top.getHeight();
            int paddingRight = SearchResultView.this.getMeasuredWidth();
            int paddingBottom = SearchResultView.this.getMeasuredHeight();
            int paddingLeft = 0;
            if (SytarenBaiduMapSdk.island) {
                paddingLeft = swipeRefreshLayout.getWidth();
                paddingTop = 0;
            } else {
                paddingBottom -= swipeRefreshLayout.getHeight();
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetMapBounds(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new BNSwipeRefreshLayout.BNSwipeRefreshListener() {
            @Override
            public void onRefreshPulStateChange(float v, int i) {
            }

            @Override
            public void onLoadMorePullStateChange(float v, int i) {
            }

            @Override
            public void onRefresh() {
                L.d(TAG, "OnRefreshListener: onRefresh");
                // Pull-to-refresh goes to the previous page. On page 0 it shows an "already the
                // first page" toast and ends the animation, because no search will call
                // onFinishSearch.
                if (0 == mBdSearchManager.mPageIndex) {
                    DialogUtils.INSTANCE.showToast("已经是第一页了");
                    swipeRefreshLayout.finishRefresh();
                    return;
                }
                mIsRefreshing = true;
                // The page index is decremented before searchPoi so the manager fetches the
                // earlier page. The row highlight and the marker index both go back to 0 to match
                // the new page. The animation stops later, in onGetPoiResult.
                mBdSearchManager.mPageIndex--;
                mSearchResultAdapter.setSelectedIndex(0);
                mSelectIndex = 0;
                mBdSearchManager.searchPoi(BdSearchManager.get().getCurrentSearchResultKeywords(), false);
            }

            @Override
            public void onLoading() {
                if (mNoMoreResult) {
                    swipeRefreshLayout.finishLoadMore();
                    return;
                }
                L.d(TAG, "OnRefreshListener: onLoading");
                mIsLoadingMore = true;
                // The page index is capped at 1, so only pages 0 and 1 can be reached. From page
                // 0, a load moves to 1 and searches; a second load gives 2, which is reset to 1
                // and ends without a search.
                mBdSearchManager.mPageIndex++;
                if (mBdSearchManager.mPageIndex > 1) {
                    mBdSearchManager.mPageIndex = 1;
                    swipeRefreshLayout.finishLoadMore();
                    return;
                }
                mSearchResultAdapter.setSelectedIndex(0);
                mSelectIndex = 0;
                mBdSearchManager.searchPoi(BdSearchManager.get().getCurrentSearchResultKeywords(), false);
            }
        });
        mSearchResultRecyclerView = findViewById(R.id.rv_search_result);
        mSearchResultRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mSearchResultAdapter = new SearchResultAdapter();
        mSearchResultRecyclerView.setAdapter(mSearchResultAdapter);

    }

    @Override
    public void onAdded(Bundle extras) {
        super.onAdded(extras);
        // Switches the location mode to NORMAL when the panel opens, before the results are drawn.
        presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
        if (null != extras) {
            // The first page arrives in the extras. The listener is registered only afterwards, so
            // page changes from then on arrive through onGetPoiResult.
            notifyDataSetChanged(extras.getParcelable("bundle_key_search_poi_result"));
            String keywords = extras.getString("bundle_key_keywords");
            isFrom = extras.getString("bundle_where_to_setting");
            setSearchText(null == keywords ? "" : keywords);
        }
        BdSearchManager.get().registerPoiSearchResultListener(this);
    }

    @Override
    public void onResume() {
        L.d(TAG, "onResume()");
        // Markers are redrawn on each resume because onPause clears them.
        updateMarkers();
    }

    @Override
    public void onPause() {
        needToChangeMap = false;
        BdSearchManager.get().onClearPoiMarkers();
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        resetLocation();
        BdSearchManager.get().onClearPoiMarkers();
        BdSearchManager.get().unRegisterPoiSearchResultListener(this);
    }

    public void setSearchText(String text) {
        tv_search_result_text.setText(text);
    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        // Results that arrive while another view is on top, such as the detail view, are dropped,
        // and the list and markers stay as they were.
        if (!(presenter.getTopView() instanceof SearchResultView)) {
            return;
        }
        // A null result or any error ends the animations and closes this view. RESULT_NOT_FOUND
        // shows a "no results" toast; every other error shows the network-failure toast.
        if (null == poiResult) {
            DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            onFinishSearch();
            presenter.removeView(this);
            return;
        }
        if (poiResult.error != SearchResult.ERRORNO.NO_ERROR) {
            L.d(TAG, "onGetPoiResult: poiResult.error=" + poiResult.error);
            if (poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                DialogUtils.INSTANCE.showToast("未找到结果");
            } else {
                DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            }
            onFinishSearch();
            presenter.removeView(this);
            return;
        }
        // The order is: stop the loading animations, refill the list, then redraw markers from the
        // new list.
        onFinishSearch();
        notifyDataSetChanged(poiResult);
        updateMarkers();
    }

    @Override
    public void onPoiClick(int clickIndex, PoiInfo poiInfo) {
        poiClick(clickIndex, poiInfo);
    }

    /**
     * Moves only the row highlight. It rebinds just the old and new rows rather than the whole
     * list; for example, going from 2 to 5 rebinds rows 2 and 5, then scrolls to 5. It leaves
     * mSelectIndex and the markers unchanged.
     */
    public void updateOnMarkerClick(int index, PoiInfo poiInfo) {
        L.d(TAG, "updateOnMarkerClick() " + index);
        int preIndex = mSearchResultAdapter.getSelectedIndex();
        mSearchResultAdapter.setSelectedIndex(index);
        mSearchResultAdapter.notifyItemChanged(preIndex);
        mSearchResultAdapter.notifyItemChanged(index);
        mSearchResultRecyclerView.scrollToPosition(index);
    }

    private void notifyDataSetChanged(PoiResult poiResult) {
        if (null == poiResult) {
            L.e(TAG, "notifyDataSetChanged: [poiResult is null]");
            return;
        }

        // The list is cleared first, so a result whose getAllPoi is null leaves an empty list,
        // which also sets mNoMoreResult whenever the page capacity is above zero.
        searchResultViewPresenter.mSearchResults.clear();

        L.e(TAG, "onGetPoiResult()");
        List<PoiInfo> allPoi = poiResult.getAllPoi();

        if (null != allPoi) {
            L.d(TAG, "onGetPoiResult() allPoi.size()=" + allPoi.size());
            for (PoiInfo poiInfo : allPoi) {

                L.d(TAG, "onGetPoiResult() " + poiInfo);
                searchResultViewPresenter.mSearchResults.add(poiInfo);
            }
        }

        // A short page means it is the last one; for example, with a capacity of 10, seven results
        // set mNoMoreResult and a full ten clear it.
        if (searchResultViewPresenter.mSearchResults.size() < mBdSearchManager.getPageCapacity()) {
            L.d(TAG, "no more result");
            mNoMoreResult = true;
        } else {
            mNoMoreResult = false;
        }

        mSearchResultAdapter.notifyDataSetChanged();
        // Returns to the top because the rows now belong to a different page.
        mSearchResultRecyclerView.scrollToPosition(0);
    }

    private void updateMarkers() {
        // Posted so that the layout has run and the measured sizes used for the offsets are set.
        // The top-view check is repeated because another view may have been pushed before the
        // runnable runs.
        post(() -> {
            if (!(presenter.getTopView() instanceof SearchResultView)) {
                return;
            }
            int offsetLeft = 0, offsetTop = 0, offsetRight = 0, offsetBottom = 0;
            // In island mode the markers are kept 16dp to the right of the panel. Otherwise they
            // sit 8dp below the header and 212dp (204 + 8) above the bottom.
            if (SytarenBaiduMapSdk.island) {
                offsetLeft = layout_search_result.getRight() + DisplayUtil.dp2Px(mContext, 16);
            } else {
                offsetTop = layout_search_result_top.getMeasuredHeight() + DisplayUtil.dp2Px(mContext, 8);
                offsetBottom = DisplayUtil.dp2Px(mContext, 204) + DisplayUtil.dp2Px(mContext, 8);
            }
            L.d(TAG, "onSetMarkers: (" + offsetLeft + "," + offsetTop + "," + offsetRight + "," + offsetBottom + ")");
            // Wraps the current shared list in a new PoiResult, because onAddPoiMarkers takes a
            // PoiResult rather than a list.
            PoiResult poiResult = new PoiResult();
            poiResult.setPoiInfo(searchResultViewPresenter.mSearchResults);
            // mSelectIndex is kept apart from the adapter's selection; a page change resets both
            // the highlighted row and the marker index to 0.
            BdSearchManager.get().onAddPoiMarkers(poiResult, mSelectIndex,
                    0, offsetLeft,
                    offsetTop, 0,
                    offsetBottom, needToChangeMap, 1);
            // After the markers are added, the marker at mSelectIndex is highlighted.
            BdSearchManager.get().onUpDatePoiMarkers(true, mSelectIndex);
        });
    }

    public LinearLayout getSearchResultTopLayout() {
        return layout_search_result_top;
    }

    /**
     * Ends only the animation this view started, and clears its flag so the next search starts
     * clean.
     */
    private void onFinishSearch() {
        if (mIsRefreshing) {
            swipeRefreshLayout.finishRefresh();
            mIsRefreshing = false;
        }
        if (mIsLoadingMore) {
            swipeRefreshLayout.finishLoadMore();
            mIsLoadingMore = false;
        }
    }

    /**
     * Works in two steps. A tap on a row other than mSelectIndex un-highlights the old marker,
     * highlights the new one, records it and centres the map. A tap on the selected row opens the
     * detail view. Example: with mSelectIndex 0, tapping row 3 selects it; tapping row 3 again
     * opens detail with index 3. Because mSelectIndex starts at 0, the first tap on row 0 opens
     * detail directly.
     */
    public void poiClick(int clickIndex, PoiInfo poiInfo) {
        L.d(TAG, "poiInfo=" + poiInfo);
        if (poiInfo == null) {
            return;
        }

        updateOnMarkerClick(clickIndex, poiInfo);
        if (mSelectIndex != clickIndex) {
            BdSearchManager.get().onUpDatePoiMarkers(false, mSelectIndex);
            BdSearchManager.get().onUpDatePoiMarkers(true, clickIndex);
            mSelectIndex = clickIndex;
            presenter.mapUpdateListener.onUpdateMapScreen(poiInfo.getLocation());
        } else {
            // Collects the child POIs of the tapped item; a null detail or a null child list
            // leaves mDetailResults empty.
            PoiDetailInfo poiDetailInfo = poiInfo.getPoiDetailInfo();
            L.d(TAG, "SearchResultHolder() getDetailInfo: " + poiDetailInfo);
            mDetailResults.clear();
            if (null != poiDetailInfo) {
                List<PoiChildrenInfo> poiChildrenInfos = poiDetailInfo.getPoiChildrenInfoList();
                if (null != poiChildrenInfos) {
                    for (PoiChildrenInfo childrenInfo : poiChildrenInfos) {
                        mDetailResults.add(childrenInfo);
                        L.d(TAG, "SearchResultHolder() childrenInfo=" + childrenInfo);
                    }
                }
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("bundle_key_poi_info", poiInfo);
            bundle.putParcelableArrayList("bundle_key_poi_details", mDetailResults);
            bundle.putString("bundle_where_to_setting", isFrom);
            bundle.putInt("bundle_on_click_index", mSelectIndex);

            // Any load-more animation is ended before the detail view is pushed on top.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.finishLoadMore();
            }
            presenter.addView(new SearchDetailView(getContext()), bundle);
        }
    }

    @Override
    public String selfTag() {
        return TAG;
    }

    /**
     * Reads the presenter's mSearchResults directly with no copy, so each change to that list must
     * be followed by a notify call on this adapter.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<SearchResultHolder> {

        /**
         * Row drawn in the highlight colour; it starts at row 0, matching the initial
         * mSelectIndex.
         */
        private int selectedIndex = 0;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @NonNull
        @Override
        public SearchResultHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View inflate = LayoutInflater.from(viewGroup.getContext())
                    .inflate(SytarenBaiduMapSdk.island ? R.layout.item_float_search_result : R.layout.item_float_search_result_port, viewGroup, false);
            SearchResultHolder searchResultHolder = new SearchResultHolder(inflate);
            L.d(TAG, "onBindViewHolder() --> ");
            return searchResultHolder;
        }


        @Override
        public void onBindViewHolder(@NonNull SearchResultHolder holder, int position) {
            PoiInfo poiInfo = searchResultViewPresenter.mSearchResults.get(position);
            // The distance is measured from the location manager's current latitude and longitude
            // at bind time, so it is only refreshed when the row is rebound.
            double distance = DistanceUtil.getDistance(poiInfo.location, new LatLng(mLocationManager.getCurrentLat(), mLocationManager.getCurrentLon()));

            L.d(TAG, "onBindViewHolder() --> " + poiInfo.name);
            holder.tv_index.setText(String.valueOf(position + 1));
            holder.tv_name.setText(poiInfo.name);
            holder.tv_address.setText(poiInfo.address);
            holder.tv_address.setVisibility(TextUtils.isEmpty(poiInfo.address) ? View.GONE : View.VISIBLE);
            holder.tv_distance.setText(FormatUtil.formatDistance(getContext(), distance));
            // The selected row uses b_c_t3 for all four texts; other rows use b_c_t1, except the
            // address, which uses b_c_t2.
            holder.tv_index.setTextColor(getResources().getColor(selectedIndex == position ? R.color.b_c_t3 : R.color.b_c_t1));
            holder.tv_name.setTextColor(getResources().getColor(selectedIndex == position ? R.color.b_c_t3 : R.color.b_c_t1));
            holder.tv_address.setTextColor(getResources().getColor(selectedIndex == position ? R.color.b_c_t3 : R.color.b_c_t2));
            holder.tv_distance.setTextColor(getResources().getColor(selectedIndex == position ? R.color.b_c_t3 : R.color.b_c_t1));
            // The route area is visible only while presenter.mState is 0; the touch handler checks
            // the same condition before planning a route.
            holder.ll_route.setVisibility(presenter.mState == 0 ? VISIBLE : INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return searchResultViewPresenter.mSearchResults.size();
        }
    }

    private class SearchResultHolder extends RecyclerView.ViewHolder {
        TextView tv_index;
        TextView tv_name;
        TextView tv_address;
        ImageView iv_route;
        TextView tv_distance;
        View ll_route;

        public SearchResultHolder(@NonNull View itemView) {
            super(itemView);
            tv_index = itemView.findViewById(R.id.tv_index);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_address = itemView.findViewById(R.id.tv_address);
            iv_route = itemView.findViewById(R.id.iv_route);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            ll_route = itemView.findViewById(R.id.ll_route);
            // Handles clicks by hand: ACTION_DOWN dims the row to 0.7 alpha, ACTION_UP restores it
            // and acts on the touch position, and ACTION_CANCEL only restores it. Returning true
            // consumes every event.
            itemView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    L.d(TAG, "onTouch: " + event.getAction());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.7f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setAlpha(1f);

                        // A release left of the name's right edge selects the row or opens its
                        // detail; anywhere further right plans a route.
                        if (event.getX() < tv_name.getRight()) {
                            L.d(TAG, "click left area");
                            // getAdapterPosition is negative while the row has no position in the
                            // adapter, so such touches are ignored.
                            if (getAdapterPosition() >= 0) {
                                poiClick(getAdapterPosition(), searchResultViewPresenter.mSearchResults.get(getAdapterPosition()));
                                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                            }
                        } else {
                            L.d(TAG, "click right area");
                            // Route planning is skipped unless mState is 0, matching the route
                            // area's visibility in onBindViewHolder.
                            if (presenter.mState != 0) return true;
                            if (getAdapterPosition() >= 0) {
                                PoiInfo selectedPoi = searchResultViewPresenter.mSearchResults.get(getAdapterPosition());
                                if (selectedPoi == null) {
                                    L.e(TAG, "SearchResultHolder() onClick() selectedPoi == null");
                                } else {
                                    presenter.planRoute(mContext, selectedPoi.getLocation().latitude, selectedPoi.getLocation().longitude, selectedPoi.getName(), selectedPoi.getAddress());
                                }
                            }

                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1f);
                    }
                    return true;
                }
            });
        }
    }
}
