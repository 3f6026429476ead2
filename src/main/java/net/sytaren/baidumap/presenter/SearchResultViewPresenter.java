/*
 * Wraps a SearchResultView and holds a public list of PoiInfo results, which starts empty. A null
 * view makes getView return null.
 */
package net.sytaren.baidumap.presenter;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;

import net.sytaren.baidumap.view.SearchResultView;

public class SearchResultViewPresenter {
    private static final String TAG="SearchResultViewPresenter";
    private SearchResultView mView;
    public SearchResultView getView() {
        return mView;
    }

    public SearchResultViewPresenter(SearchResultView view) {
        if (view != null) {
            this.mView = view;
        }
    }

    public ArrayList<PoiInfo> mSearchResults = new ArrayList<PoiInfo>();

}
