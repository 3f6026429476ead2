/*
 * Forwards the detail panel's name, address and bottom text, its favourite-icon visibility and its
 * own visibility to a SearchDetailView. It also holds a public list of PoiChildrenInfo results.
 */
package net.sytaren.baidumap.presenter;

import com.baidu.mapapi.search.core.PoiChildrenInfo;

import java.util.ArrayList;

import net.sytaren.baidumap.view.SearchDetailView;

public class SearchDetailViewPresenter {
    private static final String TAG="SearchDetailViewPresenter";
    private SearchDetailView mView;
    public SearchDetailView getView() {
        return mView;
    }

    /**
     * A null view leaves mView null, and every forwarding method then throws NullPointerException.
     */
    public SearchDetailViewPresenter(SearchDetailView view) {
        if (view != null) {
            this.mView = view;
        }
    }
    public void setVisibility(int visibility){
        mView.setVisibility( visibility);
    }

    public ArrayList<PoiChildrenInfo> mDetailResults = new ArrayList<PoiChildrenInfo>();

    /**
     * Passes null and 0 to the view instead of the mDetailResults list.
     */
    public void notifyDataSetChanged() {
        mView.notifyDataSetChanged(null ,0);
    }
    public void setDetailNameTextView(String name){
        mView.setDetailNameTextView(name);
    }
    public void setDetailAddressTextView(String addressTextView){
        mView.setDetailAddressTextView(addressTextView);
    }
    public void setDetailBottomTextView(String bottomTextView){
        mView.setDetailBottomTextView(bottomTextView);
    }
    public void setDetailFavorImageViewVisibility(int detailFavorImageViewVisibility){
        mView.setDetailFavorImageViewVisibility(detailFavorImageViewVisibility);
    }

}
