/*
 * Shows a POI search result as a paged floating list and keeps the map markers and the presenter's
 * page state in step with it. topClick packs a PoiResult into a Bundle and pushes a new view
 * through FloatRootManager; onAdded reads it back, fills the list through notifyDataSetChanged and
 * hands the result to SearchSpeechViewPresenter. Page changes reported by PoiSelectView redraw the
 * markers and the page label, while item taps and onUpDatePoint both go through poiClick to
 * recenter the map and mark the chosen point. popClick and onRemoved undo this by removing the
 * view and resetting the location.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.customview.PoiSelectView;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.presenter.SearchSpeechViewPresenter;
import net.sytaren.baidumap.utils.BdFlowManager;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.DisplayUtil;
import net.sytaren.baidumap.utils.FloatRootManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * 搜索语音结果
 */
public class SearchSpeechView extends BaseFloatChildView {

    /**
     * Used as the log tag and also returned by selfTag to identify this view.
     */
    private static final String TAG = "SearchSpeechView";

    private PoiSelectView mPoiSelectView;
    private SearchSpeechViewPresenter searchSpeechViewPresenter;
    private TextView tvPage;

    /**
     * Pushes a new view only when one is not already on top and the result holds at least one POI;
     * in every other case it just logs and returns.
     */
    public static void topClick(PoiResult poiResult) {
        BaseFloatChildView topView = FloatRootManager.get().getTopView();
        if (topView instanceof SearchSpeechView) {
            L.d(TAG,"SearchSpeechView already at the top level");
            return;
        }
        if (poiResult.getAllPoi() == null || poiResult.getAllPoi().size() == 0) {
            L.d(TAG,"SearchSpeechView poiResult is NULL or getAllPoi is 0");
            return;
        }
        Bundle bundle = new Bundle();
        // This key must match the one onAdded reads, or the view gets no result.
        bundle.putParcelable("bundle_key_search_poi_result", poiResult);
        // Built on the application context, since no activity context is passed in.
        SearchSpeechView searchSpeechView = new SearchSpeechView(MainApplication.getInstance());
        FloatRootManager.get().addView(searchSpeechView, bundle);
    }

    /**
     * Removes the top view only when it is a SearchSpeechView, so it never pops an unrelated view.
     */
    public static void popClick() {
        BaseFloatChildView topView = FloatRootManager.get().getTopView();
        if (topView instanceof SearchSpeechView) {
            FloatRootManager.get().removeView(topView);
        }
    }

    public SearchSpeechView(Context context) {
        this(context, null);
    }

