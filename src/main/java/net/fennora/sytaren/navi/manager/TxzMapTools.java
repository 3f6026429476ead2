/*
 * Connects the navigation module to the speech engine's map tools: route planning, city and nearby
 * POI search, location queries, and deciding whether a spoken map command may run. setComponent
 * registers the singleton as the engine's POI search, navigation and location handler. Most
 * requests become a MapToolResult handed to VoicePresenter or MvWDispatcher, whose doAction later
 * calls into TxzMapToolView. State shared across calls: currentItem and pathPlanListener (set by
 * doPathPlan), the static cancelableTasks and navSpeechItems lists (used by every search
 * callback), and the inSelection and routePlanning flags. newSession clears the cancel marks and
 * the selection flag.
 */
package net.fennora.sytaren.navi.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorBasePresentation;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.dao.UserHistoryDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RouteData;
import net.fennora.sytaren.navi.driver.model.BaseSearchModel;
import net.fennora.sytaren.navi.fragment.AMapFragment;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.MirrorBaseDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriver;
import net.fennora.sytaren.navi.layer.MirrorMapDriverManager;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.layer.driver.MirrorRouteDriver;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.TxzMapToolHelper;
import net.fennora.sytaren.navi.speech.CMDNAVI;
import net.fennora.sytaren.navi.speech.NaviRouteSelectItem;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.navi.speech.helper.DirectStartNavHelper;
import net.fennora.sytaren.navi.speech.helper.MapHelper;
import net.fennora.sytaren.navi.utils.UpdateAddressUtils;
import net.fennora.sytaren.navi.view.TxzMapToolView;
import net.fennora.sytaren.sdk_communication.FennoRaRVHelper;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.MvWDispatcher;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.txz.TxzBizDefault;
import net.fennora.sytaren.speech.txz.TxzProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;
import net.fennora.sytaren.speech.txz.tmp.ITmpCancelableTask;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataCityPoiSearchParam;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataGeoInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataLocation;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataNearbyPoiSearchParam;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlan;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlanInfo;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlanRequest;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPathPlanResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPoi;
import net.fennora.sytaren.speech.txz.tmp.ITmpDataPoiSearchResult;
import net.fennora.sytaren.speech.txz.tmp.ITmpILocation;
import net.fennora.sytaren.speech.txz.tmp.ITmpINav;
import net.fennora.sytaren.speech.txz.tmp.ITmpIPoiSearch;
import net.fennora.sytaren.speech.txz.tmp.ITmpPathPlanListener;
import net.fennora.sytaren.speech.txz.tmp.ITmpPoiSearchListener;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.PermissionCheck;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that implements the navigation, POI search and location callbacks the
 * speech engine calls into, plus the TxzBusiness hooks for gating actions, showing results and
 * matching wake-up phrases.
 */
public class TxzMapTools extends TxzBusiness implements ITmpINav, ITmpIPoiSearch, ITmpILocation {
    /**
     * Only the application context is kept, so the long-lived singleton holds no reference to a
     * particular Activity. The helper and view are created once and reused for every request.
     */
    private TxzMapTools(Context context) {
        appContext = context.getApplicationContext();
        currentItem = null;
        helper = new TxzMapToolHelper();
        view = new TxzMapToolView();
    }

    /**
     * Reports a usage event tagged with getStatFriendlyName(). doPathPlan, searchInCity,
     * searchNearby and startNav call it after starting their work.
     */
    private void uploadStatistics() {
        EngineManager.uploadStats("", getStatFriendlyName(), true);
    }

    private static TxzMapTools instance;

    /**
     * Double-checked locking inside the class monitor. The context argument is used only by the
     * call that creates the instance; later calls ignore it.
     */
    public static TxzMapTools getInstance(Context context) {
        if (instance == null) {
            synchronized (TxzMapTools.class) {
                if (instance == null) {
                    instance = new TxzMapTools(context);
                }
            }
        }
        return instance;
    }

    protected static boolean isInit = false;
    private static final String LOG_TAG = "TxzMapTools";
    private final Context appContext;
    /**
     * Destination picked by the most recent doPathPlan. It is read when a MapToolResult's doAction
     * runs, not when the result is built. Null means no explicit destination, and start-navigation
     * then falls back to view.startNav(activity).
     */
    private NaviSpeechItem currentItem;
    /**
     * Package-visible so other classes in this package can reach it. It runs the AMap searches and
     * converts the results into engine result objects and speech items.
     */
    final TxzMapToolHelper helper;
    private final TxzMapToolView view;
    /**
     * Tasks passed to cancelPathPlan or cancelTask. A search callback that finds its own task here
     * removes it and drops the result, so each mark cancels one delivery. The synchronized wrapper
     * makes each single add, contains or remove atomic. newSession clears the list.
     */
    static final List<ITmpCancelableTask> cancelableTasks =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Latest POI result as speech items. Every successful non-empty search clears it and
     * helper.saveResult refills it, so it only ever holds the newest result. SearchInCityResponse
     * receives this same list by reference, not a copy.
     */
    static final List<NaviSpeechItem> navSpeechItems = new ArrayList<>();

    /**
     * Used with matches(), so the whole utterance must be 导航, 我要导航 or 发起导航. A longer sentence that
     * only contains 导航 does not match.
     */
    private static final Pattern navPattern = Pattern.compile("(我要|发起)?导航");

    /**
     * Whole-text match of one of four verbs followed by 导航, e.g. 退出导航 or 结束导航. mvwSuccess maps a
     * match to navigation command 5.
     */
    private static final Pattern exitNavPattern = Pattern.compile("(退出|关闭|取消|结束)(导航)");

    /**
     * Anchored at both ends: an optional pronoun, optional 想 and 要, one of two phrases, then at
     * most one trailing particle. For example 我想要不堵车吧 matches, but 不堵车吧吧 does not. mvwSuccess
     * routes a match to action 61.
     */
    private static final Pattern avoidJamPattern = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?(躲避拥堵|不堵车)([了啦吧哦啊呀嗯的])?$");

    /**
     * Same frame as avoidJamPattern around the phrase 不走高速. mvwSuccess routes a match to action
     * 62.
     */
    private static final Pattern noHighwayPattern = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?不走高速([了啦吧哦啊呀嗯的])?$");

    /**
     * Same frame around 避免收费. mvwSuccess routes a match to action 64.
     */
    private static final Pattern avoidTollPattern = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?避免收费([了啦吧哦啊呀嗯的])?$");

    /**
     * Same frame around 高速优先. mvwSuccess routes a match to action 63.
     */
    private static final Pattern highSpeedFirstPattern = Pattern
            .compile("^(?:我|朕|你|寡人|俺)?想?要?高速优先([了啦吧哦啊呀嗯的])?$");

