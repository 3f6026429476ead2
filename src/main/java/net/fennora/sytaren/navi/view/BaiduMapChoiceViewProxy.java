/*
 * Bridges voice-driven list choices to the Baidu map POI search flow held by the BdFlowManager
 * singleton. Voice components call back through SpeechChoiceActionListener once
 * registerSpeechChoiceAction has added this object to the voice bridge. Paging requests move
 * through the search result pages, and selections by index or by node are handed to the manager as
 * the chosen POI. Highlight and text updates are posted to the main thread. The proxy keeps no
 * state of its own beyond the shared instance, so every call reads the current search result from
 * the manager.
 */
package net.fennora.sytaren.navi.view;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.utils.BdFlowManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BMapBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.navi.speech.dispatcher.BmapNavSpeechDispatcher;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class BaiduMapChoiceViewProxy implements SpeechChoiceActionListener {

    private final static String TAG = "BaiduMapChoiceViewProxy";

    private static BaiduMapChoiceViewProxy instance;

    private BaiduMapChoiceViewProxy() {

    }

    /**
     * Lazily creates the shared instance on first call. The second check inside the class lock
     * keeps two threads that both saw null from each building one.
     */
    public static BaiduMapChoiceViewProxy getProxy() {
        if (instance == null) {
            synchronized (BaiduMapChoiceViewProxy.class) {
                if (instance == null) {
                    instance = new BaiduMapChoiceViewProxy();
                }
            }
        }
        return instance;
    }


    /**
     * List content is not taken from the caller here: this method and resetSelectIndex do nothing,
     * and getPageInfo returns null.
     */
    @Override
    public void setItemData(List<SpeechConstant.ItemEntry> list, SpeechConstant.CustomItem title, int dataFrom, int realType) {

    }

    @Override
    public void resetSelectIndex() {

    }

    @Override
    public PageDataInfo getPageInfo() {
        return null;
    }

    /**
     * 选择下一页
     *
     * @param nextIndex
     * @param realType
     * @return 3 if there is only one page, 1 or -1 if paging failed, otherwise 0
     */
    @Override
    public int refreshItemData(int nextIndex, int realType) {
        // Besides the documented codes, 0 is also returned when there is no search result at all,
        // and when nextIndex is neither 1 nor -1, because pagingResult then stays true. For
        // example, a nextIndex of -1 with searchPoiPageUp returning false gives -1, while a
        // single-page result returns 3 before any paging is tried.
        BdFlowManager manager = BdFlowManager.get();
        int result = 0;
        SuggestionNodeResult suggestionResult = manager.getSearchPoiResult();
        if (suggestionResult != null) {
            int allPage = suggestionResult.getAllPage();
            if (allPage == 1)
                return 3;

            boolean pagingResult = true;
            if (nextIndex == 1) {
                pagingResult = manager.searchPoiPageDown();
            } else if (nextIndex == -1) {
                pagingResult = manager.searchPoiPageUp();
            }

            if(!pagingResult){
                //翻页失败
                switch (nextIndex){
                    case 1:
                        result = 1;
                        break;
                    case -1:
                        result = -1;
                        break;
                }
            }else {
                result = 0;
            }
        }
        return result;
    }

    public int setSelectedItemByVoice(int result) {
        L.d(TAG, "setSelectedItemByVoice plan index = " + result);
        Application mainPlugin = MainApplication.getInstance();
        int index = result;
        BdFlowManager manager = BdFlowManager.get();
        SuggestionNodeResult suggestionResult = manager.getSearchPoiResult();
        int from = VoicePresenter.getPresenter().getSpeechFrom();
        if (suggestionResult != null) {
            // The index is checked against this list, so 0 picks its first node. With 5 nodes, an
            // index of 5 is logged and -1 is returned.
            ArrayList<SuggestionNode> nodeList = suggestionResult.getAllNodeList();
            if (nodeList == null) {
                L.e(TAG, "error SuggestionNode null");
                return -1;
            }
            if (index >= 0 && index < nodeList.size()) {
                // The Baidu map view is hidden for every speech source other than -100 and 1.
                if (from != -100 && from != 1) {
                    BMapBridge.getImpl().showGoneBaiduMapView();
                }
                boolean result2 = manager.setSearchPoiSelect(nodeList.get(index));
                boolean param = SpUtil.getBoolean(mainPlugin, "SHOW_NAVI_PROTOCOL_BMAP", true);
                L.d(TAG, "setSearchPoi index = " + index + ", from = " + from);
                // On a successful selection the return is -2 when the SHOW_NAVI_PROTOCOL_BMAP
                // preference is true, which is its default, and 1 when it is false. Any failure
                // falls through to -1.
                if (result2)
                    return param ? -2 : 1;
            } else {
                L.e(TAG, "error index = " + index + ", list = " + nodeList);
            }
        }

        return -1;
    }

    @Override
    public void onVoiceState(boolean talking) {
        L.d(TAG, "isAlive = " + talking);
    }

    public int setSelectedItemByVoice(SuggestionNode item) {
        L.d(TAG, "setSelectedItemByVoice plan index = " + item);
        Application mainPlugin = MainApplication.getInstance();
        BdFlowManager manager = BdFlowManager.get();
        int from = VoicePresenter.getPresenter().getSpeechFrom();
        // Unlike the index overload, the map view is also hidden when the car connection reports
        // it is not connecting. No search result is needed here, since the node is given directly.
        if ((from != -100 && from != 1) || !PXCService.getInstance(mainPlugin).getPXCForCar().isConnecting()) {
            BMapBridge.getImpl().showGoneBaiduMapView();
        }
        boolean result = manager.setSearchPoiSelect(item);
        boolean param = SpUtil.getBoolean(mainPlugin, "SHOW_NAVI_PROTOCOL_BMAP", true);
        L.d(TAG, "setSearchPoi planResult = " + result + ", from = " + from);
        if (result)
            return param ? -2 : 1;
        return -1;
    }

    @Override
    public void exitSpeechMultiPage(boolean slience) {
        // The slience flag is not used; ending the POI search in the manager is the only effect.
        BdFlowManager.get().searchPoiFinish();
    }

    public void showNaviView() {
        BMapBridge.getImpl().showBaiduMapContainer();
    }

    @Override
    public void setSelectedByVoice(int index) {
        // Posted to the main thread. An index of -2 is the code for leaving the choice list; any
        // other value is forwarded as an index to the manager's selection.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (index == -2) {
                exitSpeechMultiPage(false);
                L.d(TAG, "show index in UI = " + index);
            } else {
                boolean plan = BdFlowManager.get().setSearchPoiSelect(index);
                L.d(TAG, "show index in UI = " + index + ", selectResult = " + plan);
            }
        });
    }

    @Override
    public void refreshText(String sentence) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            BdFlowManager.get().refreshText(sentence);
            L.d(TAG, "refreshText text = " + sentence);
        });
    }

    /**
     * Must be called before voice choices reach this proxy. It also registers the navigation
     * callback with the speech dispatcher.
     */
    public void registerSpeechChoiceAction() {
        VoiceBridge.getImpl().registerSpeechChoiceAction(this);
        BmapNavSpeechDispatcher.getDispatcher().registerBaiduNaviCallBack();
    }

    public void unRegisterSpeechChoiceAction() {
        // Removes this listener through the voice bridge's multi-choice unregister call.
        VoiceBridge.getImpl().unRegisterMulSpeechChoiceAction(this);
    }
}