    public SearchSpeechView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchSpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_search_speech_port;
    }

    @Override
    protected void initView(Context context) {
        // The presenter is created here, which is why other methods check it for null before they
        // use it.
        searchSpeechViewPresenter = new SearchSpeechViewPresenter();
        tvPage = findViewById(R.id.tv_page);
        mPoiSelectView = findViewById(R.id.rv_search_result);
        mPoiSelectView.setChangListener(new PoiSelectView.OnPageActionListener() {

            @Override
            public void changeData(List<PoiInfo> datas, int current, int pageCount) {
                L.d(TAG, "changeData() current=" + current + " ,pageCount=" + pageCount);
                // An empty page skips the marker, presenter page and label updates altogether.
                if (datas.size() > 0 && searchSpeechViewPresenter != null) {
                    // 4 items per page
                    updateMarkers(datas, current * 4);
                    // The list counts pages from 0 while the presenter and label count from 1:
                    // with current=2 and pageCount=3, markers start at result 8 and the label
                    // reads "3/3页".
                    searchSpeechViewPresenter.setSuggestionCurrentPage(current + 1);
                    tvPage.setText(String.format("%d/%d页", current + 1, pageCount));
                }
            }

            @Override
            public void onClickItem(int index) {
                L.d(TAG, "onClickItem index=" + index);
                // The index is relative to the page now shown, so it is checked against that
                // page's items only.
                final List<PoiInfo> datas = mPoiSelectView.getCurrentNavSpeechItems();
                if (index >= 0 && index < datas.size()) {
                    BdFlowManager.get().fakeVoiceSelect(index);
                    poiClick(index, datas.get(index));
                    // The location layer is put into NORMAL mode after poiClick has moved the map.
                    presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                }
            }
        });
    }

    @Override
    public void onResume() {
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onResume();
        }
    }

    @Override
    public void onPause() {}

    private void updateMarkers(List<PoiInfo> datas, int startIndex) {
        if (searchSpeechViewPresenter != null) {
            // Posting waits until the list has been laid out, so getHeight returns its real
            // height; the bottom padding (height plus 60 px) and the 120 dp left padding keep
            // markers out from under the list.
            mPoiSelectView.post(() -> {
                int paddingLeft = DisplayUtil.dp2Px(getContext(), 120.0f);
                int paddingBottom = mPoiSelectView.getHeight() + 60;
                searchSpeechViewPresenter.onAddPoiMarkers(datas, startIndex, 0, paddingLeft, 0, paddingBottom, false);
            });
        }
    }

    @Override
    public void onAdded(Bundle bundle) {
        // NORMAL mode is set before the results are loaded.
        presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
        if (bundle != null) {
            PoiResult poiResult = bundle.getParcelable("bundle_key_search_poi_result");
            notifyDataSetChanged(poiResult);

            if (searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionResult(poiResult);
            }
        } else {
            // Without a bundle there is nothing to show, so the user gets a network error toast
            // and the view removes itself.
            DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            presenter.removeView(this);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        resetLocation();
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onRemoved();
        }
    }

    @Override
    public String selfTag() {
        return TAG;
    }

    /**
     * Returns null when the presenter has not been created.
     */
    public SuggestionNodeResult getSuggestionNodeResult() {
        if (searchSpeechViewPresenter != null) {
            return searchSpeechViewPresenter.getSuggestionNodeResult();
        }
        return null;
    }

    /**
     * A null result is handled like a missing bundle, with a toast and self-removal; a result
     * whose POI list is null leaves the list as it was.
     */
    private void notifyDataSetChanged(PoiResult poiResult) {
        if (poiResult == null) {
            DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            presenter.removeView(this);
            return;
        }
        L.d(TAG, "notifyDataSetChanged() poiResult=" + poiResult);

        ArrayList<PoiInfo> infos = new ArrayList<>();
        List<PoiInfo> allPoi = poiResult.getAllPoi();
        if (allPoi != null) {
            L.d(TAG, "onGetPoiResult() allPoi.size()=" + allPoi.size());
            for (final PoiInfo info : allPoi) {
                L.d(TAG, "onGetPoiResult() " + info);
                infos.add(info);
            }
            if (searchSpeechViewPresenter != null) {
                this.searchSpeechViewPresenter.setSearchResults(infos);
                // The list is filled from the presenter's stored results rather than the local
                // copy, so both hold the same order.
                mPoiSelectView.setItems(searchSpeechViewPresenter.getSearchResults(),0);
            }
        }
    }

    /**
     * Moves the map to the POI's location, then tells the presenter which index is selected.
     */
    public void poiClick(int index, PoiInfo info) {
        presenter.mapUpdateListener.onUpdateMapScreen(info.location);
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onUpDatePoint(index);
        }
        L.d(TAG, "poiClick index=" + index + ",poiInfo = " + info);
    }

    /**
     * Takes an index over all results: it highlights that position, and only when the result lies
     * on the page now shown does it turn it into a page index and recenter the map. For example,
     * index 6 gives 6 % 4 = 2, the third item on its page.
     */
    public void onUpDatePoint(int index) {
        if (searchSpeechViewPresenter != null) {
            mPoiSelectView.onClickPosition(index);
            int currentPage = mPoiSelectView.getCurrentPage();
            int selectPage = searchSpeechViewPresenter.getSelectedPage(index);
            L.d(TAG, "onUpDatePoint currentPage=" + currentPage + " , selectPage=" + selectPage);
            if (currentPage == selectPage) {
                // index within the current page of 4 items
                index %= 4;
                final List<PoiInfo> datas = mPoiSelectView.getCurrentNavSpeechItems();
                if (index >= 0 && index < datas.size()) {
                    poiClick(index, datas.get(index));
                    presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                }
            }
        }
    }

    /**
     * Moves back one page; only when PoiSelectView reports success does the presenter's 1-based
     * page number follow the list.
     */
    public boolean poiPageUp() {
        boolean success = false;
        if (mPoiSelectView != null) {
            success = mPoiSelectView.onMovePage(-1.0f);
            L.d(TAG, "poiPageUp success=" + success + " ,currentPage=" + getCurrentPage());
            if (success && searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionCurrentPage(getCurrentPage() + 1);
            }
        }
        return success;
    }

    /**
     * Moves forward one page and, on success, updates the presenter's page just as poiPageUp does.
     */
    public boolean poiPageDown() {
        boolean success = false;
        if (mPoiSelectView != null) {
            success = mPoiSelectView.onMovePage(1.0f);
            L.d(TAG, "poiPageDown success=" + success + " ,currentPage=" + getCurrentPage());
            if (success && searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionCurrentPage(getCurrentPage() + 1);
            }
        }
        return success;
    }

    public int getCurrentPage() {
        // Gives 0 when the list has not been created yet.
        return mPoiSelectView != null ? mPoiSelectView.getCurrentPage() : 0;
    }

}
