/*
 * Base for child views that FloatRootViewPresenter stacks over the map. The constructor calls
 * initPresenter, inflates getLayoutId into this view and runs initView, all before subclass field
 * initializers run, so those overrides must not depend on subclass fields. Lifecycle hooks such as
 * onAdded, onResume, onPause and onRemoved are empty or log-only for subclasses to override, and
 * the back key removes the view through the presenter. searchPoi records history, shows a loading
 * dialog and asks for suggestions; the shared listener then pushes either a detail view or a
 * result list onto the presenter.
 */
package net.sytaren.baidumap.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.inter.OnBackPressedListener;
import net.sytaren.baidumap.model.StoragePoiInfo;
import net.sytaren.baidumap.presenter.FloatRootViewPresenter;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.StoragePoiManager;
import net.sytaren.baidumap.view.SearchDetailView;
import net.sytaren.baidumap.view.SearchResultView;
import net.sytaren.baidumap.view.map.FloatFlowView;
import net.fennora.sytaren.utils.L;

public abstract class BaseFloatChildView extends ConstraintLayout implements OnBackPressedListener {

    public static final String BUNDLE_KEY_SEARCH_POI_RESULT = "bundle_key_search_poi_result";
    public static final String BUNDLE_KEY_SEARCH_TYPE = "bundle_key_search_type";
    public static final String BUNDLE_KEY_KEYWORDS = "bundle_key_keywords";
    public static final String BUNDLE_KEY_POI_INFO = "bundle_key_poi_info";
    public static final String BUNDLE_KEY_POI_DETAILS = "bundle_key_poi_details";
    public final String BUNDLE_FROM_SETTING = "bundle_from_setting";
    public final String BUNDLE_WHERE_TO_SETTING = "bundle_where_to_setting";
    public final String BUNDLE_ON_CLICK_INDEX = "bundle_on_click_index";

    /**
     * Used without a null check by onRemoved, onBackPressed, resetLocation and the suggestion
     * listener, so it must be set before any of them runs.
     */
    public FloatRootViewPresenter presenter;
    protected View rootView;

    /**
     * Uptime in ms of the last accepted searchPoi, used to drop repeat searches within 500 ms.
     */
    private long mLastClickTime;

