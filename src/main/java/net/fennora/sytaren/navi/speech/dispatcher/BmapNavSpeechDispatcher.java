package net.fennora.sytaren.navi.speech.dispatcher;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.sytaren.baidumap.inter.RoutePlanListener;
import net.sytaren.baidumap.model.SuggestionNode;
import net.sytaren.baidumap.model.SuggestionNodeResult;
import net.sytaren.baidumap.route.BdRoutePlanManager;
import net.sytaren.baidumap.utils.BdFlowManager;
import net.sytaren.baidumap.utils.BdNaviDataManager;

import java.util.List;

/**
 * Voice route planning on the Baidu engine: the picked suggestion (or place) goes to the Baidu
 * route planner, whose result comes back through the route plan callback registered by
 * registerBaiduNaviCallBack.
 */
public class BmapNavSpeechDispatcher extends BaseSpeechDispatcher {
    /**
     * A single instance, so the Baidu callback is added once and results reach the same pending
     * listener.
     */
    private static final BmapNavSpeechDispatcher INSTANCE = new BmapNavSpeechDispatcher();
    private boolean callbackRegistered;

    private final RoutePlanListener routePlanListener = new RoutePlanListener() {
        @Override
        public void onRoutePlanSuccess() {
            notifySuccess();
        }

        @Override
        public void onRoutePlanFailed(int errorCode, String msg) {
            notifyFail(errorCode, msg);
        }
    };

    private BmapNavSpeechDispatcher() {
    }

    public static BmapNavSpeechDispatcher getDispatcher() {
        return INSTANCE;
    }

    public synchronized void registerBaiduNaviCallBack() {
        // The flag makes repeated calls add the listener only once.
        if (!callbackRegistered) {
            BdRoutePlanManager.getInstance().addRoutePlanCallBack(routePlanListener);
            callbackRegistered = true;
        }
    }

    /**
     * Plans to the suggestion the dialog selected (its index in the current result list).
     */
    public void doPlaning(VoiceSlaver.ProcessResult result, onPlanResultListener listener) {
        registerBaiduNaviCallBack();
        // Pending is set before anything can fail, so an immediate failure below still reaches
        // listener.
        setPending(listener);
        // A null result gives -1, which fails the range check below.
        int index = result == null ? -1 : result.getSelectedIndexFromDialog();
        SuggestionNodeResult nodes = BdFlowManager.get().getSearchPoiResult();
        List<SuggestionNode> all = nodes == null ? null : nodes.getAllNodeList();
        // Fails at once when there are no results, the index is out of range or the selection is
        // refused; otherwise the result arrives through routePlanListener.
        if (all == null || index < 0 || index >= all.size() || !BdFlowManager.get().setSearchPoiSelect(all.get(index))) {
            notifyFail(-1, MainApplication.getInstance().getString(R.string.ec_route_error));
        }
    }

    /**
     * Plans to the given place.
     */
    public void doPlaning(NaviSpeechItem item, onPlanResultListener listener) {
        registerBaiduNaviCallBack();
        setPending(listener);
        // A null item fails without calling the planner.
        boolean started = item != null && BdRoutePlanManager.getInstance().planRoute(MainApplication.getInstance(),
                item.getLat(), item.getLng(), item.getTitle(), item.getSubTitle(), 1);
        if (!started) {
            notifyFail(-1, MainApplication.getInstance().getString(R.string.ec_route_error));
        }
    }

    /**
     * Ends the running Baidu guidance before a new plan.
     */
    public void cancelNavi() {
        BdRoutePlanManager.getInstance().cancelPlanRoute();
        BdNaviDataManager.get().stopNavigation();
    }
}