    /**
     * Answers the listener that doPathPlan stored for the "current" type. A null list gives
     * onError(-1, ...), an empty list gives onNoChoice, and otherwise onChoice gets one plan per
     * route. With no pending listener the call does nothing.
     */
    public void callBackPathPlan(List<RouteData> routeDatas) {
        L.e(LOG_TAG, "callBackPathPlan() iPathPlanListener: " + pathPlanListener);
        if (pathPlanListener != null) {
            if (routeDatas != null) {
                if (routeDatas.size() > 0) {
                    ITmpDataPathPlanResult pathPlanResult = new ITmpDataPathPlanResult();
                    // A route whose JSON cannot be built is skipped and the rest are still
                    // delivered. For example, three routes with one failure give a result holding
                    // two plans.
                    for (RouteData routeData : routeDatas) {
                        try {
                            // Only routeId and strategyText are copied. These are the fields the
                            // engine sees and can echo back through startNav.
                            JSONObject obj = new JSONObject();
                            obj.put("routeId", routeData.getRouteId());
                            obj.put("strategyText", routeData.getStrategyText());
                            ITmpDataPathPlan pathPlan = new ITmpDataPathPlan(obj);
                            pathPlanResult.addPathPlan(pathPlan);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    L.e(LOG_TAG, "iPathPlanListener.onChoice(result)  routeDatas == " + routeDatas.size());
                    pathPlanListener.onChoice(pathPlanResult);
                } else {
                    pathPlanListener.onNoChoice();
                }
            } else {
                pathPlanListener.onError(-1, "规划失败");
            }
            // Clearing the listener makes it one-shot: a second callBackPathPlan without a new
            // doPathPlan has nobody to answer.
            pathPlanListener = null;
        }
    }

    /**
     * Does not stop any running work. It only marks the task so that a later search callback for
     * it discards its result. In this class only the POI search callbacks check the list.
     */
    @Override
    public void cancelPathPlan(ITmpCancelableTask iTmpCancelableTask) {
        L.d(LOG_TAG, "cancelableTask = " + iTmpCancelableTask);
        cancelableTasks.add(iTmpCancelableTask);
    }

    /**
     * Same marking as cancelPathPlan, in the same shared list.
     */
    @Override
    public void cancelTask(ITmpCancelableTask iTmpCancelableTask) {
        L.d(LOG_TAG, "cancelTask");
        cancelableTasks.add(iTmpCancelableTask);
    }

    /**
     * Three branches by action code. Action 2 only shows the wake-up UI, and only when not
     * navigating and the network is open. Actions 101 and 102 switch the ASR page and show the
     * wake-up UI. Any other code becomes a NAV_CMD result whose doAction runs view.executeCMDNavi
     * with that code.
     */
    @Override
    public void doAction(int action) {
        super.doAction(action);
        L.d(LOG_TAG, "doAction action = " + action);
        if (action == 2) {
            if (!isNavRunning()) {
                if (NetUtils.isOpenNetWork(appContext)) {
                    EngineManager.getInstance().showWakeup();
                }
            }
        } else if(action == 101 || action == 102){
            TxzBizDefault.getInstance().asrPage(1);
            EngineManager.getInstance().showWakeup();
        } else {
            MapToolResult result = new MapToolResult();
            // Actions 52 and 53 carry the route preview text and the TTS code, so the answer is
            // spoken rather than run silently.
            if (action == 53 || action == 52) {
                result.tts = NaviDataManager.get().getPreviewTTS();
                result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
            } else if (action == 24) {
                result.tts = "";
                result.setExit(false);
                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            } else {
                result.tts = "";
                result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            }
            // cmdId carries the raw action code through to TxzMapToolView. With exit set to false,
            // isExit() returns false for every result built in this branch.
            result.navAction = NavAction.NAV_CMD;
            result.cmdId = action;
            result.setExit(false);
            // The result goes to the full voice presenter when its dialog is alive. Otherwise it
            // goes to the wake-word dispatcher, which takes no SRData.
            if (VoicePresenter.getPresenter().isAlive()) {
                VoicePresenter.getPresenter().asrTools(new SRData(), result);
            } else {
                MvWDispatcher.get().asrTools(result);
            }
        }
    }

    /**
     * Returns a new, empty cancel token on every path, including after an exception. The "poi",
     * "home" and "company" types start navigation directly and return early. Only the "current"
     * and unknown types reach the route-plan result built at the end.
     */
    @Override
    public ITmpCancelableTask doPathPlan(ITmpDataPathPlanRequest request,
            final ITmpPathPlanListener iPathPlanListener) {
        final ITmpCancelableTask cancelableTask = new ITmpCancelableTask() {

        };
        // Reset first so that a destination from an earlier request cannot leak into this one.
        currentItem = null;
        try {
            Integer method = request.getMethod();
            String type = request.getType();
            ITmpDataPoi dataPoi = request.getPoi();
            L.d(LOG_TAG, "doPathPlan() type: " + type + " method: " + method + " dataPoi: "
                    + dataPoi);
            if (dataPoi != null) {
                L.d(LOG_TAG, "doPathPlan() dataPoi: " + dataPoi.getJson() + " --> "
                        + dataPoi.getLocation());
            }
            // The POI JSON from the engine is read straight into a NaviSpeechItem. If the request
            // has no POI JSON, currentItem stays null, yet the history entry and direct start
            // below still run with that null item.
            if ("poi".equals(type)) {
                if (dataPoi != null && dataPoi.getJson() != null) {
                    currentItem = GsonUtils.fromJson(dataPoi.getJson().toString(),
                            NaviSpeechItem.class);
                    selectSpeechItem(currentItem);
                }
                UserHistoryDao.get().addByPoi(appContext, currentItem);
                DirectStartNavHelper.directStartNavBySpeechItem(appContext, currentItem,
                        iPathPlanListener);
                return cancelableTask;
            } else if ("home".equals(type) || "company".equals(type)) {
                if (!VoicePresenter.getPresenter().isAlive()) {
                    EngineManager.getInstance().showWakeup();
                }
                // "home" maps to stored id 0 and anything else here ("company") to 1.
                // hasProfileConfig and searchNearby use the same ids.
                Destination destination = UserDestinationsDao.get().queryItem(appContext,
                        "home".equals(type) ? 0 : 1);
                // With no stored destination, the engine's own POI JSON is used instead. A stored
                // destination without a point leaves currentItem null.
                if (destination == null) {
                    if (dataPoi != null && dataPoi.getJson() != null) {
                        currentItem = GsonUtils.fromJson(dataPoi.getJson().toString(),
                                NaviSpeechItem.class);
                        selectSpeechItem(currentItem);
                    }
                } else {
                    LatLng latLng = destination.getPoint();
                    if (latLng != null) {
                        currentItem = new NaviSpeechItem();
                        currentItem.setTitle(destination.getDest_address());
                        currentItem.setLat(latLng.latitude);
                        currentItem.setLng(latLng.longitude);
                    }
                }
                DirectStartNavHelper.directStartNavBySpeechItem(appContext, currentItem,
                        iPathPlanListener);
                return cancelableTask;
            } else if ("current".equals(type)) {
                // The listener is kept so that callBackPathPlan can answer it once the route list
                // is available. view.switchRoute() starts that route change.
                this.pathPlanListener = iPathPlanListener;
                view.switchRoute();
            } else {
                L.d(LOG_TAG, "unknown type");
                currentItem = null;
            }
            if(currentItem != null && (currentItem.getLat()!= 0 && currentItem.getLng() != 0)) {
                this.pathPlanListener = iPathPlanListener;
            }

            // Opens a 1000 ms window, closed by a delayed main-thread task, during which doShowing
            // ignores poi, nearby, set_home and set_COMPANY showings. A showing 400 ms later is
            // dropped; one at 1200 ms is handled.
            this.routePlanning = true;
            CBThreadPoolExecutor.runOnMainThread(() -> routePlanning = false, 1000L);

            // When executed, this result stores a pending layer and calls view.toRoutePlan with
            // currentItem. isExit() is always false for NAV_ROUTE_PLAN.
            MapToolResult result = new MapToolResult();
            result.navAction = NavAction.NAV_ROUTE_PLAN;
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.switchEasyConnect = true;
            result.tts = "";
            VoicePresenter.getPresenter().asrTools(new SRData(), result);
        } catch (Exception e) {
            L.d(LOG_TAG, "exception = " + e);
        }
        L.d(LOG_TAG, "doPathPlan() iPathPlanListener: " + iPathPlanListener);

        uploadStatistics();
        return cancelableTask;
    }

    @Override
    public void doShowing(TxzShowingObject showingObject) {
        L.e_tolong(LOG_TAG, "doShowing()  showingObject == " + showingObject);
        // Handles showing intents in three groups: POI lists, route-plan selection, and setting or
        // want-to operators. Any other intent is ignored.
        if ("poi".equals(showingObject.getIntent())
                || "nearby".equals(showingObject.getIntent())
                || "set_home".equals(showingObject.getIntent())
                || "set_COMPANY".equals(showingObject.getIntent())) {
            // Skips list showings that arrive right after doPathPlan, inside its one-second
            // routePlanning window.
            if (routePlanning) {
                L.e(LOG_TAG,
                        "topDriver is MirrorRouteDriver return because execute in doPathPlan");
                return;
            }
            if (showingObject.getObject() != null) {
                MapToolResult result = new MapToolResult();
                // The helper puts the converted items into result.object. Only a non-empty List
                // opens the multi-select dialog. inSelection then stays true until newSession.
                helper.formatNaviSpeechItemsFromShowingObject(showingObject, result);
                if (result.object instanceof List && !((List) result.object).isEmpty()) {
                    this.inSelection = true;
                    SRData srData = new SRData();
                    srData.setRawText("");
                    result.resultCode = VoiceSlaver.ProcessResultCode.MultiSelect;
                    result.tts = "";
                    result.switchEasyConnect = true;
                    result.navAction = NavAction.NAV_MUL_SELECT;
                    VoicePresenter.getPresenter().asrTools(srData, result);
                }
            }
        } else if ("plan".equals(showingObject.getIntent())) {
            // inSelection is set even when the JSON has no "select" key.
            this.inSelection = true;
            L.d(LOG_TAG, "refresh data");
            JsonObject jsonObject = showingObject.getObject();
            if (jsonObject.has("select")) {
                try {
                    int item = jsonObject.get("select").getAsInt();
                    // The engine's index is zero-based and the view's is one-based, so select 0
                    // becomes item 1. A parse failure is logged and nothing is selected.
                    item = item + 1;
                    NaviRouteSelectItem selectItem = new NaviRouteSelectItem();
                    selectItem.setIndex(item);
                    view.executeItemSelect(selectItem);
                } catch (Exception e) {
                    L.e(LOG_TAG, "exception = " + e);
                }
            }
        } else if ("setting".equals(showingObject.getIntent())
                || "want_to".equals(showingObject.getIntent())) {
            JsonObject jsonObject = showingObject.getObject();
            // A missing, empty or unreadable operator ends the call without action. Only OpenNav
            // and WantToNav are acted on, and only on the DA product.
            String operator = "";
            try {
                if (jsonObject.has("operator")) {
                    operator = jsonObject.get("operator").getAsString();
                }
            } catch (Exception e) {
                L.e(LOG_TAG, "exception = " + e);
            }
            if (TextUtils.isEmpty(operator)) {
                return;
            }
            Activity activity;
            if ("OpenNav".equals(operator) || "WantToNav".equals(operator)) {
                if (!MediaProjectService.getInstance().isDAProduct()) {
                    return;
                }
                activity = ActivityStackManager.getInstance().getTopActivity();
                if (activity instanceof BaseActivity) {
                    // True-mirror mode is switched off, and an overlay is stopped when the control
                    // type is above 0, before the presentation is checked.
                    if (MediaProjectService.getInstance().isTrueMirror()) {
                        MediaProjectService.getInstance().setTrueMirror(false);
                    }
                    if (MediaProjectService.getInstance().getControlType() > 0) {
                        FennoRaRVHelper.getInstance().stopOverLay(Integer.MAX_VALUE);
                    }
                    MirrorBasePresentation presentation =
                            ((BaseActivity) activity).getPresentation();
                    L.d(LOG_TAG, operator + " presentation: " + presentation);
                    if (presentation != null) {
                        L.d(LOG_TAG, operator + " presentation isShowing: "
                                + presentation.isShowing());
                        // If the mirror presentation is already showing, it jumps straight to
                        // fragment 1 and returns. Otherwise the launch page is set and the front
                        // switch below runs, including when the top activity is not a
                        // BaseActivity.
                        if (presentation.isShowing()) {
                            presentation.shortCutStartSpecialFragment(1);
                            return;
                        }
                    }
                }
                MirrorBasePresentation.setLaunchLayerPage(1);
                PXCService.getInstance(appContext).getPXCForCar().switchEc2Front(operator);
            }
        }
    }

    @Override
    public String[] getBizTypes() {
        // Business type identifiers that this handler answers to. A new array is built on each
        // call.
        return new String[]{
                "com.txznet.map",
                "launcher_app",
                "launcher_home",
                "launcher_app",
                "navigation_setting",
                "navigation_home",
                "navigation_roaming"
        };
    }

    @Override
    public ITmpDataGeoInfo getCurrentGeoInfo() {
        LocationInfo aMapLocation = LocationProviderProxy.get().getCurrentLocation();
        if (aMapLocation == null) {
            L.w(LOG_TAG, "getCurrentGeoInfo() is null");
            return null;
        }
        if (aMapLocation.latitude != 0 && aMapLocation.longitude != 0) {

            ITmpDataGeoInfo dataGeoInfo = new ITmpDataGeoInfo();
            dataGeoInfo.setLocation(new ITmpDataLocation(aMapLocation.longitude,
                    aMapLocation.latitude,
                    0.0,
                    aMapLocation.angle,
                    aMapLocation.speed,
                    aMapLocation.accuracy));
            // Address fields are best-effort. If one getter throws, the fields after it stay
            // unset, but the coordinates are still returned.
            try {
                dataGeoInfo.setProvince(LocationProviderProxy.get().getProvince());
                dataGeoInfo.setAddress_detail(LocationProviderProxy.get().getAddress());
                try {
                    // Integer.parseInt throws NumberFormatException on null or non-numeric text. A
                    // missing district or city code then leaves both codes unset, while the name
                    // fields are still filled.
                    dataGeoInfo.setAd_code(Integer.parseInt(LocationProviderProxy.get().getDistrictCode()));
                    dataGeoInfo.setCity_code(Integer.parseInt(LocationProviderProxy.get().getCityCode()));
                } catch (NumberFormatException e) {
                    L.d(LOG_TAG, "not have adCode or cityCode");
                }
                dataGeoInfo.setCity(LocationProviderProxy.get().getCityName());
                dataGeoInfo.setCountry(LocationProviderProxy.get().getCountry());
                dataGeoInfo.setStreet(LocationProviderProxy.get().getStreet());
                dataGeoInfo.setStreet_num(LocationProviderProxy.get().getStreetNum());
            } catch (Exception e) {
                L.e(LOG_TAG, e);
            }
            L.v(LOG_TAG, "getCurrentGeoInfo() latitude: " + aMapLocation.latitude
                    + " longitude: " + aMapLocation.longitude
                    + " address_detail: " + dataGeoInfo.getAddress_detail());
            return dataGeoInfo;
        }
        L.w(LOG_TAG, "getCurrentGeoInfo() latitude: " + aMapLocation.latitude
                + " longitude: " + aMapLocation.longitude);
        return null;
    }

    @Override
    public ITmpDataLocation getCurrentLocation() {
        LocationInfo aMapLocation = LocationProviderProxy.get().getCurrentLocation();
        if (aMapLocation == null) {
            L.w(LOG_TAG, "getCurrentLocation() is null");
            return null;
        }
        if (aMapLocation.latitude != 0 && aMapLocation.longitude != 0) {
            L.v(LOG_TAG, "getCurrentLocation() latitude: " + aMapLocation.latitude
                    + " longitude: " + aMapLocation.longitude);
            return new ITmpDataLocation(aMapLocation.longitude,
                    aMapLocation.latitude,
                    0.0,
                    aMapLocation.angle,
                    aMapLocation.speed,
                    aMapLocation.accuracy);
        }
        L.w(LOG_TAG, "getCurrentLocation() latitude: " + aMapLocation.latitude
                + " longitude: " + aMapLocation.longitude);
        return null;
    }

    @Override
    public String getDisableReason(final int action, boolean cancelAwake) {
        L.d(LOG_TAG, "getDisableReason action = " + action
                + ", isInChat = " + cancelAwake);
        boolean isMapAction = action == 1
                || action == 101
                || action == 66
                || action == 102
                || action == 103
                || action == 2;

        // Besides refusing, this sends a PERMISSION_LOCATION result whose doAction starts the
        // permission request, provided permission is still missing when it runs.
        if (isMapAction && !PermissionCheck.checkPermissionGrant(
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            MapToolResult result = new MapToolResult();
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.navAction = NavAction.PERMISSION_LOCATION;
            VoicePresenter.getPresenter().asrActionSkipTTs(result);
            return appContext.getString(isPhone() ?
                    R.string.please_open_location_permission : R.string.please_open_location_permission_on_phone);
        }

        // When not in chat and not navigating, action 2 is allowed, but it returns an empty string
        // instead of null while the Bluetooth cover is shown.
        if (action == 2 && !cancelAwake && !isNavRunning()) {
            if (BluetoothAutoLinkHelper.getInstance().isShowBluetoothCover()) {
                return "";
            }
            return null;
        }

        if (action == 101 && !cancelAwake && !isNavRunning()) {
            return null;
        }
        if (action == 102 && !cancelAwake && !isNavRunning()) {
            return null;
        }

        // Codes 11, 12, 103 and 51 skip every check below and return null. Code 103 can still be
        // refused by the permission check above.
        if (action != 11
                && action != 12
                && action != 103
                && action != 51) {
            // When not navigating, three groups are refused with different texts. Action 56 is
            // refused only when the view is not in route planning, and the text for 61 to 64
            // depends on whether a map page is present.
            if (!NaviDataManager.isOnNavigation()) {
                if (action == 33
                        || (action == 56 && !view.isInRoutePlaning())
                        || action == 34
                        || action == 5
                        || action == 52
                        || action == 24
                        || action == 53) {
                    return appContext.getString(R.string.speech_navi_not_navi_for_txz);
                } else if (action == 48
                        || action == 23
                        || action == 49) {
                    return appContext.getString(R.string.speech_navi_not_navi);
                } else if (action == 61
                        || action == 62
                        || action == 63
                        || action == 64) {
                    if (view.isContainAmap()) {
                        return appContext.getString(R.string.speech_navi_not_navi_for_txz);
                    }
                    return appContext.getString(R.string.speech_navi_not_navi);
                }
            }
            // The negation of this flag is what gets passed to view.isContainAmap: false for the
            // navigation-layer actions listed here, true for all others.
            boolean isNaviLayer =
                    action == 64
                            || action == 63
                            || action == 62
                            || action == 61
                            || action == 42
                            || action == 41
                            || action == 47
                            || action == 46
                            || action == 45;
            // Without a map page, the listed view actions are refused with three texts. With one,
            // only action 66 is refused, and only while not navigating.
            if (!view.isContainAmap(!isNaviLayer)) {
                if (action == 21
                        || action == 22
                        || action == 6
                        || action == 42
                        || action == 41
                        || action == 48
                        || action == 23
                        || action == 24
                        || action == 49
                        || action == 43
                        || action == 44
                        || action == 47
                        || action == 46
                        || action == 45
                        || action == 32
                        || action == 31) {
                    return appContext.getString(R.string.speech_navi_not_fragment);
                } else if (action == 66) {
                    return appContext.getString(R.string.speech_navi_not_fragment_for_txz);
                } else if (action == 33
                        || action == 34) {
                    return appContext.getString(R.string.speech_navi_not_in_nav_page);
                }
            } else {
                if (!NaviDataManager.isOnNavigation() && action == 66) {
                    return appContext.getString(R.string.speech_navi_not_navi_for_txz);
                }
            }
            // Decides isTopNavigating. If an AMapFragment is on the stack, its top driver id alone
            // decides, and the layer is not consulted. The layer fallback below applies only when
            // no such fragment exists.
            boolean isTopNavigating = false;
            boolean foundMapFragment = false;
            final List<BaseFragment> fragments = ActivityBridge.getImpl().getStackFragments();
            if (fragments != null && fragments.size() != 0) {
                // the first map fragment in the stack decides
                for (BaseFragment fragment : fragments) {
                    if (fragment instanceof AMapFragment) {
                        foundMapFragment = true;
                        isTopNavigating = ((AMapFragment) fragment).getTopDriver() == 5;
                        break;
                    }
                }
            }
            if (!foundMapFragment) {
                final Layer layer = LayerManager.get().findLayerByTag("AMapLayer");
                if (layer instanceof AMapLayer) {
                    if (((AMapLayer) layer).getTopDriver() instanceof MirrorRouteDriver) {
                        isTopNavigating = true;
                    }
                }
            }
            // It is an else-if chain: at most one check runs per action. Action 6 with
            // isTopNavigating true matches nothing and reaches the final null.
            if ((!isTopNavigating)
                    && action == 6) {
                return appContext.getString(R.string.speech_navi_not_planning);
            } else if (action == 21) {
                // The current level is floored before comparing. With a max of 19, level 18.7
                // floors to 18 and is allowed; level 19.2 floors to 19 and is refused. If no map
                // can be found, the check is skipped.
                AMap aMap = getCurrentAMap();
                if (aMap != null) {
                    float level = (float) Math.floor(MapEventManager.get().getMapLevel());
                    if (level >= aMap.getMaxZoomLevel()) {
                        return appContext.getString(R.string.is_max_zoom_by_txz);
                    }
                }
            } else if (action == 22) {
                AMap aMap = getCurrentAMap();
                if (aMap != null) {
                    // With a min of 3, level 3.4 floors to 3, which is <= 3, so the zoom-out is
                    // refused.
                    float level = (float) Math.floor(MapEventManager.get().getMapLevel());
                    if (level <= aMap.getMinZoomLevel()) {
                        return appContext.getString(R.string.is_min_zoom_by_txz);
                    }
                }
            } else if (action == 31) {
                // Opening traffic is refused only when the setting that matches the top layer is
                // already on: the map setting for AMapLayer, the navigation setting for NaviLayer.
                // Any other top layer is never refused here.
                boolean isTrafficOpen = SettingsDao.getInstance(appContext).queryCurrentTraffic(appContext);
                boolean isTrafficNavOpen = SettingsDao.getInstance(appContext).queryCurrentNaviTraffic(appContext);
                Layer layer = LayerManager.get().getTop();
                if ((isTrafficOpen && layer instanceof AMapLayer)
                        || (isTrafficNavOpen && layer instanceof NaviLayer)) {
                    return appContext.getString(R.string.speech_traffic_is_open);
                }
            } else if (action == 32) {
                // The mirror of action 31: closing is refused when the matching setting is already
                // off.
                boolean isTrafficOpen = SettingsDao.getInstance(appContext).queryCurrentTraffic(appContext);
                boolean isTrafficNavOpen = SettingsDao.getInstance(appContext).queryCurrentNaviTraffic(appContext);
                Layer layer = LayerManager.get().getTop();
                if ((!isTrafficOpen && layer instanceof AMapLayer)
                        || (!isTrafficNavOpen && layer instanceof NaviLayer)) {
                    return appContext.getString(R.string.speech_traffic_is_closed);
                }
            } else if (action == 63) {
                if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_HIGH_SPEED)) {
                    return appContext.getString(R.string.current_highway_already);
                }
            } else if (action == 62) {
                if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED)) {
                    return appContext.getString(R.string.current_avoid_highway_already);
                }
            } else if (action == 61 || action == 69) {
                // Actions 61 and 69 share the avoid-jam check. Each strategy action is refused
                // only when that strategy is already the current one.
                if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_JAM)) {
                    return appContext.getString(R.string.current_avoid_jam_already);
                }
            } else if (action == 64) {
                if (MapHelper.isCurrentStrategy(CMDNAVI.AGAIN_PLAN_AVOID_COST)) {
                    return appContext.getString(R.string.current_avoid_cost_already);
                }
            } else if (action == 44
                    || action == 43
                    || action == 41
                    || action == 42) {
                Map<String, Boolean> stateMap = MapHelper.getTopFollowOrNavMap();
                // A missing key counts as false through Boolean.TRUE.equals. Actions 42 and 43 are
                // refused only when both 3D and head-up are off, so with 3D on and head-up off, 43
                // is allowed.
                boolean isNavi3d = Boolean.TRUE.equals(stateMap.get("navi3DModel"));
                boolean isHeadUp = Boolean.TRUE.equals(stateMap.get("head"));
                if (action == 44 && isNavi3d) {
                    return appContext.getString(R.string.speech_navi_3d_already);
                } else if (action == 41 && isHeadUp) {
                    return appContext.getString(R.string.speech_navi_head_up_already);
                } else if ((action == 42 || action == 43)
                        && !isNavi3d && !isHeadUp) {
                    return appContext.getString(action == 42 ? R.string.speech_navi_north_up_already : R.string.speech_navi_2d_already);
                }
            } else if (action == 68) {
                // Saving a destination is allowed on the navigation layer, or on the map layer
                // while its top driver is the route driver. Any other top layer gets the refusal
                // text.
                Layer layer = LayerManager.get().getTop();
                if (layer instanceof NaviLayer) {
                    // 当前是导航界面
                    return null;
                } else if (layer instanceof AMapLayer) {
                    MirrorMapDriverManager driverManager = ((AMapLayer) layer).getmDriverManager();
                    if (driverManager != null && driverManager.getTop() instanceof MirrorRouteDriver) {
                        // 当前值在路线规划以及选择地点界面
                        return null;
                    }
                    return "当前不支持收藏目的地";
                }
                return "当前不支持收藏目的地";
            }
        } else {
            return null;
        }
        // Actions not refused by any branch above reach here and are allowed.
        return null;
    }

    @Override
    public PageDataInfo getPageInfo() {
        L.d(LOG_TAG, "getPageInfo");
        Layer layer = LayerManager.get().getTopExcludeSpeech();
        if (layer instanceof AMapLayer) {
            MirrorBaseDriver driver = ((AMapLayer) layer).getTopDriver();
            if (driver instanceof SpeechChoiceActionListener) {
                PageDataInfo dataInfo = ((SpeechChoiceActionListener) driver).getPageInfo();
                L.d(LOG_TAG, "getPageInfo -- " + dataInfo);
                return dataInfo;
            }
        }
        return super.getPageInfo();
    }

    @Override
    public boolean hasProfileConfig(int i) {
        L.e(LOG_TAG, "hasProfileConfig()  i === " + i);
        int orderId = -1;
        if (i == 1) {
            orderId = 0;
        } else if (i == 2) {
            orderId = 1;
        }
        LatLng position = UserDestinationsDao.get().getLocationByOrderId(appContext, orderId);
        return position != null && position.latitude != 0 && position.longitude != 0;
    }

    @Override
    public int isConflictWord(boolean isPoi, TxzShowingObject showingObject) {
        if(VoicePresenter.getPresenter().isAlive()) {
            Matcher navMactcher = navPattern.matcher(showingObject.getText());
            if (navMactcher.matches()) {
                return 4;
            }
        }
        return super.isConflictWord(isPoi, showingObject);
    }

    @Override
    public boolean isNavRunning() {
        boolean onNavigation = NaviDataManager.isOnNavigation();
        L.d(LOG_TAG, "isNavRunning() onNavigation: " + onNavigation);
        return onNavigation;
    }

    /**
     * Set by doShowing when it shows a multi-select or route-plan selection, cleared by
     * newSession. isSelectBiz reports it.
     */
    private boolean inSelection = false;

    @Override
    public boolean isSelectBiz() {
        return inSelection;
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(LOG_TAG, "asrControl()   text == " + text);
        if (interceptor instanceof TxzProcessInterceptor && !((TxzProcessInterceptor) interceptor).isInDialog()) {
            Matcher exitNavMatcher = exitNavPattern.matcher(text);

            // A match always returns true, even when not navigating. Speech is stopped before
            // command 5 is dispatched, so no prompt keeps playing over the end of navigation.
            if (exitNavMatcher.matches()) {
                if (NaviDataManager.isOnNavigation()) {
                    TTSPresenter.getPresenter(appContext).naviEndSpeak("");
                    TTSPresenter.getPresenter(appContext).stopSpeak();
                    MapToolResult result = new MapToolResult();
                    result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
                    result.navAction = NavAction.NAV_CMD;
                    result.cmdId = 5;
                    result.tts = "";
                    MvWDispatcher.get().asrTools(result);
                } else {
                    L.e(LOG_TAG, "not in Nav");
                }
                return true;
            }

            Matcher avoidJamMatcher = avoidJamPattern.matcher(text);
            if (avoidJamMatcher.matches()) {
                // Each strategy phrase goes through dispatchDisableReason, which returns false,
                // leaving the text unconsumed, while the view is in settings.
                return dispatchDisableReason(61);
            }

            Matcher noHighwayMatcher = noHighwayPattern.matcher(text);
            if (noHighwayMatcher.matches()) {
                return dispatchDisableReason(62);
            }

            Matcher avoidTollMatcher = avoidTollPattern.matcher(text);
            if (avoidTollMatcher.matches()) {
                return dispatchDisableReason(64);
            }

            Matcher highSpeedFirstMatcher = highSpeedFirstPattern.matcher(text);
            if (highSpeedFirstMatcher.matches()) {
                return dispatchDisableReason(63);
            }

        } else {
            L.e(LOG_TAG, "not txz processInterceptor or in dialog");
        }
        return false;
    }

    @Override
    public void newSession() {
        cancelableTasks.clear();
        inSelection = false;
    }

    @Override
    public ITmpDataPathPlanInfo queryPlan(int action) {
        L.d(LOG_TAG, "queryPlan action = " + action);
        ITmpDataPathPlanInfo pathPlanInfo = new ITmpDataPathPlanInfo("", 0, 4567);
        try {
            switch (action) {
                case 52:
                    pathPlanInfo.setDistance_m(NaviDataManager.get().getPreviewTimeOrDistance(2));
                    break;
                case 53:
                    pathPlanInfo.setTime_sec(NaviDataManager.get().getPreviewTimeOrDistance(1));
                    break;
                case 55:
                    pathPlanInfo.setNotice(LocationProviderProxy.get().getAddress());
                    break;
                case 56:
                    SearchAddress address = NaviDataManager.get().getEndAddress();
                    if (address != null) {
                        // The district is preferred, and the place name is used only when the
                        // district is empty. For example, district "" with name "X" gives notice
                        // "X".
                        String showAddress = TextUtils.isEmpty(address.getDistrict()) ? address.getName() : address.getDistrict();
                        pathPlanInfo.setNotice(showAddress);
                    }
                    L.d(LOG_TAG, "endAddress = " + address);
                    break;
            }
        } catch (Exception e) {
            L.e(LOG_TAG, "queryPlan = " + e);
        }
        return pathPlanInfo;
    }

    @Override
    public ITmpCancelableTask searchInCity(ITmpDataCityPoiSearchParam param,
            final ITmpPoiSearchListener listener) {
        final String city = param.getCity();
        final String keywords = param.getKeywords();
        final int playType = param.getPlanType();
        L.d(LOG_TAG, String.format("searchInCity() -> city:%s keywords:%s playType:%s", city, keywords, playType));

        final ITmpCancelableTask cancelableTask = new ITmpCancelableTask() {

        };
        // A null listener or blank keywords returns the token at once. The listener, if any, gets
        // a generic error.
        if (listener == null || keywords == null || keywords.length() <= 0) {
            if (listener != null) {
                listener.onError("语音助手异常");
            }
            return cancelableTask;
        }
        if (!NetUtils.isOpenNetWork(appContext)) {
            listener.onError("网络异常");
            return cancelableTask;
        }
        // The keywords are stored on the shared custom list item before the search starts.
        // searchNearby stores them after its switch.
        customItem.keyWords = keywords;
        helper.searCityPoi(param, new SearchInCityResponse(navSpeechItems, helper, cancelableTask, listener));
        switch (playType) {
            case 1:
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_JAM);
                break;
            case 3:
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_COST);
                break;
            case 4:
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_JAM);
                break;
            case 5:
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_AVOID_HIGH_SPEED);
                break;
            case 6:
                MapEventManager.get().setSinglePathStagy(CMDNAVI.AGAIN_PLAN_HIGH_SPEED);
                break;
            default:
                break;
        }
        uploadStatistics();
        return cancelableTask;
    }

    @Override
    public ITmpCancelableTask searchNearby(ITmpDataNearbyPoiSearchParam param,
            final ITmpPoiSearchListener listener) {
        final String keywords = param.getKeywords();
        final String centerCity = param.getCenterCity();
        final String centerPoi = param.getCenterPoi();
        final int radius = param.getRadius();
        L.d(LOG_TAG, String.format(
                "searchNearby() -> keywords:%s centerCity:%s centerPoi:%s radius:%s",
                keywords, centerCity, centerPoi, radius));
        final ITmpCancelableTask cancelableTask = new ITmpCancelableTask() {

        };
        if (listener == null || keywords == null || keywords.length() <= 0) {
            if (listener != null) {
                listener.onError("语音助手异常");
            }
            return cancelableTask;
        }
        if (!NetUtils.isOpenNetWork(appContext)) {
            listener.onError("网络异常");
            return cancelableTask;
        }
        switch (centerPoi) {
            case "destination":
                // The route end is available only while navigating, so a "destination" centre
                // fails early otherwise.
                if (!NaviDataManager.isOnNavigation()) {
                    listener.onError("当前未导航");
                    return cancelableTask;
                }
                LatLng endPoint = NaviDataManager.get().getPathEndPoint();
                if (endPoint != null) {
                    LatLonPoint latLonPoint = new LatLonPoint(endPoint.latitude, endPoint.longitude);
                    helper.searchNearBy(latLonPoint, param,
                            new PoiSearch.OnPoiSearchListener() {
                                @Override
                                public void onPoiItemSearched(PoiItem poiItem, int i) {

                                }

                                @Override
                                public void onPoiSearched(PoiResult poiResult, int code) {
                                    // Every nearby callback applies the same rules. A cancelled
                                    // task has its mark removed and the result is dropped. Code
                                    // 1000 with POIs replaces navSpeechItems and calls onResult.
                                    // Code 1000 with no POIs calls onEmpty. Any other code is sent
                                    // as text, e.g. 27 becomes "27".
                                    if (cancelableTasks.contains(cancelableTask)) {
                                        L.d(LOG_TAG, "searchNearby cancel by txz");
                                        cancelableTasks.remove(cancelableTask);
                                        return;
                                    }
                                    if (code == 1000) {
                                        if (poiResult.getPois() != null
                                                && poiResult.getPois().size() > 0) {
                                            ITmpDataPoiSearchResult result =
                                                    new ITmpDataPoiSearchResult();
                                            navSpeechItems.clear();
                                            helper.saveResult(poiResult, result, navSpeechItems);
                                            listener.onResult(result);
                                            L.d(LOG_TAG,
                                                    "onResultOk navSpeechItems = "
                                                            + navSpeechItems);
                                        } else {
                                            listener.onEmpty();
                                            L.d(LOG_TAG, "onResultOk error ");
                                        }
                                    } else {
                                        L.d(LOG_TAG, "searchNearby error");
                                        listener.onError(String.valueOf(code));
                                    }
                                }
                            });
                } else {
                    listener.onError("未获取到位置");
                    return cancelableTask;
                }
                break;
            case "home":
                Destination home =
                        UserDestinationsDao.get().queryItem(appContext, 0);
                // Stored id 0 is home. A missing record and a record with no point give the same
                // error.
                if (home == null || home.getPoint() == null) {
                    listener.onError(appContext.getString(R.string.home_not_set));
                    return cancelableTask;
                } else {
                    // A stored home without a point is reported as not set above.
                    LatLng position = home.getPoint();
                    LatLonPoint latLonPoint = new LatLonPoint(position.latitude, position.longitude);
                    helper.searchNearBy(latLonPoint, param,
                            new PoiSearch.OnPoiSearchListener() {
                                @Override
                                public void onPoiItemSearched(PoiItem poiItem, int i) {

                                }

                                @Override
                                public void onPoiSearched(PoiResult poiResult, int code) {
                                    if (cancelableTasks.contains(cancelableTask)) {
                                        L.d(LOG_TAG, "searchNearby cancel by txz");
                                        cancelableTasks.remove(cancelableTask);
                                        return;
                                    }
                                    if (code == 1000) {
                                        if (poiResult.getPois() != null
                                                && poiResult.getPois().size() > 0) {
                                            ITmpDataPoiSearchResult result =
                                                    new ITmpDataPoiSearchResult();
                                            navSpeechItems.clear();
                                            helper.saveResult(poiResult, result, navSpeechItems);
                                            listener.onResult(result);
                                            L.d(LOG_TAG,
                                                    "onResultOk navSpeechItems = "
                                                            + navSpeechItems);
                                        } else {
                                            listener.onEmpty();
                                            L.d(LOG_TAG, "onResultOk error ");
                                        }
                                    } else {
                                        L.d(LOG_TAG, "searchNearby error");
                                        listener.onError(String.valueOf(code));
                                    }
                                }
                            });
                }
                break;
            case "company":
                Destination company =
                        UserDestinationsDao.get().queryItem(appContext, 1);
                // Stored id 1 is company, with the same missing-point rule as home.
                if (company == null || company.getPoint() == null) {
                    listener.onError(appContext.getString(R.string.company_not_set));
                    return cancelableTask;
                } else {
                    LatLng position = company.getPoint();
                    LatLonPoint latLonPoint = new LatLonPoint(position.latitude, position.longitude);
                    helper.searchNearBy(latLonPoint, param,
                            new PoiSearch.OnPoiSearchListener() {
                                @Override
                                public void onPoiItemSearched(PoiItem poiItem, int i) {

                                }

                                @Override
                                public void onPoiSearched(PoiResult poiResult, int code) {
                                    if (cancelableTasks.contains(cancelableTask)) {
                                        L.d(LOG_TAG, "searchNearby cancel by txz");
                                        cancelableTasks.remove(cancelableTask);
                                        return;
                                    }
                                    if (code == 1000) {
                                        if (poiResult.getPois() != null
                                                && poiResult.getPois().size() > 0) {
                                            ITmpDataPoiSearchResult result =
                                                    new ITmpDataPoiSearchResult();
                                            navSpeechItems.clear();
                                            helper.saveResult(poiResult, result, navSpeechItems);
                                            listener.onResult(result);
                                            L.d(LOG_TAG,
                                                    "onResultOk navSpeechItems = "
                                                            + navSpeechItems);
                                        } else {
                                            listener.onEmpty();
                                            L.d(LOG_TAG, "onResultOk error ");
                                        }
                                    } else {
                                        L.d(LOG_TAG, "searchNearby error");
                                        listener.onError(String.valueOf(code));
                                    }
                                }
                            });
                }
                break;
            case "current":
                LocationInfo info = LocationProviderProxy.get().getCurrentLocation();
                // Only a null location is rejected here. The coordinates are used as they are.
                if (info == null) {
                    listener.onError("未定位到当前位置");
                    return cancelableTask;
                }
                LatLonPoint latLonPoint = new LatLonPoint(info.latitude, info.longitude);
                helper.searchNearBy(latLonPoint, param,
                        new PoiSearch.OnPoiSearchListener() {
                            @Override
                            public void onPoiItemSearched(PoiItem poiItem, int i) {

                            }

                            @Override
                            public void onPoiSearched(PoiResult poiResult, int code) {
                                if (cancelableTasks.contains(cancelableTask)) {
                                    L.d(LOG_TAG, "searchNearby cancel by txz");
                                    cancelableTasks.remove(cancelableTask);
                                    return;
                                }
                                if (code == 1000) {
                                    if (poiResult.getPois() != null
                                            && poiResult.getPois().size() > 0) {
                                        ITmpDataPoiSearchResult result =
                                                new ITmpDataPoiSearchResult();
                                        navSpeechItems.clear();
                                        helper.saveResult(poiResult, result, navSpeechItems);
                                        listener.onResult(result);
                                        L.d(LOG_TAG,
                                                "onResultOk navSpeechItems = "
                                                        + navSpeechItems);
                                    } else {
                                        listener.onEmpty();
                                        L.d(LOG_TAG, "onResultOk error ");
                                    }
                                } else {
                                    L.d(LOG_TAG, "searchNearby error");
                                    listener.onError(String.valueOf(code));
                                }
                            }
                        });
                break;
            default:
                // The name lookup runs asynchronously. Both its result and its error reach
                // searchNearbyByLocation, the error as null.
                BaseSearchModel.getAddressByName(appContext,centerPoi,centerCity)
                        .subscribe(locationInfo -> searchNearbyByLocation(listener,cancelableTask,param,locationInfo),
                                throwable -> searchNearbyByLocation(listener,cancelableTask,param,null));
                break;
        }
        customItem.keyWords = keywords;
        // Reached after every branch that did not return early, including the asynchronous default
        // branch before its lookup finishes.
        uploadStatistics();
        return cancelableTask;
    }

    private void searchNearbyByLocation(final ITmpPoiSearchListener listener, final ITmpCancelableTask cancelableTask, ITmpDataNearbyPoiSearchParam param, LocationInfo locationInfo) throws Throwable {
        // A null result comes from the error handler above when the lookup throws. It is reported the
        // same way as code 404.
        if (locationInfo == null || locationInfo.code == 404) {
            listener.onError("未搜索到结果");
            return;
        }
        int status = locationInfo.code;
        // Status 1 only logs, and the listener is not called. A status other than 0, 1 or 404 also
        // ends without any callback.
        if (status == 1) {
            L.d(LOG_TAG, "search centerPoi point 开始搜索");
            return;
        }
        L.d(LOG_TAG, "search centerPoi point locationInfo: " + locationInfo);
        // Only status 0 is taken as resolved coordinates and starts the nearby search with the
        // shared callback rules.
        if (locationInfo.code == 0) {
            LatLonPoint latLonPoint = new LatLonPoint(locationInfo.latitude, locationInfo.longitude);
            helper.searchNearBy(latLonPoint, param,
                    new PoiSearch.OnPoiSearchListener() {
                        @Override
                        public void onPoiItemSearched(PoiItem poiItem, int i) {

                        }

                        @Override
                        public void onPoiSearched(PoiResult poiResult, int code) {
                            if (cancelableTasks.contains(cancelableTask)) {
                                L.d(LOG_TAG, "searchNearby cancel by txz");
                                cancelableTasks.remove(cancelableTask);
                                return;
                            }
                            if (code == 1000) {
                                if (poiResult.getPois() != null
                                        && poiResult.getPois().size() > 0) {
                                    ITmpDataPoiSearchResult result =
                                            new ITmpDataPoiSearchResult();
                                    navSpeechItems.clear();
                                    helper.saveResult(poiResult, result, navSpeechItems);
                                    listener.onResult(result);
                                    L.d(LOG_TAG,
                                            "onResultOk navSpeechItems = "
                                                    + navSpeechItems);
                                } else {
                                    listener.onEmpty();
                                    L.d(LOG_TAG, "onResultOk error ");
                                }
                            } else {
                                L.d(LOG_TAG, "searchNearby error");
                                listener.onError(String.valueOf(code));
                            }
                        }
                    });
        }
    }

    @Override
    public void setComponent() {
        EngineManager.getEngine().adapterManager().setPoiSearchImpl(this);
        EngineManager.getEngine().adapterManager().setNavImpl(this);
        EngineManager.getEngine().adapterManager().setLocationImpl(this);
    }

    @Override
    public void startNav(ITmpDataPathPlan dataPathPlan) {
        L.d(LOG_TAG, "startMav() ->> " + dataPathPlan.getJson());
        try {

            NaviDataManager.get().setReadyToNaviByVoice();

            RouteData routeData =
                    GsonUtils.fromJson(dataPathPlan.getJson().toString(), RouteData.class);
            MapToolResult result = new MapToolResult();
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.tts = "";
            result.object = routeData;
            result.switchEasyConnect = true;
            result.navAction = NavAction.NAV_START_NAV;
            // Cleared here, whereas the route-plan result sets it to true when executed.
            VoiceStateProxy.get().setWaitToAddLayer(false);
            VoicePresenter.getPresenter().asrTools(new SRData(), result);

            uploadStatistics();
        } catch (Exception e) {
            L.e(LOG_TAG, "startMav exception = " + e);
        }
    }

    @Override
    public void updateProfileConfig(int i, JSONObject jsonObject) {
        L.e(LOG_TAG,
                "updateProfileConfig() i ==" + i + "   jsonObject == " + jsonObject.toString());

        int orderId = -1;
        if (i == 1) {
            orderId = 0;
        } else if (i == 2) {
            orderId = 1;
        }
        NaviSpeechItem item = GsonUtils.fromJson(jsonObject.toString(), NaviSpeechItem.class);
        UpdateAddressUtils.updateAddress(appContext, orderId, item);
        MToast.show(R.string.set_address_success);
    }

    /**
     * Returns a map only when the view reports a map page. The top AMapLayer's top driver is
     * preferred, then a NaviLayer's own map; otherwise null. The zoom checks in getDisableReason
     * skip themselves on null.
     */
    private AMap getCurrentAMap() {
        if (view.isContainAmap()) {
            Layer layer = LayerManager.get().getTop();
            if (layer instanceof AMapLayer) {
                MirrorMapDriverManager driverManager =
                        ((AMapLayer) layer).getmDriverManager();
                if (driverManager != null) {
                    MirrorMapDriver driver = driverManager.getTop();

                    if (driver != null) {
                        return driver.getAMap();
                    }
                }
            }
            if (layer instanceof NaviLayer) {
                return ((NaviLayer) layer).getAMap();
            }
        }
        return null;
    }

    /**
     * Row binder for the multi-select list shown for POI results. Its keyWords field is set by
     * searchInCity and searchNearby.
     */
    SpeechConstant.CustomItem customItem = new SpeechConstant.CustomItem() {
        class ViewHolder {
            TextView index;
            TextView title;
            TextView subtitle;
            TextView distance;
        }

        @Override
        public int getCustomItemType() {
            return 2;
        }

        @Override
        public View bindView(android.content.Context context, SpeechConstant.ItemEntry entry, int position,
                View view) {
            ViewHolder holder;
            // A recycled row reuses its ViewHolder from the tag, but the views are looked up again
            // on every bind.
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.listitem_speech_multi_navi, null);
                holder = new ViewHolder();
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.index = (TextView) view
                    .findViewById(R.id.tv_navi_index);
            holder.title = (TextView) view
                    .findViewById(R.id.tv_navi_title);
            holder.subtitle = (TextView) view
                    .findViewById(R.id.tv_navi_subtitle);
            holder.distance = (TextView) view
                    .findViewById(R.id.tv_navi_distance);

            // Rows are numbered from 1, so position 0 shows "1".
            holder.index.setText(String.valueOf(position + 1));
            holder.title.setText(entry.getTitle());
            holder.subtitle.setText(entry.getSubTitle());
            holder.distance.setText(entry.getDescription());

            return view;
        }

        @Override
        public void setSelectIndex(int selectIndex) {
            super.setSelectIndex(selectIndex);
            L.d(LOG_TAG, "setSelectIndex = " + selectIndex);
            EngineManager.getEngine().uIBridgeManager().selectItem(selectIndex);
        }
    };


    /**
     * Inner rather than static, so doAction reads the outer currentItem and view when it runs, not
     * when the result was built. It defaults to result None, action NAV_NONE and exit true.
     */
    public class MapToolResult extends VoiceSlaver.ProcessResult {

        private VoiceSlaver.ProcessResultCode resultCode = VoiceSlaver.ProcessResultCode.None;
        private NavAction navAction = NavAction.NAV_NONE;
        private String tts;

        private int cmdId;
        public int page = 0;
        public int mSelectIndex = 0;
        public Object object;
        private boolean exit = true;

        @Override
        public void doAction() {
            L.e(LOG_TAG, "MapToolResult  doaction = " + navAction);
            Activity activity = ActivityStackManager.getInstance().getTopActivity();
            if (activity != null) {
                if (navAction == NavAction.PERMISSION_LOCATION) {
                    if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PermissionCheck.startCheckPermission(6);
                    }
                } else if (navAction == NavAction.NAV_ROUTE_PLAN) {
                    // The pending-layer flag is set before the route plan page opens.
                    VoiceStateProxy.get().setWaitToAddLayer(true);
                    view.toRoutePlan(activity, currentItem);
                } else if (navAction == NavAction.NAV_START_NAV) {
                    if (object instanceof RouteData) {
                        if (VoicePresenter.getPresenter().isAlive()) {
                            // 当前页面如果在语音上层,则等到次页面消失之后再进行操作
                            VoicePresenter.getPresenter().addOnDestroy(() -> {
                                // currentItem is read when the destroy callback fires, so a
                                // doPathPlan in between changes which destination is used.
                                if (currentItem == null) {
                                    view.startNav(activity);
                                } else {
                                    view.startNav((RouteData) object, currentItem);
                                }
                            });
                        } else {
                            if (currentItem == null) {
                                view.startNav(activity);
                            } else {
                                view.startNav((RouteData) object, currentItem);
                            }
                        }
                    }
                } else if (navAction == NavAction.NAV_CMD) {
                    // Runs the raw action code with strategy-only mode through the view.
                    view.executeCMDNavi(activity, cmdId, TxzMapToolView.FROM_ONLY_STRATEGY);
                }
            } else {
                L.e(LOG_TAG, "activity = null");
            }
        }

        @Override
        public SpeechConstant.CustomItem getCustomItem() {
            return customItem;
        }

        @Override
        public Object getObject() {
            return object;
        }

        @Override
        public int getRefreshPage() {
            return page;
        }

        @Override
        public VoiceSlaver.ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public int getSelectedIndexFromDialog() {
            return mSelectIndex;
        }

        @Override
        public String getTTS() {
            return tts;
        }

        @Override
        public boolean isExit() {
            if (navAction == NavAction.NAV_ROUTE_PLAN) {
                return false;
            }
            return exit;
        }

        public void setExit(boolean exit) {
            this.exit = exit;
        }
    }

    public enum NavAction {
        NAV_NONE,//没有任何操作
        NAV_MUL_SELECT,//显示多选菜单
        NAV_CMD,
        NAV_ROUTE_PLAN,//我要去
        NAV_ROUTE_PLAN_HOME,//我要回家
        NAV_ROUTE_PLAN_COMPANY,//我要回单位
        NAV_START_NAV,//启动导航
        PERMISSION_LOCATION,
    }

    private void selectSpeechItem(NaviSpeechItem speechItem) {
        // Callers pass currentItem, and the id sent to the speech state is read from currentItem.
        if (speechItem != null) {
            L.d(LOG_TAG, "selectSpeechItem = " + speechItem);
            VoiceStateProxy.get().speechSelect(currentItem.getId());
        } else {
            L.e(LOG_TAG, "selectSpeechItem null");
        }
    }

    /**
     * True for one second after doPathPlan reaches its route-plan step. Only doShowing reads it.
     */
    private boolean routePlanning = false;

    /**
     * Returns false while the view is in settings. Otherwise it stops speech, asks
     * getDisableReason (not in chat), and always dispatches a NAV_CMD. It is silent Succeed when
     * allowed, or TTS with the reason, e.g. current_avoid_highway_already for action 62 when that
     * strategy is already current.
     */
    private boolean dispatchDisableReason(int action) {
        if(view.isInSetting()){
            return false;
        }
        TTSPresenter.getPresenter(appContext).stopSpeak();
        String disableReason = getDisableReason(action, false);
        MapToolResult result = new MapToolResult();
        if (TextUtils.isEmpty(disableReason)) {
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
        } else {
            result.tts = disableReason;
            result.resultCode = VoiceSlaver.ProcessResultCode.TTS;
        }
        result.navAction = NavAction.NAV_CMD;
        result.cmdId = action;
        MvWDispatcher.get().asrTools(result);
        return true;
    }

    /**
     * Set by doPathPlan for the "current" type and cleared by callBackPathPlan after one answer.
     */
    private ITmpPathPlanListener pathPlanListener;

    /**
     * Static, so it gets the shared list, helper, token and listener explicitly. It follows the
     * nearby callback rules, except that failures report a fixed text instead of the code.
     */
    private static class SearchInCityResponse implements PoiSearch.OnPoiSearchListener {
        private final List<NaviSpeechItem> navSpeechItems;
        private final TxzMapToolHelper helper;
        private final ITmpCancelableTask task;
        private final ITmpPoiSearchListener listener;

        public SearchInCityResponse(List<NaviSpeechItem> navSpeechItems, TxzMapToolHelper helper,
                                    ITmpCancelableTask task, ITmpPoiSearchListener listener) {
            this.navSpeechItems = navSpeechItems;
            this.helper = helper;
            this.task = task;
            this.listener = listener;
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {

        }

        @Override
        public void onPoiSearched(PoiResult poiResult, int code) {
            // Refers to the same static cancel list that cancelPathPlan and cancelTask fill, so a
            // mark set before the result arrives suppresses it.
            if (TxzMapTools.cancelableTasks.contains(task)) {
                L.d(LOG_TAG, "searchInCity cancel by txz");
                TxzMapTools.cancelableTasks.remove(task);
                return;
            }
            if (code == 1000) {
                if (poiResult.getPois() != null && poiResult.getPois().size() > 0) {
                    ITmpDataPoiSearchResult result = new ITmpDataPoiSearchResult();
                    navSpeechItems.clear();
                    helper.saveResult(poiResult, result, navSpeechItems);
                    listener.onResult(result);
                    L.d(LOG_TAG, "onResultOk navSpeechItems = " + navSpeechItems);
                } else {
                    listener.onEmpty();
                    L.d(LOG_TAG, "onResultOk empty ");
                }
            } else {
                L.d(LOG_TAG, "searchInCity error");
                listener.onError("搜索失败");
            }

        }
    }

    @Override
    public String getStatFriendlyName() {
        return "导航";
    }

}
