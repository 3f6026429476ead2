/*
 * Shows the details of one chosen place: its name, its distance from the current location with its
 * address, a bottom line, and a grid of its sub-places that the user can pick one at a time. The
 * grid reads its rows from a list held by SearchDetailViewPresenter, while mode flags and the map
 * callbacks come from the inherited presenter. Data arrives through onAdded or refreshBundleInfo,
 * which calls setPoiInfoData and then updateDetailButtonState; setPoiInfoData ends in
 * notifyDataSetChanged, which pads the map and adds the selection marker. Button clicks act on the
 * picked sub-place, or on the parent place when none is picked: they plan a route, save home or
 * company, or toggle a favourite.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiChildrenInfo;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.presenter.SearchDetailViewPresenter;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.utils.DistanceUtil;
import net.sytaren.baidumap.utils.FormatUtil;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * Floating panel whose widgets come from one of two layouts, picked by SytarenBaiduMapSdk.island;
 * the same flag also sets the grid column count and how the map area is measured.
 */
public class SearchDetailView extends BaseFloatChildView implements View.OnClickListener {
    private static final String TAG = "SearchDetailView";

    private Context mContext;

    private ConstraintLayout layout_search_detail;//搜索结果列表布局
    private LinearLayout layout_search_detail_top;//搜索列表头布局
    /**
     * Panel holding the details; its size is used to keep the map's visible area and padding clear
     * of it.
     */
    private ConstraintLayout layout_search_detail_content;
    private TextView tv_detail_name;//名称
    private TextView tv_detail_address;//详细地址
    private TextView tv_detail_bottom_text;//距离、设置家/公司
    private LinearLayout btn_details;//详情按钮
    private ImageView iv_detail_favor;//收藏
    private RecyclerView mDetailRecyclerView;

    /**
     * Keeps a single selected index into searchDetailViewPresenter.mDetailResults; it holds no
     * list of its own.
     */
    private DetailAdapter mDetailAdapter;

    /**
     * Parent place, set only by setPoiInfoData when both of its arguments are non-null; it is read
     * whenever no sub-place is picked.
     */
    private PoiInfo mSelectedPoiInfo;

    /**
     * setPoiInfoData fills the text widgets through this object rather than touching them
     * directly, and the adapter reads its mDetailResults list.
     */
    private SearchDetailViewPresenter searchDetailViewPresenter;

    public ConstraintLayout getSearchDetailContentLayout() {
        return layout_search_detail_content;
    }

    /**
     * Public so that code holding this view, such as the presenter built in initPresenter, can set
     * the widgets.
     */
    public void setDetailNameTextView(String text) {
        tv_detail_name.setText(text);
    }

    public void setDetailAddressTextView(String text) {
        tv_detail_address.setText(text);
    }

    public void setDetailBottomTextView(String text) {
        tv_detail_bottom_text.setText(text);
    }

    public void setDetailFavorImageViewVisibility(int visibility) {
        iv_detail_favor.setVisibility(visibility);
    }

    /**
     * Source of the current latitude and longitude for every distance shown here; assigned in
     * initView.
     */
    private BdLocationManager mLocationManager;


    public SearchDetailView(Context context) {
        this(context, null);
    }

    public SearchDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initPresenter() {
        searchDetailViewPresenter = new SearchDetailViewPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return SytarenBaiduMapSdk.island ? R.layout.view_search_detail : R.layout.view_search_detail_port;
    }

    @Override
    protected void initView(Context context) {

        mContext = context;
        layout_search_detail = findViewById(R.id.layout_search_detail);
        layout_search_detail_top = findViewById(R.id.layout_search_detail_top);
        layout_search_detail_content = findViewById(R.id.layout_search_detail_content);

        findViewById(R.id.iv_search_detail_back).setOnClickListener(this);

        tv_detail_name = findViewById(R.id.tv_detail_name);
        tv_detail_address = findViewById(R.id.tv_detail_address);
        tv_detail_bottom_text = findViewById(R.id.tv_detail_bottom_text);

        btn_details = findViewById(R.id.btn_details);
        btn_details.setOnClickListener(SearchDetailView.this);

        iv_detail_favor = findViewById(R.id.iv_detail_favor);
        iv_detail_favor.setOnClickListener(this);

        findViewById(R.id.iv_location).setOnClickListener(this);

        mDetailRecyclerView = findViewById(R.id.rv_detail);
        // Grid uses 3 columns when island is set and 4 otherwise.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, SytarenBaiduMapSdk.island ? 3 : 4);
        mDetailRecyclerView.setLayoutManager(gridLayoutManager);
        mDetailAdapter = new DetailAdapter();
        mDetailRecyclerView.setAdapter(mDetailAdapter);

        mLocationManager = BdLocationManager.get();
    }

