/*
 * Turns a POI search result into a paged list of suggestion nodes, four per page, and forwards
 * marker work to the BdSearchManager singleton. setSuggestionResult rebuilds the node list and
 * page count, then selects page 1 through setSuggestionCurrentPage, which copies that page's slice
 * into the current-node list. onAddPoiMarkers and onUpDatePoint draw or refresh markers, and
 * onRemoved clears them. A separate PoiInfo list is kept through getSearchResults and
 * setSearchResults.
 */
package net.sytaren.baidumap.presenter;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.utils.BdSearchManager;
import net.fennora.sytaren.utils.L;

public class SearchSpeechViewPresenter  {
    private static final String TAG="SearchSpeechViewPresenter";

    public void onRemoved() {
        BdSearchManager.get().onClearPoiMarkers();
    }

    /**
     * Wraps the list in a new PoiResult for the manager. resetPage selects 2 rather than 1 as the
     * last argument, and -1 and true are passed unchanged. poiInfos must not be null, because its
     * size is logged first.
     */
    public void onAddPoiMarkers(List<PoiInfo> poiInfos, int defaultResourceId, int dx, int dy, int lx, int ly, boolean resetPage){
        L.d(TAG, "onSetMarkers: " + "(" + dx + "," + dy + "," + lx + "," + ly + ") ,size=" + poiInfos.size());
        PoiResult poiResult = new PoiResult();
        poiResult.setPoiInfo(poiInfos);
        BdSearchManager.get().onAddPoiMarkers(poiResult, -1,
                defaultResourceId, dx, dy, lx, ly, true,(resetPage ? 2 : 1));
    }

    /**
     * Used as the page size, that is, nodes per page.
     */
    public static final int MAX_PAGE_COUNT = 4;
    private  SuggestionNodeResult mSuggestionNodeResult =new SuggestionNodeResult();
    public  SuggestionNodeResult getSuggestionNodeResult() { return mSuggestionNodeResult; }
    /**
     * A null result or a null POI list still clears the node result to zero nodes and zero pages.
     * The page-1 call that follows then fails its range check and only logs.
     */
    public  void setSuggestionResult(PoiResult poiResult) {
        ArrayList<SuggestionNode> suggestionNodes = new ArrayList<SuggestionNode>();

        if (poiResult == null || poiResult.getAllPoi() == null) {
            L.e(TAG, "poiResult is null");
        } else {
            for (PoiInfo info : poiResult.getAllPoi()) {
                SuggestionNode suggestionNode = new SuggestionNode.Builder()
                        .name(info.name)
                        .description(info.address)
                        .latitude(info.location.latitude)
                        .longitude(info.location.longitude).build();
                suggestionNodes.add(suggestionNode);
            }

        }

        mSuggestionNodeResult.clear();
        mSuggestionNodeResult.setAllNodeList(suggestionNodes);
        // For 9 nodes this gives ceil(9 / 4.0) = 3 pages; the multiplication by 1.0 keeps integer
        // division from truncating.
        int pageCount = (int) Math.ceil(suggestionNodes.size() * 1.0 / MAX_PAGE_COUNT);     //看这个总数能分成几页，向上取整,总页数
        mSuggestionNodeResult.setAllPage(pageCount);
        setSuggestionCurrentPage(1);//显示第一页
    }
    public void setSuggestionCurrentPage(int currentPage) {
        // Pages count from 1; an out-of-range value logs and leaves the current page and its node
        // list untouched.
        if (currentPage <= 0 || currentPage > mSuggestionNodeResult.getAllPage()) {
            L.e(TAG, "setSuggestionCurrentPage currentPage=" + currentPage);
            return;
        }
        ArrayList<SuggestionNode> nodes = mSuggestionNodeResult.getAllNodeList();
        ArrayList<SuggestionNode> pageNodes = mSuggestionNodeResult.getCurrentNodeList();
        // Cleared and refilled, then stored back through setCurrentNodeList.
        pageNodes.clear();

        int start = (currentPage - 1) * MAX_PAGE_COUNT;//开始的索引
        int end = start + MAX_PAGE_COUNT;//结束的索引

        // Clamps end to the list size for a short last page. With 9 nodes, page 3 gives start 8
        // and end 12, clamped to 9, so one node. A full last page also enters this branch, where
        // end already equals the size.
        if (end > nodes.size() - 1) {
            end = nodes.size();
        }

        if (start >= 0 && start < nodes.size()) {
            pageNodes.addAll(nodes.subList(start, end));
            mSuggestionNodeResult.setCurrentNodeList(pageNodes);
        }
        mSuggestionNodeResult.setCurrentPage(currentPage);
        L.d(TAG, "setSuggestionCurrentPage currentPage :" + currentPage + " ,currentNodeList size=" + mSuggestionNodeResult.getCurrentNodeList().size());
    }

    public void onUpDatePoint(int dataType) {
        L.d(TAG, "onUpDatePoint index=" + dataType);
        BdSearchManager.get().onUpDatePoiMarkers(true, dataType);
    }


    //当前选中点的页数
    public int getSelectedPage(int index){
        // Turns a 0-based index into a 0-based page, so index 5 gives page 1, which
        // setSuggestionCurrentPage calls page 2.
        return index / MAX_PAGE_COUNT;
    }


    private ArrayList<PoiInfo> mSearchResults = new ArrayList<PoiInfo>();

    public ArrayList<PoiInfo> getSearchResults() {
        return mSearchResults;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes show through
     * getSearchResults.
     */
    public void setSearchResults(ArrayList<PoiInfo> searchResults) {
        this.mSearchResults = searchResults;
    }

    public void onResume() {
    }
}
