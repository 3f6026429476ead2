/*
 * Shows a floating search panel in which typed text drives map suggestion queries whose results
 * fill a RecyclerView, while an empty field shows stored search history instead. The rows live in
 * the presenter's mSearchTipsResults, which the text watcher, the suggestion listener, the adapter
 * and the row touch handler all read or rewrite, so the adapter is notified after each rewrite.
 * onAdded reads the bundle, fills the field and registers for POI results, and onRemoved
 * unregisters and sets the search type back to 0. Submitting, whether by button, IME action or the
 * external keyboard callback, calls searchPoi. Tapping a row plans a route, runs a keyword search
 * or opens a detail view, depending on where the tap lands and whether the row has coordinates.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.SytarenBaiduMapSdk;
import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.communication.DataInputManager;
import net.sytaren.baidumap.inter.AppInfoCallback;
import net.sytaren.baidumap.inter.PoiSearchResultListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.presenter.SearchTipsViewPresenter;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.DistanceUtil;
import net.sytaren.baidumap.utils.FormatUtil;
import net.sytaren.baidumap.utils.KeybordUtil;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

/**
 * Implements PoiSearchResultListener so BdSearchManager can hold this view from onAdded until
 * onRemoved; its onGetPoiResult does nothing.
 */
public class SearchTipsView extends BaseFloatChildView implements View.OnClickListener, PoiSearchResultListener {
    private static final String TAG = "SearchTipsView";
    private ConstraintLayout layout_search_tips;
    private EditText et_search_tips_text;
    private TextView btn_search_tips;
    private TextView tv_search_tips_input_on_phone;
    private RecyclerView mSearchTipsResultRecyclerView;
    private SearchTipsResultAdapter mSearchTipsResultAdapter;
    private BdLocationManager mLocationManager;
    /**
     * Last keyword submitted for a POI search, set just before searchPoi and returned by
     * getSearchKeywords; null until the first search.
     */
    private String mSearchKeywords;
    /**
     * Entry source read from bundle key bundle_where_to_setting in onAdded and returned by
     * getFrom; null when the bundle lacks the key.
     */
    private String isFrom;
    private SearchTipsViewPresenter searchTipsViewPresenter;
    /**
     * Set from bundle_from_setting; when true, rows hide their distance and a tap on a row's left
     * part never plans a route directly.
     */
    private boolean isFormSetting = false;
    private TextView tv_search_nothing;
    private LinearLayout layoutNothing;
    /**
     * 当前输入框中的检索条件的联想建议监听器
     */
    private final OnGetSuggestionResultListener mCurrentSuggestionListener = result -> {
        // A null reply is only logged and the list stays as it was. Any error hides the list and
        // shows a toast that tells no-result apart from other failures. Success hands all
        // suggestions to notifyDataSetChanged, which may still drop some or all of them.
        if (result == null) {
            L.d(TAG, "onGetSuggestionResult is null");
            return;
        }
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            L.d(TAG, "onGetSuggestionResult: poiResult.error=" + result.error);
            showListVisible(false);
            if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                DialogUtils.INSTANCE.showToast("未找到结果");
            } else {
                DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            }
        } else {
            L.d(TAG, "onGetSuggestionResult: suggestionResult.error=" + result.error);
            notifyDataSetChanged(result.getAllSuggestions());
        }
    };

    public SearchTipsView(Context context) {
        this(context, null);
    }

    public SearchTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors funnel here with null attributes and style 0, so every instance
     * is built through this single super call.
     */
    public SearchTipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initPresenter() {
        // Creates the presenter that owns mSearchTipsResults, the list the adapter renders and
        // that every handler in this class edits.
        searchTipsViewPresenter = new SearchTipsViewPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        // SytarenBaiduMapSdk.island selects the landscape or portrait layout. The item layout in
        // the adapter is chosen by the same flag, so the two must stay in step.
        return SytarenBaiduMapSdk.island ? R.layout.view_search_tips : R.layout.view_search_tips_port;
    }

    @Override
    protected void initView(Context context) {
        // Closing is delegated to the base presenter's removeView with this view as its argument.
        findViewById(R.id.iv_search_tips_close).setOnClickListener(v -> presenter.removeView(SearchTipsView.this));
        layout_search_tips = findViewById(R.id.layout_search_tips);
        et_search_tips_text = findViewById(R.id.et_search_tips_text);
        // Registers for external keyboard search events; the matching unregister is in
        // onDetachedFromWindow, not in onRemoved.
        DataInputManager.get().registerCallBack(appInfoCallback);
        //输入框监听，确定搜索按钮状态
        et_search_tips_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes input of only spaces count as empty, e.g. "  " disables the
                // button and brings back the history list.
                String key = s.toString().trim();
                if (!TextUtils.isEmpty(key)) {
                    btn_search_tips.setEnabled(true);
                    btn_search_tips.setTextColor(getResources().getColor(R.color.b_c_b1));
                    // Every non-blank edit sends a new suggestion query, and the reply arrives
                    // through mCurrentSuggestionListener.
                    searchSuggestion(key);
                } else {
                    btn_search_tips.setEnabled(false);
                    btn_search_tips.setTextColor(getResources().getColor(R.color.b_c_t2));
                    //清空所有数据
                    searchTipsViewPresenter.mSearchTipsResults.clear();
                    //重新加载历史搜索记录
                    if (getVisibility() == View.VISIBLE) {
                        // History is loaded only while the panel is visible; otherwise the list
                        // stays cleared and the empty state is shown.
                        List<StoragePoiInfo> pois = StoragePoiManager.get().getHistoryPois(getContext());
                        if (pois != null) {
                            for (StoragePoiInfo item : pois) {
                                // History entries are converted to SuggestionInfo so one list type
                                // serves both modes. An entry without valid coordinates keeps only
                                // its name and a null pt, so it renders as a text row and a tap on
                                // it runs a keyword search.
                                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                                info.setKey(item.getName());
                                if (item.isLatLngValid()) {
                                    info.setAddress(item.getAddress());
                                    info.setPt(new LatLng(item.getLatitude(), item.getLongitude()));
                                }
                                searchTipsViewPresenter.mSearchTipsResults.add(info);
                            }
                        }
                    }
                    // With no history rows, the empty-state layout appears in place of the list.
                    showListVisible(searchTipsViewPresenter.mSearchTipsResults.size() != 0);
                    mSearchTipsResultAdapter.notifyDataSetChanged();
                }
            }
        });
        et_search_tips_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                L.d(TAG, "onEditorAction actionId:" + actionId);
                // The IME search key simulates a button click so submission follows the same
                // checks as onClick. Returning true consumes the action; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    btn_search_tips.performClick();
                    //搜索前关闭键盘
                    KeybordUtil.closeKeybord(et_search_tips_text);
                    return true;
                }
                return false;
            }
        });
        btn_search_tips = findViewById(R.id.btn_search_tips);
        btn_search_tips.setOnClickListener(this);
        //未搜索到提示
        tv_search_nothing = findViewById(R.id.tv_search_nothing);
        layoutNothing = findViewById(R.id.layout_nothing);
        layoutNothing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击空白区域
                KeybordUtil.closeKeybord(layoutNothing);
            }
        });
        tv_search_tips_input_on_phone = findViewById(R.id.tv_search_tips_input_on_phone);
        //搜索建议结果列表
        mSearchTipsResultRecyclerView = findViewById(R.id.rv_search_tips_result);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mSearchTipsResultRecyclerView.setLayoutManager(mLayoutManager);
        mSearchTipsResultAdapter = new SearchTipsResultAdapter();
        mSearchTipsResultRecyclerView.setAdapter(mSearchTipsResultAdapter);
        // Touch-down or drag on the list hides the keyboard. Returning false lets the RecyclerView
        // still scroll and pass touches on to its rows.
        mSearchTipsResultRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    //点击列表隐藏键盘
                    KeybordUtil.closeKeybord(mSearchTipsResultRecyclerView);
                }
                return false;
            }
        });
        // Location source that the adapter reads on each bind to measure a row's distance from the
        // current position.
        mLocationManager = BdLocationManager.get();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that reaches this view hides the keyboard unless this view's focused child
        // is an EditText; the event then goes on to the default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!(getFocusedChild() instanceof EditText)) {
                KeybordUtil.closeKeybord(et_search_tips_text);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onAdded(Bundle bundle) {
        super.onAdded(bundle);
        // Bundle keys set the search type on the shared presenter, the two settings fields and the
        // initial keyword. A null bundle only sets the search type to 0.
        if (bundle != null) {
            presenter.mState = bundle.getInt("bundle_key_search_type", 0);
            isFormSetting = bundle.getBoolean("bundle_from_setting");
            isFrom = bundle.getString("bundle_where_to_setting");
            searchTipsViewPresenter.setSearchKey(bundle.getString("bundle_key_keywords"));
        } else {
            presenter.mState = 0;
        }
        // Runs after the bundle is read so the stored keyword is already in the presenter when the
        // field is filled. Setting that text fires the text watcher, which starts a suggestion
        // query or shows the history list.
        onVisibilityChanged(true);
        // Registered here and unregistered in onRemoved, which ties the listener to the panel's
        // time in its container.
        BdSearchManager.get().registerPoiSearchResultListener(this);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        resetLocation();
        BdSearchManager.get().unRegisterPoiSearchResultListener(this);
        presenter.mState = 0;
    }

    /**
     * Showing fills the field from the presenter's key, focuses it and opens the keyboard. Hiding
     * clears the field, and the text watcher then rebuilds the list from history only if the view
     * is still visible.
     */
    public void onVisibilityChanged(boolean isShow) {
        L.d(TAG, "onVisibilityChanged() isShow=" + isShow);
        if (isShow) {
            tv_search_tips_input_on_phone.setVisibility(GONE);
            et_search_tips_text.setText(searchTipsViewPresenter.searchKey);
            et_search_tips_text.requestFocus();
            KeybordUtil.openKeybord(et_search_tips_text);
        } else {
            et_search_tips_text.setText("");
            KeybordUtil.closeKeybord(et_search_tips_text);
        }
        // Moves the caret to the end in both branches, e.g. a restored key "park" leaves it after
        // the "k".
        et_search_tips_text.setSelection(et_search_tips_text.getText().length());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DataInputManager.get().unRegisterCallBack(appInfoCallback);
    }

    /**
     * 收到键盘搜索回调，直接触发搜索
     */
    private final AppInfoCallback appInfoCallback = new AppInfoCallback() {

        @Override
        public void onKeyboardSearchClick() {
            // Goes through performClick so the same empty-text and network checks as the on-screen
            // button apply.
            btn_search_tips.performClick();
        }
    };

    @Override
    public void onClick(View v) {
        // The keyboard closes before any check, so even an empty or offline submit hides it. Blank
        // input does nothing, and with no network only a toast is shown.
        if (v.getId() == R.id.btn_search_tips) {
            //关闭键盘
            KeybordUtil.closeKeybord(et_search_tips_text);
            String key = et_search_tips_text.getText().toString().trim();
            if (!TextUtils.isEmpty(key)) {
                if (!NetUtils.isOpenNetWork(getContext())) {
                    DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                    return;
                }
                // Stored before searchPoi so that getSearchKeywords reports the term of the search
                // now running.
                mSearchKeywords = key;
                searchPoi(key);
            }
        }
    }

    /**
     * 查询联想
     *
     * @param key 查询内容
     */
    private void searchSuggestion(String key) {
        // Offline, each keystroke shows the no-network toast and sends no query, so the list keeps
        // its previous rows.
        if (!NetUtils.isOpenNetWork(getContext())) {
            DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
            return;
        }
        L.d(TAG, "searchSuggestion() key=" + key);
        BdSearchManager.get().searchSuggestion(key, mCurrentSuggestionListener);
    }

    @Override
    protected void getSuggestionResultError() {
        // Base-class hook: a failed suggestion load hides the list and shows the empty-state text.
        showListVisible(false);
    }

    @Override
    protected void getSuggestionResultSuccess() {
        // A successful load shows the list only when the presenter holds at least one row.
        showListVisible(searchTipsViewPresenter.mSearchTipsResults.size() != 0);
    }

    /**
     * @return 进入来源
     */
    @Override
    protected String getFrom() {
        return isFrom;
    }

    /**
     * @return 搜索关键字
     */
    @Override
    protected String getSearchKeywords() {
        return mSearchKeywords;
    }

    /**
     * Empty, so POI results delivered while this view is registered change nothing here.
     */
    @Override
    public void onGetPoiResult(PoiResult result) {
    }

    /**
     * 搜索附近
     *
     * @param key 查询内容
     */
    private void searchNearby(String key) {
        L.d(TAG, "searchNearby() key = " + key);
        BdSearchManager.get().setSearchType(BdSearchManager.SEARCH_TYPE_NEARBY);
        BdSearchManager.get().searchPoi(key, true);
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_keywords", key);
        presenter.addView(new SearchResultView(getContext()), bundle);
    }

    /**
     * 查询建议结果
     */
    public void notifyDataSetChanged(List<SuggestionResult.SuggestionInfo> sugInfoList) {
        // Replies that arrive after the field became blank are ignored, so late suggestions cannot
        // overwrite the history list. A null or empty reply leaves the current rows as they are.
        // Otherwise the rows are replaced by the suggestions that carry a location: five
        // suggestions with two lacking pt give three rows, and if all lack pt the empty state
        // appears.
        if (TextUtils.isEmpty(et_search_tips_text.getText().toString().trim())) {
            return;
        }
        if (sugInfoList == null || sugInfoList.isEmpty()) {
            L.w(TAG, "sugInfoList is null");
        } else {
            searchTipsViewPresenter.mSearchTipsResults.clear();
            for (SuggestionResult.SuggestionInfo info : sugInfoList) {
                if (info.pt == null) {
                    continue;
                }
                searchTipsViewPresenter.mSearchTipsResults.add(info);
            }
            showListVisible(searchTipsViewPresenter.mSearchTipsResults.size() != 0);
            mSearchTipsResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        // Returns early if initView has not yet created the adapter and list. Otherwise a rebind
        // recomputes each row's distance from the latest location.
        if (mSearchTipsResultAdapter == null || mSearchTipsResultRecyclerView == null) {
            return;
        }
        mSearchTipsResultAdapter.notifyDataSetChanged();
    }

    /**
     * 显示或隐藏列表
     *
     * @param isShow true：显示列表，false：隐藏列表
     */
    private void showListVisible(boolean isShow) {
        // When hiding, the no-history text is shown only if history exists but is empty and the
        // untrimmed field is empty. Every other case, including a null history list or a field
        // holding only spaces, shows the no-result text.
        if (isShow) {
            mSearchTipsResultRecyclerView.setVisibility(VISIBLE);
            layoutNothing.setVisibility(GONE);
        } else {
            mSearchTipsResultRecyclerView.setVisibility(GONE);
            layoutNothing.setVisibility(VISIBLE);
            List<StoragePoiInfo> pois = StoragePoiManager.get().getHistoryPois(getContext());
            if (pois != null && pois.size() == 0 && TextUtils.isEmpty(et_search_tips_text.getText().toString())) {
                tv_search_nothing.setText(R.string.ec_no_history_record);
            } else {
                tv_search_nothing.setText(R.string.ec_no_search_record);
            }
        }
    }

    /**
     * Renders the presenter's mSearchTipsResults directly, so each rewrite of that list needs a
     * notifyDataSetChanged call before the rows match it.
     */
    private class SearchTipsResultAdapter extends RecyclerView.Adapter<SearchTipsResultHolder> {

        @Override
        public SearchTipsResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View listItem = LayoutInflater.from(parent.getContext())
                    .inflate(SytarenBaiduMapSdk.island ? R.layout.item_float_search_tips_result : R.layout.item_float_search_tips_result_port,
                            parent, false);
            return new SearchTipsResultHolder(listItem);
        }

        @Override
        public void onBindViewHolder(SearchTipsResultHolder holder, int position) {
            SuggestionResult.SuggestionInfo info = searchTipsViewPresenter.mSearchTipsResults.get(position);
            L.d(TAG, "onBindViewHolder: suggestionInfo=" + info);
            // A row without a point is a text query: it gets the search icon and no route icon or
            // distance. A row with a point gets the address icon.
            if (info.pt == null) {
                //显示为文字类型
                holder.iv_type.setImageResource(R.drawable.baidu_list_ic_search);
            } else {
                //显示为地址类型
                holder.iv_type.setImageResource(R.drawable.baidu_list_ic_address);
            }
            holder.tv_name.setText(info.key);
            holder.tv_address.setVisibility(TextUtils.isEmpty(info.address) ? View.GONE : View.VISIBLE);
            holder.tv_address.setText(info.address);
            if (info.pt == null) {
                holder.iv_route.setVisibility(View.GONE);
                holder.tv_distance.setVisibility(View.GONE);
            } else {
                holder.iv_route.setVisibility(View.VISIBLE);
                holder.tv_distance.setVisibility(View.VISIBLE);
            }
            // Distance is computed from the current location on every bind, then hidden again when
            // the view was entered from settings or the field is empty and the list shows history.
            double distance = DistanceUtil.getDistance(info.getPt(), new LatLng(mLocationManager.getCurrentLat(), mLocationManager.getCurrentLon()));
            holder.tv_distance.setText(FormatUtil.formatDistance(getContext(), distance));
            //从设置进入或输入为空时，不显示距离
            if (isFormSetting || et_search_tips_text.getText().toString().trim().isEmpty()) {
                holder.iv_route.setVisibility(GONE);
                holder.tv_distance.setVisibility(GONE);
            }
        }

        @Override
        public int getItemCount() {
            return searchTipsViewPresenter.mSearchTipsResults.size();
        }

    }

    /**
     * Touch handling is done per row, not with click listeners, so the tap's x position can choose
     * between the left-area and right-area actions.
     */
    private class SearchTipsResultHolder extends RecyclerView.ViewHolder {
        ImageView iv_type;
        TextView tv_name;
        TextView tv_address;
        ImageView iv_route;
        TextView tv_distance;

        public SearchTipsResultHolder(View itemView) {
            super(itemView);
            iv_type = itemView.findViewById(R.id.iv_type);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_address = itemView.findViewById(R.id.tv_address);
            iv_route = itemView.findViewById(R.id.iv_route);
            tv_distance = itemView.findViewById(R.id.tv_distance);
            itemView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    L.d(TAG, "onTouch: " + event.getAction());
                    // Down dims the row to 0.7 alpha; up or cancel restore it, and only up acts.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setAlpha(0.7f);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setAlpha(1f);
                        // Offline, the tap only shows a toast and is consumed.
                        if (!NetUtils.isOpenNetWork(getContext())) {
                            DialogUtils.INSTANCE.showToast(getContext().getString(R.string.map_sdk_no_network));
                            return true;
                        }
                        //操作指定项
                        SuggestionResult.SuggestionInfo selectedPoi = searchTipsViewPresenter.mSearchTipsResults.get(getAdapterPosition());
                        if (selectedPoi == null) {
                            L.e(TAG, "SearchResultHolder() onClick() selectedPoi == null");
                            return true;
                        }
                        // A tap left of the name view's right edge counts as the left area;
                        // anything further right, such as the route icon, is the right area.
                        float x = event.getX();
                        if (x < tv_name.getRight()) {
                            L.d(TAG, "click left area");
                            //点起始位置
                            searchTipsViewPresenter.mSearchTipsResults.remove(selectedPoi);
                            searchTipsViewPresenter.mSearchTipsResults.add(0, selectedPoi);
                            //关闭键盘
                            KeybordUtil.closeKeybord(et_search_tips_text);
                            // An enabled button means the field holds text. Direct route planning
                            // therefore happens only for history rows with coordinates, shown with
                            // an empty field and not entered from settings. Typed suggestions
                            // always carry coordinates, so a left tap on one opens the detail
                            // view.
                            boolean onClick = btn_search_tips.isEnabled();
                            if (!isFormSetting && !onClick && selectedPoi.pt != null) {
                                //直接规划
                                presenter.planRoute(getContext(), selectedPoi.getPt().latitude, selectedPoi.getPt().longitude
                                        , selectedPoi.getKey(), selectedPoi.getAddress());
                            } else {
                                //没有坐标时按关键字搜索
                                if (selectedPoi.pt == null) {
                                    mSearchKeywords = selectedPoi.key;
                                    searchPoi(selectedPoi.key);
                                } else {
                                    //跳转到详情
                                    PoiInfo info = new PoiInfo();
                                    info.setName(selectedPoi.key);
                                    info.setAddress(selectedPoi.address);
                                    info.setLocation(selectedPoi.pt);
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("bundle_key_poi_info", info);
                                    bundle.putParcelableArrayList("bundle_key_poi_details", new ArrayList<>());
                                    presenter.addView(new SearchDetailView(getContext()), bundle);
                                }
                            }
                        } else {
                            L.d(TAG, "click right area");
                            //点右侧区域
                            //关闭键盘
                            KeybordUtil.closeKeybord(et_search_tips_text);
                            // In the right area, a row without coordinates runs a keyword search;
                            // otherwise a route is planned whatever the settings flag says.
                            if (selectedPoi.pt == null) {
                                //没有坐标时按关键字搜索
                                mSearchKeywords = selectedPoi.key;
                                searchPoi(selectedPoi.key);
                            } else {
                                //规划路线
                                presenter.planRoute(getContext(), selectedPoi.getPt().latitude, selectedPoi.getPt().longitude,
                                        selectedPoi.getKey(), selectedPoi.getAddress());
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setAlpha(1f);
                    }
                    //消费事件，阻止父控件获取消息
                    return true;
                }
            });
        }
    }

    @Override
    public String selfTag() {
        return TAG;
    }
}