    @Override
    public void onAdded(Bundle bundle) {
        super.onAdded(bundle);
        // Clears markers left by an earlier search before this place is shown.
        BdSearchManager.get().onClearPoiMarkers();
        // NORMAL mode stops the map from tracking the user, so it can stay centred on the place.
        presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
        refreshBundleInfo(bundle);
    }

    public void refreshBundleInfo(Bundle bundle) {
        if (bundle != null) {
            PoiInfo poiInfo = bundle.getParcelable("bundle_key_poi_info");
            mComeFrom = bundle.getString("bundle_where_to_setting");
            // The state argument 1 is only logged by setPoiInfoData; the display mode comes from
            // presenter.mState. bundle_on_click_index ends up as the unused second argument of
            // notifyDataSetChanged.
            setPoiInfoData(poiInfo, 1, bundle.getParcelableArrayList("bundle_key_poi_details"), bundle.getInt("bundle_on_click_index"));
            // Runs after setPoiInfoData has reset the grid selection, so the favourite icon
            // reflects the parent place.
            updateDetailButtonState();
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        // Removes both the search markers and the selection marker this view put on the map.
        BdSearchManager.get().onClearPoiMarkers();
        BdSearchManager.get().onClearSelectMarkers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_search_detail_back) {//返回按钮
            presenter.removeView(this);
        } else if (id == R.id.btn_details) {//详情按钮
            // Null when no sub-place is picked; executeBtnClick then falls back to the parent
            // place.
            PoiChildrenInfo selectedPoi = mDetailAdapter.getSelectedPoiChildrenInfo();
            executeBtnClick(selectedPoi);
        } else if (id == R.id.iv_detail_favor) {
            StoragePoiInfo detailPoi = getDetailPoi();
            // Returns the new state: true when the place was just added to favourites, false when
            // it was removed.
            boolean changeFavoriteState = changeFavoriteState(detailPoi);
            L.d(TAG, "onClick() storageType()=" + detailPoi.getStorageType() + " isFavorite=" + changeFavoriteState);
            DialogUtils.INSTANCE.showToast(changeFavoriteState ? getResources().getString(R.string.favorite_success) : getResources().getString(R.string.favorite_cancel));
            iv_detail_favor.setImageResource(changeFavoriteState ? R.drawable.baidu_dtls_ic_fav_sel : R.drawable.baidu_dtls_ic_fav_unsel);
        } else if (id == R.id.iv_location) {
            // Works out the part of the view not covered by panels. Example, with island unset: a
            // 1080x1920 view, a 200 px header and a 600 px panel give bounds (0, 200, 1080, 1320).
            int top = 0, left = 0;
            int right = getMeasuredWidth();
            int bottom = getMeasuredHeight();
            if (SytarenBaiduMapSdk.island) {
                left = layout_search_detail_content.getWidth();
            } else {
                top = layout_search_detail_top.getHeight();
                bottom = bottom - layout_search_detail_content.getHeight();
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetMapBounds(left, top, right, bottom);
            }
            if (presenter.mapUpdateListener != null) {
                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
            }
        }
    }