    //公共的建议信息监听者
    private final OnGetSuggestionResultListener mResultSuggestionListener = result -> {
        // The loading dialog opened by searchPoi is dismissed first, on every outcome including a
        // null result.
        DialogUtils.INSTANCE.dismissLoadingDialogByApp(getContext());
        if (result == null) {
            L.d(selfTag(), "onGetSuggestionResult is null");
            return;
        }
        // On error the subclass hook runs before the toast; RESULT_NOT_FOUND gets its own message
        // and every other error a network hint.
        if (result.error != SearchResult.ERRORNO.NO_ERROR) {
            L.d(selfTag(), "onGetSuggestionResult: poiResult.error=" + result.error);
            getSuggestionResultError();
            if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                DialogUtils.INSTANCE.showToast("未找到结果");
            } else {
                DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            }
        } else {
            getSuggestionResultSuccess();
            List<PoiInfo> poiInfos = new ArrayList<>();
            // Suggestions without a location are dropped, so the list can be shorter than the
            // SDK's, or empty.
            for (SuggestionResult.SuggestionInfo item : result.getAllSuggestions()) {
                if (item.pt == null) {
                    L.w(selfTag(), "skip item location is null: " + item.key);
                    continue;
                }
                PoiInfo info = new PoiInfo();
                info.setName(item.key);
                info.setAddress(item.address);
                info.setLocation(item.pt);
                poiInfos.add(info);
            }
            // Exactly one usable suggestion opens its detail view directly with an empty details
            // list; zero or several, for example 3 located suggestions, open a result list
            // carrying the keywords and getFrom() value, which stay null unless a subclass
            // overrides them.
            if (poiInfos.size() == 1) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(BUNDLE_KEY_POI_INFO, poiInfos.get(0));
                bundle.putParcelableArrayList(BUNDLE_KEY_POI_DETAILS, new ArrayList<>());
                presenter.addView(new SearchDetailView(getContext()), bundle);
            } else {
                PoiResult poiResult = new PoiResult();
                poiResult.setPoiInfo(poiInfos);
                Bundle bundle = new Bundle();
                bundle.putParcelable(BUNDLE_KEY_SEARCH_POI_RESULT, poiResult);
                bundle.putString(BUNDLE_KEY_KEYWORDS, getSearchKeywords());
                bundle.putString(BUNDLE_WHERE_TO_SETTING, getFrom());
                presenter.addView(new SearchResultView(getContext()), bundle);
            }
        }
    };

    public BaseFloatChildView(Context context) {
        this(context, null);
    }

    public BaseFloatChildView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFloatChildView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPresenter();
        // View.inflate with this as root attaches the layout to this view and returns the root, so
        // rootView refers to this view itself.
        rootView = inflate(context, getLayoutId(), this);
        initView(context);
    }

    protected abstract void initView(Context context);

    protected void initPresenter() {
    }


    protected abstract int getLayoutId();

    public void onAdded(Bundle bundle) {
    }

    public abstract String selfTag();

    public void onResume() {
    }

    public void onPause() {
        L.d(selfTag(), "onPause");
    }

    public void onUpdateHistory(StoragePoiInfo info) {
    }

    /**
     * GONE hides the view and also frees its layout space.
     */
    public void goneItemWhenBottom() {
        setVisibility(GONE);
    }

    public void onLocationModeChanged(MyLocationConfiguration.LocationMode mode) {
    }

    public void onRemoved() {
        L.d(selfTag(), "onRemoved, top view is: " + presenter.getTopView());
    }

    /**
     * 返回键点击回调
     *
     * @return 是否消费该事件
     */
    @Override
    public boolean onBackPressed() {
        // Always consumes the back key by removing this view; subclasses override it to keep the
        // view or to pass the key on.
        presenter.removeView(this);
        return true;
    }

    /**
     * 恢复地图为默认的定位样式
     */
    protected void resetLocation() {
        // Looks the flow view up by its tag string; the instanceof test also turns a missing
        // (null) view into a no-op.
        BaseFloatChildView floatFlowView = presenter.findViewByTag("FloatFlowView");
        if (floatFlowView instanceof FloatFlowView) {
            L.d(selfTag(), "resetLocation");
            ((FloatFlowView) floatFlowView).resetLocation();
        }
    }


    protected void getSuggestionResultSuccess() {
    }


    protected void getSuggestionResultError() {
    }


    /**
     * 上下文不是Activity时视为镜像显示
     */
    protected boolean isMirror() {
        // Any non-Activity context, such as an application or service context, counts as mirror
        // display.
        return !(getContext() instanceof Activity);
    }

    /**
     * 根据key搜索地点
     */
    protected void searchPoi(String key) {
        // uptimeMillis does not move with wall-clock changes. A call at 1200 ms after an accepted
        // one at 1000 ms gives 200, which is under 500, so it returns without searching.
        long currentTimeMillis = SystemClock.uptimeMillis();
        long time = currentTimeMillis - mLastClickTime;
        if (time < 500) {
            L.d(selfTag(), "skip fast click");
            return;
        }
        L.d(selfTag(), "searchPoi() key=" + key);
        // The keyword goes into history with zero coordinates and an empty second text before any
        // result is known.
        StoragePoiManager.get().addHistoryPoi(getContext(), new StoragePoiInfo(0, 0.0, 0.0, key, ""));
        DialogUtils.INSTANCE.showLoadingDialogByApp(getContext(), null);
        BdSearchManager.get().searchSuggestion(key, mResultSuggestionListener);
        // The time is taken after the request is sent, so the 500 ms window counts from the end of
        // this call.
        mLastClickTime = SystemClock.uptimeMillis();
    }

    /**
     * 获取搜索关键字
     *
     * @return 搜索关键字
     */
    protected String getSearchKeywords() {
        // Null unless overridden; the value is forwarded under BUNDLE_KEY_KEYWORDS when a result
        // list opens.
        return null;
    }

    /**
     * Null unless overridden; forwarded under BUNDLE_WHERE_TO_SETTING to the result list.
     */
    protected String getFrom() {
        return null;
    }

}
