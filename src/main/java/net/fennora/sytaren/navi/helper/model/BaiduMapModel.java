/*
 * Turns a spoken place name into a list of destination suggestions by running a blocking
 * suggestion search through BdFlowManager. getNearbyByAddress registers a single shared listener,
 * starts the search and waits on a latch. The listener releases the latch on a result or an error,
 * a clear task given to VoicePresenter can release it, and otherwise it expires after ten seconds.
 * The listener copies each suggestion into a NaviSpeechItem in the list handed to init. The caller
 * gets that list with its location flags set, or null when no current area code is known.
 */
package net.fennora.sytaren.navi.helper.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sytaren.baidumap.inter.OnSuggestionListener;
import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.utils.BdFlowManager;
import net.sytaren.baidumap.utils.BdLocationManager;
import net.sytaren.baidumap.utils.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.BMapBridge;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.model.SpeechList;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.utils.L;

public class BaiduMapModel {

    private final BaiduOnSuggestionListener suggestionListener = new BaiduOnSuggestionListener();

    public List<NaviSpeechItem> getDestinationBySpeech(String name) {
        // Delegates with an empty city and a radius of 35000.
        return getNearbyByAddress("", name, 35000);
    }

    /**
     * Blocks the calling thread for up to ten seconds while the search runs; the map view is shown
     * by posting to the main thread through runOnMainThread.
     */
    public SpeechList<NaviSpeechItem> getNearbyByAddress(final String city, final String poiName, int radius) {
        L.d("BaiduMapModel", "getNearbyByAddress poiName = " + poiName);
        final SpeechList<NaviSpeechItem> resultList = new SpeechList<>();
        final CountDownLatch latch = new CountDownLatch(1);
        int speechFrom = VoicePresenter.getPresenter().getSpeechFrom();
        // -100: the request comes from the Baidu map view
        if (speechFrom == -100) {
            CBThreadPoolExecutor.runOnMainThread(() -> BMapBridge.getImpl().showBaiduMapView());
        }
        // The shared listener is rebound to this call's list and latch before the search starts,
        // so the callbacks fill the list of the most recent call.
        suggestionListener.init(resultList, latch);
        BdFlowManager.get().registerSearchListener(suggestionListener);
        // A speechFrom of -100 passes 0 as the second argument; any other source passes 1.
        BdFlowManager.get().searchSuggestion(poiName, speechFrom == -100 ? 0 : 1);
        try {
            // The clear task lets VoicePresenter end the wait early; the count check skips a latch
            // that is already released.
            VoicePresenter.getPresenter().addClearTask(() -> {
                if(latch.getCount() > 0L) {
                    L.d("BaiduMapModel","clear latch = " + latch.getCount());
                    latch.countDown();
                }
            });
            // The result of await is ignored, so a timeout falls through to the same flag handling
            // as a finished search.
            latch.await(10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            L.e("BaiduMapModel", e);
        }
        String adCode = BdLocationManager.get().getCurrentAdCode();
        // With no area code the location error flag is set and null is returned; with a code and
        // results both flags are cleared; with a code and no results the flags stay as the
        // callbacks or the SpeechList left them.
        if (adCode == null) {
            resultList.setLocationError(true);
            resultList.setTimeOut(false);
        } else if(!resultList.isEmpty()){
            resultList.setLocationError(false);
            resultList.setTimeOut(false);
        }
        L.d("BaiduMapModel", "getNearbyByAddress = " + resultList + ",adCode = " + adCode);

        return adCode == null ? null : resultList;
    }

    public List<NaviSpeechItem> getNearbyByPoiSpeech(final String adCode, final String poiName, int poiScope) {
        // The area code is passed in the city position.
        return getNearbyByAddress(adCode, poiName, poiScope);
    }

    private class BaiduOnSuggestionListener implements OnSuggestionListener {

        private SpeechList<NaviSpeechItem> resultList;
        private CountDownLatch latch;

        @Override
        public void OnSuggestionError(String key, String error) {
            L.d("BaiduMapModel", "OnSuggestionError = " + error);
            resultList.setTimeOut(false);
            latch.countDown();
        }

        @Override
        public void OnSuggestionResult(String key, ArrayList<SuggestionNode> nodelist) {
            L.d("BaiduMapModel", "OnSuggestionResult list = " + (nodelist == null ? "null" : nodelist.size()));
            // i counts only non-null nodes, so ids run consecutively from 0; e.g. nodes A, null, B
            // get ids 0 and 1.
            int i = 0;
            if (nodelist != null) {
                for (final SuggestionNode node : nodelist) {
                    if(node == null) {
                        continue;
                    }
                    NaviSpeechItem item = new NaviSpeechItem();
                    item.setTitle(node.name);
                    item.setLocation(node.description);
                    item.setLat(node.latitude);
                    item.setLng(node.longitude);
                    item.setLocation(node.description);
                    item.setId(i);
                    resultList.add(item);
                    ++i;
                }
            }
            // The latch is released even for a null node list, so the waiting caller wakes with an
            // empty list.
            resultList.setTimeOut(false);
            latch.countDown();
        }

        @Override
        public void OnSuggestionStart(String keyword) {
            L.d("BaiduMapModel", "OnSuggestionStart ");
        }

        @Override
        public void fakeVoiceSelect(int index) {
            // Continued listening is turned on, then the picked index becomes a fake recognition
            // result: index 0 gives position 1, whose raw text names the first item and whose
            // serial is "1".
            VoicePresenter.getPresenter().setMultiContinueListening(true);
            SRData srData = new SRData();
            int position = index + 1;
            srData.setRawText("第" + position + "个");
            SRData.ASR_Result asr_result = new SRData.ASR_Result();
            SRData.ResultObject resultObject = new SRData.ResultObject();
            resultObject.setSerial(String.valueOf(position));
            asr_result.setResultObject(resultObject);
            srData.setResult(asr_result);
            VoicePresenter.getPresenter().fakeAsrSuccess(srData);
        }

        public void init(SpeechList<NaviSpeechItem> resultList, CountDownLatch latch) {
            this.latch = latch;
            this.resultList = resultList;
        }
    }
}