    /**
     * mState 0 plans a route to the target and records it in history as type 0. Any other mode
     * builds a type-2 record, saves it as home for 1 or company for 2, and then pops back. A
     * nonzero mode other than 1 or 2 saves nothing but still pops.
     */
    private void executeBtnClick(PoiChildrenInfo selectedPoi) {
        StoragePoiInfo storagePoiInfo;
        if (presenter.mState == 0) {//如果是选择目的地，规划路线
            if (selectedPoi == null) {
                L.e(TAG, "onClick() selectedPoi == null");
                // No sub-place is picked, so the parent place is used.
                storagePoiInfo = new StoragePoiInfo(0, mSelectedPoiInfo.getLocation().latitude, mSelectedPoiInfo.getLocation().longitude, mSelectedPoiInfo.getName(), mSelectedPoiInfo.getAddress());
                presenter.planRoute(mContext, mSelectedPoiInfo.getLocation().latitude, mSelectedPoiInfo.getLocation().longitude, mSelectedPoiInfo.getName(), mSelectedPoiInfo.getAddress());
            } else {
                storagePoiInfo = new StoragePoiInfo(0, selectedPoi.getLocation().latitude, selectedPoi.getLocation().longitude, selectedPoi.getName(), selectedPoi.getAddress());
                presenter.planRoute(mContext, selectedPoi.getLocation().latitude, selectedPoi.getLocation().longitude, selectedPoi.getName(), selectedPoi.getAddress());
            }
            presenter.onUpdateHistory(storagePoiInfo);
        } else {//设置公司、家
            if (selectedPoi == null) {
                L.e(TAG, "onClick() selectedPoi == null");
                storagePoiInfo = new StoragePoiInfo(2, mSelectedPoiInfo.getLocation().latitude, mSelectedPoiInfo.getLocation().longitude, mSelectedPoiInfo.getName(), mSelectedPoiInfo.getAddress());
            } else {
                storagePoiInfo = new StoragePoiInfo(2, selectedPoi.getLocation().latitude, selectedPoi.getLocation().longitude, selectedPoi.getName(), selectedPoi.getAddress());
            }
            if (presenter.mState == 1) {//如果是设置家
                StoragePoiManager.get().saveHomePoi(getContext(), storagePoiInfo);
            } else if (presenter.mState == 2) {//如果是设置公司
                StoragePoiManager.get().saveCompanyPoi(getContext(), storagePoiInfo);
            }
            presenter.popReserveFollow();
            // mComeFrom comes from the bundle; only the value "CommonSettingView" reopens that
            // view, while null or any other value adds nothing.
            if (mComeFrom != null) {
                switch (mComeFrom) {
                    case "CommonSettingView":
                        presenter.addView(new CommonSettingView(getContext()));
                        break;
                }
            }
        }
    }

    /**
     * The grid refresh runs even when poiInfo is null, so an emptied list is still redrawn; only
     * the map steps are skipped.
     */
    public void notifyDataSetChanged(PoiInfo poiInfo, int showAsBoth) {
        mDetailAdapter.notifyDataSetChanged();
        if (poiInfo == null) {
            return;
        }
        if (presenter.mapUpdateListener != null) {
            // Padding keeps the marker out from under the panels. Example with island set, 16 dp =
            // 48 px at density 3, and a panel whose right edge is at 600: left padding = 648, the
            // rest 0.
            int left = 0, top = 0, right = 0, bottom = 0;
            if (SytarenBaiduMapSdk.island) {
                left = layout_search_detail.getRight() + DisplayUtil.dp2Px(mContext, 16);
            } else {
                top = layout_search_detail_top.getBottom() + DisplayUtil.dp2Px(mContext, 8);
                bottom = layout_search_detail_content.getHeight() + DisplayUtil.dp2Px(mContext, 8);
            }
            presenter.mapUpdateListener.onSetMapPadding(left, top, right, bottom);
        }
        BdSearchManager.get().onAddSelectMarker(poiInfo.getLocation());
    }

    /**
     * Looks the place up among the favourites by closeness, not by equality. A match is deleted by
     * its index; otherwise the place is added with storage type 1. info is never null when it
     * comes from getDetailPoi.
     */
    private boolean changeFavoriteState(StoragePoiInfo info) {
        int matched = -1;
        List<StoragePoiInfo> favorites = StoragePoiManager.get().getFavoritePois(getContext());
        if (info != null && favorites != null) {
            for (int i = 0; i < favorites.size(); i++) {
                StoragePoiInfo target = favorites.get(i);
                if (isSamePoint(target, info)) {
                    matched = i;
                    // Uses the stored record from here on, so the marker update gets the saved
                    // entry rather than the freshly built one.
                    info = target;
                    break;
                }
            }
        }
        if (matched != -1) {
            StoragePoiManager.get().deleteFavoritePoi(getContext(), matched);
            BdSearchManager.get().onUpDateCollect(info, false);
            return false;
        } else {
            // Type 1 marks a favourite, while executeBtnClick uses 0 for route history and 2 for
            // home or company.
            info.setStorageType(1);
            StoragePoiManager.get().addFavoritePoi(getContext(), info);
            BdSearchManager.get().onUpDateCollect(info, true);
            return true;
        }
    }

