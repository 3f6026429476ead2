/*
 * Floating child view that lists POI search results in pages over the map and keeps map markers,
 * camera and the search presenter in step with the list. The static topClick pushes a new instance
 * onto FloatRootManager with the PoiResult in a Bundle, and onAdded reads that Bundle back to fill
 * the list and the presenter. Page changes in VirtualPoiSelectView redraw markers for the visible
 * slice, and selections center the map on the chosen POI. onAdded switches the location mode to
 * NORMAL, and onRemoved switches it back to FOLLOWING and clears the map padding.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.base.BaseFloatChildView;
import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.sytaren.baidumap.customview.VirtualPoiSelectView;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.presenter.SearchSpeechViewPresenter;
import net.sytaren.baidumap.utils.DialogUtils;
import net.sytaren.baidumap.utils.FloatRootManager;
import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

public class MirrorSearchView extends BaseFloatChildView {
    private static final String TAG = "MirrorSearchView";

    private TextView mTitle;
    private VirtualPoiSelectView mPoiSelectView;
    private TextView tvPage;
    private View mvContent;
    private SearchSpeechViewPresenter searchSpeechViewPresenter;

    /**
     * Pushes a new search view only when the top view is not already one and the result holds at
     * least one POI, so repeated calls never stack two instances.
     */
    public static void topClick(PoiResult poiResult) {
        L.d(TAG, "topClick");
        BaseFloatChildView topView = FloatRootManager.get().getCarTopView();
        if (topView instanceof MirrorSearchView) {
            L.d(TAG, "MirrorSearchView already at the top level");
        } else if (poiResult.getAllPoi() == null || poiResult.getAllPoi().size() == 0) {
            L.d(TAG, "SearchSpeechView poiResult is NULL or getAllPoi is 0");
        } else {
            Bundle bundle = new Bundle();
            // The key must match the one read in onAdded, otherwise the view receives no result.
            bundle.putParcelable("bundle_key_search_poi_result", poiResult);
            FloatRootManager.get().addCarView(new MirrorSearchView(MainApplication.getInstance()), bundle);
        }
    }

    /**
     * Removes the view only when it is on top, so a call made while another view covers it has no
     * effect.
     */
    public static void popClick() {
        L.d(TAG, "popClick");
        BaseFloatChildView topView = FloatRootManager.get().getCarTopView();
        if (topView instanceof MirrorSearchView) {
            FloatRootManager.get().removeCarView(topView);
        }
    }

    public MirrorSearchView(Context context) {
        super(context, null);
    }

    @Override
    public void onAdded(Bundle bundle) {
        super.onAdded(bundle);
        // NORMAL lets the camera stay on the results instead of following the location; onRemoved
        // restores FOLLOWING.
        presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
        if (bundle != null) {
            PoiResult poiResult = bundle.getParcelable("bundle_key_search_poi_result");
            notifyDataSetChanged(poiResult);
            if (searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionResult(poiResult);
            }
        } else {
            // Without a bundle there is nothing to show, so the view reports the network-failure
            // toast and removes itself.
            DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            presenter.removeView(this);
        }
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.FOLLOWING);
        // Clears the padding that updateMarkers applies, so the map returns to full-screen
        // framing.
        presenter.mapUpdateListener.onSetMapPadding(0, 0, 0, 0);
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onRemoved();
        }
    }

    @Override
    protected int getLayoutId() {
        // The same orientation flag also decides in updateMarkers whether the content panel pads
        // the map from the left or from the bottom.
        return EngineBaiduBridge.getImpl().isMirrorLand() ? R.layout.mirror_search_view : R.layout.mirror_search_view_port;
    }

    @Override
    protected void initView(Context context) {
        // The presenter is created here, so the null checks in other methods cover calls made
        // before the view is initialized.
        searchSpeechViewPresenter = new SearchSpeechViewPresenter();

        mvContent = findViewById(R.id.view_content_bg);
        mTitle = findViewById(R.id.mirror_speech_search_poi_title);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);

        tvPage = findViewById(R.id.tv_page);
        mPoiSelectView = findViewById(R.id.rcv_voice);
        mPoiSelectView.setChangListener(new VirtualPoiSelectView.OnPageActionListener() {
            @Override
            public void changeData(List<PoiInfo> data, int current, int pageCount) {
                L.d(TAG, "changeData() current=" + current + " ,pageCount=" + pageCount);
                if (data.size() > 0 && searchSpeechViewPresenter != null) {
                    // Pages are zero-based with four items each, so the first marker index is
                    // current * 4; e.g. current=2 starts at 8.
                    updateMarkers(data, current * 4);
                    // The presenter and the page label count pages from 1, so page 0 appears as
                    // "1/3页" when there are three pages.
                    searchSpeechViewPresenter.setSuggestionCurrentPage(current + 1);
                    tvPage.setText(String.format("%d/%d页", current + 1, pageCount));
                }
            }

            @Override
            public void onClickItem(int index) {
                L.d(TAG, "onClickItem index=" + index);
                List<PoiInfo> data = mPoiSelectView.getCurrentNavSpeechItems();
                if (index >= 0 && index < data.size()) {
                    // getSelectedFromAll gives the index across all results, not within the page,
                    // for the presenter's point update.
                    poiClick(mPoiSelectView.getSelectedFromAll(), data.get(index));
                    presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                }
            }
        });
    }

    public void refreshText(String mTipText) {
        if (mTitle != null) {
            // Posted so the text is set on the UI thread; the marquee scrolls only when the view
            // is single-line, selected and focusable.
            mTitle.post(() -> {
                mTitle.setText(mTipText);
                mTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mTitle.setSingleLine(true);
                mTitle.setSelected(true);
                mTitle.setFocusable(true);
                mTitle.setMarqueeRepeatLimit(Integer.MAX_VALUE);
                mTitle.setFocusableInTouchMode(true);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetLocation();
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onResume();
        }
    }

    private void updateMarkers(List<PoiInfo> poiList, int startIndex) {
        if (searchSpeechViewPresenter != null) {
            // Posted so mvContent has been measured before its size is used as map padding.
            post(() -> {
                int padL = EngineBaiduBridge.getImpl().isMirrorLand() ? mvContent.getMeasuredWidth() : 0;
                int padB = EngineBaiduBridge.getImpl().isMirrorLand() ? 0 : mvContent.getMeasuredHeight();
                // Landscape pads the left by 70% of half the panel width, using integer halving;
                // e.g. width 601 gives 300 * 0.7 = 210. Portrait pads the bottom by the full panel
                // height.
                searchSpeechViewPresenter.onAddPoiMarkers(poiList, startIndex, 0, 56, (int) ((padL / 2) * 0.7d), padB
                        , true);
            });
        }
    }

    public SuggestionNodeResult getSuggestionNodeResult() {
        if (searchSpeechViewPresenter != null) {
            return searchSpeechViewPresenter.getSuggestionNodeResult();
        }
        return null;
    }

    /**
     * A null result gives the same failure toast and removal as a missing bundle; a null POI list
     * leaves the list and the presenter unchanged.
     */
    private void notifyDataSetChanged(PoiResult poiResult) {
        if (poiResult == null) {
            DialogUtils.INSTANCE.showToast("查询失败，请检查网络状态");
            presenter.removeView(this);
            return;
        }
        L.d(TAG, "notifyDataSetChanged() poiResult=" + poiResult);
        ArrayList<PoiInfo> poiInfos = new ArrayList<>();
        List<PoiInfo> allPoiList = poiResult.getAllPoi();
        if (allPoiList != null) {
            L.d(TAG, "onGetPoiResult() allPoi.size()=" + allPoiList.size());
            for (PoiInfo item : allPoiList) {
                L.d(TAG, "onGetPoiResult() " + item);
                poiInfos.add(item);
            }
            if (searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSearchResults(poiInfos);
                // The list is filled from the presenter's stored results, so both work from the
                // same data.
                mPoiSelectView.setItems(searchSpeechViewPresenter.getSearchResults(), 0);
            }
        }
    }

    /**
     * Centers the map on the POI and passes the index unchanged to the presenter to update its
     * highlighted point.
     */
    public void poiClick(int index, PoiInfo poiInfo) {
        L.d(TAG, "poiClick index=" + index);
        presenter.mapUpdateListener.onUpdateMapScreen(poiInfo.location);
        if (searchSpeechViewPresenter != null) {
            searchSpeechViewPresenter.onUpDatePoint(index);
        }
    }

    /**
     * Takes an index across all results. It highlights the item, and only if that item lies on the
     * page now shown does it reduce the index to its place in the page (e.g. 9 becomes 1 on page
     * 2) and center the map.
     */
    public void onUpDatePoint(int index) {
        if (searchSpeechViewPresenter != null) {
            mPoiSelectView.onClickPosition(index);
            int currentPage = mPoiSelectView.getCurrentPage();
            int selectPage = searchSpeechViewPresenter.getSelectedPage(index);
            L.d(TAG, "onUpDatePoint currentPage=" + currentPage + " , selectPage=" + selectPage);
            if (currentPage == selectPage) {
                index = index % 4;
                List<PoiInfo> data = mPoiSelectView.getCurrentNavSpeechItems();
                if (index >= 0 && index < data.size()) {
                    poiClick(index, data.get(index));
                    presenter.mapUpdateListener.onSetLocationMode(MyLocationConfiguration.LocationMode.NORMAL);
                }
            }
        }
    }

    /**
     * Returns false when no list exists or the move does not change the page; the presenter is
     * told the new page, counted from 1, only after a real change.
     */
    public boolean poiPageUp() {
        if (mPoiSelectView != null) {
            boolean isChange = mPoiSelectView.onMovePage(-1);
            L.d(TAG, "poiPageUp success=" + isChange + " ,currentPage=" + getCurrentPage());
            if (isChange && searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionCurrentPage(getCurrentPage() + 1);
            }
            return isChange;
        }
        return false;
    }

    /**
     * Mirrors poiPageUp one page forward, with the same return value and the same page numbering
     * from 1.
     */
    public boolean poiPageDown() {
        if (mPoiSelectView != null) {
            boolean isChange = mPoiSelectView.onMovePage(1);
            L.d(TAG, "poiPageDown success=" + isChange + " ,currentPage=" + getCurrentPage());
            if (isChange && searchSpeechViewPresenter != null) {
                searchSpeechViewPresenter.setSuggestionCurrentPage(getCurrentPage() + 1);
            }
            return isChange;
        }
        return false;
    }

    /**
     * Zero-based; 0 both for the first page and when the list is not created yet.
     */
    public int getCurrentPage() {
        return mPoiSelectView != null ? mPoiSelectView.getCurrentPage() : 0;
    }

    @Override
    public String selfTag() {
        return TAG;
    }
}
