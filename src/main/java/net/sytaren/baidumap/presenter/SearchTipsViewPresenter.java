/*
 * Wraps a SearchTipsView and forwards visibility changes to it. It also holds the current search
 * key and a public list of suggestion entries.
 */
package net.sytaren.baidumap.presenter;

import com.baidu.mapapi.search.sug.SuggestionResult;

import java.util.ArrayList;

import net.sytaren.baidumap.view.SearchTipsView;

public class SearchTipsViewPresenter {
    private static final String TAG="SearchTipsViewPresenter";
    private SearchTipsView mView;
    public SearchTipsView getView() {
        return mView;
    }

    /**
     * A null view leaves mView null, so setVisibility would then throw NullPointerException.
     */
    public SearchTipsViewPresenter(SearchTipsView view) {
        if (view != null) {
            this.mView = view;
        }
    }
    public void setVisibility(int visibility){
        mView.setVisibility( visibility);
    }
    public void setSearchKey(String key){
        searchKey=key ;
    }
    public String searchKey ;
    public ArrayList<SuggestionResult.SuggestionInfo> mSearchTipsResults = new ArrayList<SuggestionResult.SuggestionInfo>();

}