    /**
     * Null on either side gives false. The test is strict: points exactly 100 apart, as measured
     * by DistanceUtil.getDistance, count as different.
     */
    private boolean isSamePoint(StoragePoiInfo p0, StoragePoiInfo p1) {
        boolean isSame = false;
        if (p0 == null || p1 == null) {
            return isSame;
        }
        if (DistanceUtil.getDistance(new LatLng(p0.getLatitude(), p0.getLongitude()), new LatLng(p1.getLatitude(), p1.getLongitude())) < 100) {
            isSame = true;
        }
        return isSame;
    }

    /**
     * Uses the same closeness test as changeFavoriteState, so the icon matches what a tap would
     * do.
     */
    public void updateDetailButtonState() {
        StoragePoiInfo detail = getDetailPoi();
        List<StoragePoiInfo> favorites = StoragePoiManager.get().getFavoritePois(getContext());
        boolean isFavorite = false;
        if (detail != null && favorites != null) {
            for (StoragePoiInfo storagePoiInfo : favorites) {
                if (isSamePoint(storagePoiInfo, detail)) {
                    isFavorite = true;
                    break;
                }
            }
        }
        iv_detail_favor.setImageResource(isFavorite ? R.drawable.baidu_dtls_ic_fav_sel : R.drawable.baidu_dtls_ic_fav_unsel);
    }

    /**
     * Builds a record from the picked sub-place or, failing that, the parent place. It uses the
     * constructor without a storage type, which changeFavoriteState sets later when adding.
     */
    private StoragePoiInfo getDetailPoi() {
        PoiChildrenInfo selectedPoi = mDetailAdapter.getSelectedPoiChildrenInfo();
        StoragePoiInfo storagePoiInfo;
        if (selectedPoi == null) {
            L.e(TAG, "onClick() selectedPoi == null");
            storagePoiInfo = new StoragePoiInfo(mSelectedPoiInfo.getLocation().latitude, mSelectedPoiInfo.getLocation().longitude, mSelectedPoiInfo.getName(), mSelectedPoiInfo.getAddress());
        } else {
            storagePoiInfo = new StoragePoiInfo(selectedPoi.getLocation().latitude, selectedPoi.getLocation().longitude, selectedPoi.getName(), selectedPoi.getAddress());
        }
        return storagePoiInfo;
    }

    // 需要 poiInfo 和 list 都不为空，否则只记录错误
    public void setPoiInfoData(PoiInfo poiInfo, int state, ArrayList<PoiChildrenInfo> list, int indexOfList) {
        int size = list == null ? 0 : list.size();
        L.d(TAG, "setPoiInfoData: " + String.format(
                "[poiInfo %s , state %s , detailResults %s] ", poiInfo, state, size));

        if (poiInfo == null || list == null) {
            L.e(TAG, "setPoiInfoData: [poiInfo is null || detailResults is null]");
            return;
        }

        // The selection is reset before the new rows are added, so an old index cannot point into
        // the new list.
        mSelectedPoiInfo = poiInfo;
        searchDetailViewPresenter.mDetailResults.clear();
        mDetailAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
        searchDetailViewPresenter.mDetailResults.addAll(list);
        // Moves the map to the parent place before the texts are filled in.
        presenter.mapUpdateListener.onUpdateMapScreen(poiInfo.getLocation());

        searchDetailViewPresenter.setDetailNameTextView(poiInfo.getName());

        double distance = DistanceUtil.getDistance(poiInfo.location, new LatLng(mLocationManager.getCurrentLat(), mLocationManager.getCurrentLon()));
        String formatDistance = FormatUtil.formatDistance(getContext(), distance);
        // The address line puts the formatted distance in front of the address.
        searchDetailViewPresenter.setDetailAddressTextView(formatDistance + " " + poiInfo.getAddress());

        // Mode 0 shows the distance as the bottom text, while modes 1 and 2 show a fixed label;
        // any other value keeps the previous bottom text.
        if (presenter.mState == 0) {
            searchDetailViewPresenter.setDetailBottomTextView(formatDistance);
            searchDetailViewPresenter.setDetailFavorImageViewVisibility(View.VISIBLE);
        } else if (presenter.mState == 1) {
            searchDetailViewPresenter.setDetailBottomTextView("设置家");
            searchDetailViewPresenter.setDetailFavorImageViewVisibility(View.VISIBLE);
        } else if (presenter.mState == 2) {
            searchDetailViewPresenter.setDetailBottomTextView("设置公司");
            searchDetailViewPresenter.setDetailFavorImageViewVisibility(View.VISIBLE);
        }
        // Redraws the grid, then pads the map and adds the selection marker for the parent place.
        notifyDataSetChanged(poiInfo, indexOfList);
    }

    @Override
    public String selfTag() {
        return TAG;
    }

    /**
     * Name of the view to reopen once home or company has been saved; taken from
     * bundle_where_to_setting.
     */
    private String mComeFrom;

    private class DetailAdapter extends RecyclerView.Adapter<DetailHolder> {
        /**
         * NO_POSITION means nothing is picked; the panel then acts on the parent place.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            L.d(TAG, "setSelectedPosition() selectedPosition=" + this.selectedPosition);
        }

        public PoiChildrenInfo getSelectedPoiChildrenInfo() {
            L.d(TAG, "getSelectedPoiChildrenInfo()");
            int size = searchDetailViewPresenter.mDetailResults.size();
            // Out-of-range indexes give null. Example: with 3 rows, position 3 or NO_POSITION
            // returns null.
            if (size == 0 || selectedPosition < 0 || selectedPosition > size - 1) {
                L.d(TAG, "getSelectedPoiChildrenInfo() -> return null, size=" + size + " selectedPosition=" + selectedPosition);
                return null;
            }
            return searchDetailViewPresenter.mDetailResults.get(selectedPosition);
        }

        @Override
        public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(SytarenBaiduMapSdk.island ? R.layout.item_float_detail : R.layout.item_float_detail_port, parent, false);
            return new DetailHolder(view);
        }

        @Override
        public void onBindViewHolder(DetailHolder holder, int position) {
            PoiChildrenInfo poiChildrenInfo = searchDetailViewPresenter.mDetailResults.get(position);
            holder.tv_name.setText(poiChildrenInfo.getShowName());
            // Besides the selected state, the text colour and background are set in both branches,
            // because recycled holders keep the look of their last binding.
            holder.tv_name.setSelected(selectedPosition == position);
            if (selectedPosition == position) {
                holder.tv_name.setTextColor(getResources().getColor(R.color.b_c_t3));
                holder.tv_name.setBackground(getResources().getDrawable(R.drawable.search_detail_item_selected_bg));
            } else {
                holder.tv_name.setTextColor(getResources().getColor(R.color.b_c_t1));
                holder.tv_name.setBackground(getResources().getDrawable(R.drawable.search_detail_item_bg));
            }
        }

        @Override
        public int getItemCount() {
            return searchDetailViewPresenter.mDetailResults.size();
        }
    }

    private class DetailHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        public DetailHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);

            // A tap toggles selection. Tapping the selected row clears it and the sub-place
            // marker. Tapping another row moves the selection, redraws the old and new rows, and
            // moves the marker and the map to that sub-place.
            itemView.setOnClickListener(v -> {
                // The holder has no adapter position, for example while a layout update is
                // pending, so the tap is ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // NORMAL mode keeps the map from recentring on the user while it moves to the
                // sub-place.
                presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                int oldAdapterPosition = mDetailAdapter.getSelectedPosition();
                int adapterPosition = getAdapterPosition();
                if (adapterPosition == oldAdapterPosition) {
                    // Passing null removes the sub-place marker.
                    BdSearchManager.get().onUpdatePoiChildrenMarker(null);
                    mDetailAdapter.setSelectedPosition(RecyclerView.NO_POSITION);
                    mDetailAdapter.notifyItemChanged(adapterPosition);
                } else {
                    mDetailAdapter.setSelectedPosition(adapterPosition);
                    mDetailAdapter.notifyItemChanged(oldAdapterPosition);
                    mDetailAdapter.notifyItemChanged(adapterPosition);
                    // 更新底部的距离
                    PoiChildrenInfo poiChildrenInfo = searchDetailViewPresenter.mDetailResults.get(adapterPosition);
                    L.d(TAG, "DetailHolder() poiChildrenInfo=" + poiChildrenInfo);
                    double distance = DistanceUtil.getDistance(poiChildrenInfo.getLocation(), new LatLng(mLocationManager.getCurrentLat(), mLocationManager.getCurrentLon()));
                    // Only mode 0 shows a distance at the bottom; modes 1 and 2 keep their label.
                    if (presenter.mState == 0) {
                        setDetailBottomTextView(FormatUtil.formatDistance(getContext(), distance));
                    }

                    BdSearchManager.get().onUpdatePoiChildrenMarker(poiChildrenInfo.getLocation());
                    presenter.mapUpdateListener.onUpdateMapScreen(poiChildrenInfo.getLocation());
                }
            });
        }
    }
}
